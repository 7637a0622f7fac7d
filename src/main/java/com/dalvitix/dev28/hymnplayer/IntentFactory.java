/*
 * Both methods return the URI object they are given, neither altered nor copied.
 */
package com.dalvitix.dev28.hymnplayer;

import android.net.Uri;

/** The URIs that the screens hand to intents. */
public class IntentFactory {
	/** The URI for the intent; the number that a call gives is kept as given and changes nothing. */
	public static Uri prepareUri(Uri uri, int flags) {
		return uri;
	}

	/** The URI handed to another app. */
	public static Uri toExternalUri(Uri uri) {
		return uri;
	}
}
