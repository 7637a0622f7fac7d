/*
 * Builds and starts intents for links in the app's pages. In-app andromo links open another screen
 * at a page, other URLs go to whichever app handles them, and SMS URIs get a chooser.
 */
package com.dalvitix.dev28.hymnplayer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Arrays;

/** Intents that the screens start for the links in their pages. */
public class IntentUtils {
	public static final String NAVIGATION_PAGE = "com.dalvitix.dev28.hymnplayer.NAVIGATION_PAGE";

	/**
	 * Opens the screen that an andromo://<Class><page> link names at that page. False when the
	 * class is not one of the app's screens or can't be started.
	 */
	public static boolean openAppLink(Activity activity, Uri uri) {
		String className = uri.getHost();
		if (className == null || !Arrays.asList(((AndromoActivity) activity).getActivityClasses()).contains(className)) {
			return false;
		}
		Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + className);
		intent.putExtra(NAVIGATION_PAGE, uri.getPath());
		try {
			activity.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			// A listed class that has no registered activity returns false here instead of
			// crashing.
			return false;
		}
	}

	/** Opens the URL in another app; ActivityNotFoundException reaches the caller. */
	public static void openUrl(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/** A chooser, titled with the scheme, of the apps that send to an sms: or smsto: URI. */
	public static Intent createIntent(Uri uri, String scheme) {
		return Intent.createChooser(new Intent(Intent.ACTION_SENDTO, uri), scheme);
	}
}
