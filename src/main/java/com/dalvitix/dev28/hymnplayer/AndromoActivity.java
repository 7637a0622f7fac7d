/*
 * Gives each screen a shared frame. A subclass supplies the layout, the title and the list of
 * screens. onCreate then fills the navigation drawer with one title per screen and starts the
 * chosen screen when a title is tapped. The action bar's home button opens the drawer, and each
 * return to a stopped screen calls refreshAds, which subclasses may override.
 */
package com.dalvitix.dev28.hymnplayer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Base of every screen: lays out the screen, titles it, and lists every screen of the app in the
 * navigation drawer of webview_main.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Tells whether ads are shown for the ad network a screen names ("none" turns them off). */
	public static class AdHelper {
		public boolean isEnabled(Activity activity, String adNetwork) {
			// Only the network string decides the result: null and exactly "none" turn ads off,
			// while any other value, even "None", turns them on.
			return adNetwork != null && !"none".equals(adNetwork);
		}
	}

	private DrawerLayout drawerLayout;

	protected abstract boolean isAdEnabled();

	/** The screens of the app, as class names relative to the package. */
	public abstract String[] getActivityClasses();

	protected abstract String getActivityTitle();

	protected abstract String getActivityTypeName();

	protected abstract void setContentLayout();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before the findViewById calls below, since the drawer and the list exist only
		// once the subclass has set its layout.
		setContentLayout();

		final String[] classes = getActivityClasses();
		String[] titles = new String[classes.length];
		for (int i = 0; i < classes.length; i++) {
			// Each class name maps to a string resource named after it plus "_activity_title", so
			// a class "Home" needs Home_activity_title. If that resource is missing, getIdentifier
			// returns 0 and getString throws.
			titles[i] = getString(getResources().getIdentifier(classes[i] + "_activity_title", "string", getPackageName()));
		}
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		ListView list = (ListView) findViewById(R.id.navigation_list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				drawerLayout.closeDrawer(GravityCompat.START);
				// position indexes titles, which was built in the order of classes, so the tapped
				// title starts its own screen. classes is final so that this listener can use it.
				startActivity(new Intent().setClassName(AndromoActivity.this, getPackageName() + "." + classes[position]));
			}
		});
		// The theme must give the screen an action bar, or getSupportActionBar returns null here.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	protected void setActivityTitle(int titleResId) {
		setTitle(titleResId);
	}

	public void refreshAds() {
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		refreshAds();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			drawerLayout.openDrawer(GravityCompat.START);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
