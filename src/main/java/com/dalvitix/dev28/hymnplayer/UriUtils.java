/*
 * Stateless static helpers that sort a link URI by its scheme and turn it into readable text or a
 * dial URI.
 */
package com.dalvitix.dev28.hymnplayer;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

import java.util.Arrays;
import java.util.List;

/** Tests and readable forms of the URIs that the screens' pages link to. */
public class UriUtils {
	private static final List<String> WEBVIEW_SCHEMES = Arrays.asList("http", "https", "file", "about", "data", "javascript");
	private static final int MAX_DISPLAY_LENGTH = 100;

	/** True for an andromo://<Class><page> link to one of the app's screens. */
	public static boolean isAppLink(Uri uri) {
		// Calling equals on the literal means a URI with no scheme gives false instead of
		// throwing.
		return "andromo".equals(uri.getScheme());
	}

	public static String toDisplayString(Uri uri) {
		return Uri.decode(uri.toString());
	}

	/** Trimmed, and cut short with "..." when too long for a toast. */
	public static String formatForDisplay(String text) {
		text = text.trim();
		if (text.length() > MAX_DISPLAY_LENGTH) {
			// Trimming comes first, so outer spaces never count; a 150-character text keeps its
			// first 97 characters plus "...", exactly 100 in all.
			text = text.substring(0, MAX_DISPLAY_LENGTH - 3) + "...";
		}
		return text;
	}

	/** The tel: URI with the number's separators (spaces, dashes, brackets) stripped. */
	public static Uri toDialUri(Uri uri) {
		return Uri.parse("tel:" + PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()));
	}

	/** True for the schemes that a WebView loads itself. */
	public static boolean canLoadInWebView(Uri uri) {
		// The scheme is lower-cased before the lookup, so "HTTP" also matches; a relative URI with
		// no scheme gives false.
		return uri.getScheme() != null && WEBVIEW_SCHEMES.contains(uri.getScheme().toLowerCase());
	}
}
