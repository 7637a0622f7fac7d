/*
 * Finds the launcher activity through the package manager's launch intent, starts it under
 * Robolectric, and checks its title, the page its WebView loaded and the navigation drawer's
 * entries. It then clicks the drawer's fifth entry and builds the activity that the click asked
 * for, so both screens must start without an error.
 */
package com.dalvitix.dev28.hymnplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as its launcher does; run alone, it prints what the first screen shows. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Test
	public void startsOnLauncherScreenAndNavigates() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.dalvitix.dev28.hymnplayer");
		Class<? extends AppCompatActivity> launcher =
				Class.forName(launch.getComponent().getClassName()).asSubclass(AppCompatActivity.class);
		AppCompatActivity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		String[] classes = activity.getResources().getStringArray(R.array.activity_000_classes);
		ListView drawer = (ListView) activity.findViewById(R.id.navigation_list);
		String page = shadowOf((WebView) activity.findViewById(R.id.webView1)).getLastLoadedUrl();

		System.out.println("Screen: " + activity.getSupportActionBar().getTitle());
		for (int i = 0; i < drawer.getCount(); i++) {
			System.out.println("  navigation: " + drawer.getItemAtPosition(i));
		}
		System.out.println("Page: " + page);

		// The first entry of the class array must be the launcher's simple name, since the package
		// name is put in front of it here.
		assertEquals(activity.getPackageName() + "." + classes[0], launcher.getName());
		assertEquals("Hymns 1", activity.getSupportActionBar().getTitle().toString());
		assertEquals("file:///android_asset/Html33840/index.html", page);
		assertEquals(11, drawer.getCount());
		assertEquals("Facebook", drawer.getItemAtPosition(10));

		// Position 4 and id 4 pick the fifth entry; the click only records the intent, so the next
		// activity is built explicitly.
		drawer.performItemClick(null, 4, 4);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.dalvitix.dev28.hymnplayer.Html82173", next.getComponent().getClassName());
		Robolectric.buildActivity(Html82173.class, next).setup();
	}
}
