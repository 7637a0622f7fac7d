/*
 * Runs every screen class listed in the app's resources through the same Robolectric checks, using
 * the class name as each assertion's message so a failure names the screen. Each test builds a
 * screen with start, which optionally sets the NAVIGATION_PAGE extra. It then calls the WebView's
 * client, download listener or chrome client directly through the shadow, and reads back loaded
 * URLs, started intents, toasts and dialogs. Html82341 is the one screen whose link handling
 * differs, and the link test branches on its name. Intents, toasts and dialogs are read as the
 * next or latest one, so each check consumes what the step before it produced.
 */
package com.dalvitix.dev28.hymnplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the eleven page screens, each run through every screen. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * Extra key a screen reads for the page to open, given as a path under that screen's own asset
	 * folder, such as "/index.html".
	 */
	private static final String NAV = "com.dalvitix.dev28.hymnplayer.NAVIGATION_PAGE";

	/**
	 * Screen class names, without package, from a string array resource; every test loops over all
	 * of them.
	 */
	private String[] classes() {
		return RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Prefixes the app package to the bare name; asSubclass throws ClassCastException if the class
	 * is not an AndromoActivity.
	 */
	private Class<? extends AndromoActivity> screen(String name) throws Exception {
		return Class.forName("com.dalvitix.dev28.hymnplayer." + name).asSubclass(AndromoActivity.class);
	}

	/**
	 * With a null page the extra is left out, so the screen falls back to its default page; setup
	 * takes the activity through create, start and resume, so the WebView has loaded before the
	 * test reads it.
	 */
	private AndromoActivity start(String name, String page) throws Exception {
		Intent intent = new Intent();
		if (page != null) {
			intent.putExtra(NAV, page);
		}
		return Robolectric.buildActivity(screen(name), intent).setup().get();
	}

	private WebView webView(AndromoActivity activity) {
		return (WebView) activity.findViewById(R.id.webView1);
	}

	/**
	 * Calls the screen's WebViewClient directly: true means the screen handled the link itself,
	 * and false means the WebView is left to load it.
	 */
	private boolean click(AndromoActivity activity, String url) {
		WebView view = webView(activity);
		return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
	}

	/**
	 * Looks up the string resource named "<class>_webview_content"; getIdentifier returns 0 when
	 * no such resource exists, and getString then throws Resources.NotFoundException.
	 */
	private String defaultPage(AndromoActivity activity, String name) {
		return activity.getString(activity.getResources().getIdentifier(name + "_webview_content", "string", activity.getPackageName()));
	}

	@Test
	public void eachScreenLoadsItsDefaultPageOrTheNavigationPage() throws Exception {
		for (String name : classes()) {
			AndromoActivity activity = start(name, null);
			assertEquals(name, defaultPage(activity, name), shadowOf(webView(activity)).getLastLoadedUrl());
			assertEquals(name, "file:///android_asset/" + name + "/index.html",
					shadowOf(webView(start(name, "/index.html"))).getLastLoadedUrl());
		}
		// A page path that climbs out with ".." must still load this screen's own index.html, not
		// the other folder the path names.
		assertEquals("file:///android_asset/Html82797/index.html",
				shadowOf(webView(start("Html82797", "/../Html33840/index.html"))).getLastLoadedUrl());
	}

	@Test
	public void linksGoToScreensAppsOrTheWebView() throws Exception {
		for (String name : classes()) {
			AndromoActivity activity = start(name, null);
			// An andromo link names the target screen class as its host, and its path is passed on
			// as the NAVIGATION_PAGE extra.
			assertTrue(name, click(activity, "andromo://Html82173/index.html"));
			Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(name, "com.dalvitix.dev28.hymnplayer.Html82173", started.getComponent().getClassName());
			assertEquals(name, "/index.html", started.getStringExtra(NAV));

			// An unknown class starts nothing; the link still counts as handled, and a toast
			// reports the failure.
			assertTrue(name, click(activity, "andromo://Nowhere/index.html"));
			assertNull(name, shadowOf(activity).getNextStartedActivity());
			assertEquals(name, "Failed to open andromo://Nowhere/index.html", ShadowToast.getTextOfLatestToast());

			// The spaces, brackets and dash are expected to be stripped, so this becomes
			// tel:+15550100000 in an ACTION_DIAL intent.
			assertTrue(name, click(activity, "tel:+1 (555) 010-0000"));
			started = shadowOf(activity).getNextStartedActivity();
			assertEquals(name, Intent.ACTION_DIAL, started.getAction());
			assertEquals(name, "tel:+15550100000", started.getDataString());

			// Html82341's external handler takes sms links as any other app link.
			assertTrue(name, click(activity, "sms:+15550100000"));
			// Other screens wrap the sms intent in a chooser, so the real intent is taken from
			// EXTRA_INTENT before its data is checked.
			started = shadowOf(activity).getNextStartedActivity();
			if (!name.equals("Html82341")) {
				assertEquals(name, Intent.ACTION_CHOOSER, started.getAction());
				started = started.getParcelableExtra(Intent.EXTRA_INTENT);
			}
			assertEquals(name, "sms:+15550100000", started.getDataString());

			for (String url : new String[] {"mailto:a@example.com", "geo:0,0?q=church", "market://details?id=x", "vnd.youtube:abc"}) {
				assertTrue(name, click(activity, url));
				started = shadowOf(activity).getNextStartedActivity();
				assertEquals(name, Intent.ACTION_VIEW, started.getAction());
				assertEquals(name, url, started.getDataString());
			}
			// Plain web links return false, so the WebView loads them itself.
			assertFalse(name, click(activity, "https://example.com/hymns"));
			// about:blank, where the WebView lands after an app link, replays the last link
			// (Html82341's external handler leaves it to the WebView).
			if (!name.equals("Html82341")) {
				// After the https link, about:blank makes the WebView reload that page; after an
				// app link, it starts the same intent again.
				assertTrue(name, click(activity, "about:blank"));
				assertEquals(name, "https://example.com/hymns", shadowOf(webView(activity)).getLastLoadedUrl());
				click(activity, "vnd.youtube:abc");
				// Drains the first intent so the next read gets only the replayed one.
				shadowOf(activity).getNextStartedActivity();
				assertTrue(name, click(activity, "about:blank"));
				assertEquals(name, "vnd.youtube:abc", shadowOf(activity).getNextStartedActivity().getDataString());
			}

			// Html82341 alone hands schemes that a WebView can't load to another app.
			boolean handed = click(activity, "spotify:track:1");
			Intent other = shadowOf(activity).getNextStartedActivity();
			if (name.equals("Html82341")) {
				assertTrue(handed);
				assertEquals(Intent.ACTION_VIEW, other.getAction());
				assertEquals("spotify:track:1", other.getDataString());
			} else {
				assertFalse(name, handed);
				assertNull(name, other);
			}
		}
	}

	@Test
	public void missingAppsAreToldInAToast() throws Exception {
		// With activity checking on, startActivity throws ActivityNotFoundException because
		// nothing is registered, so every link type below must fall back to its toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		String[][] toasts = {
				{"tel:123", "No phone dialer is available"},
				{"sms:123", "No app found to open the link"},
				{"mailto:a@example.com", "No email app is set up"},
				{"geo:0,0", "No app found to open the map location"},
				{"market://details?id=x", "No app found to open the store link"},
				{"vnd.youtube:abc", "No app found to open the link"},
		};
		for (String name : classes()) {
			AndromoActivity activity = start(name, null);
			for (String[] toast : toasts) {
				// Cleared each time so a toast from an earlier link can't satisfy the check.
				ShadowToast.reset();
				assertTrue(name, click(activity, toast[0]));
				assertEquals(name + " " + toast[0], toast[1], ShadowToast.getTextOfLatestToast());
			}
		}
	}

	@Test
	public void aFailedPageOffersRetryAndCancel() throws Exception {
		for (String name : classes()) {
			AndromoActivity activity = start(name, null);
			WebView view = webView(activity);
			WebViewClient client = shadowOf(view).getWebViewClient();
			String page = "https://example.com/" + name;
			// onPageStarted comes first so the client records the page that later fails; the error
			// swaps the view to about:blank.
			client.onPageStarted(view, page, null);
			client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "no network", page);
			assertEquals(name, "about:blank", shadowOf(view).getLastLoadedUrl());

			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertTrue(name, dialog.isShowing());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Idles the main looper to run work posted by the button click before the reload is
			// checked.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(name, page, shadowOf(view).getLastLoadedUrl());

			// A second error on the same page must show the dialog again, this time to test the
			// cancel button.
			client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "no network", page);
			dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(name, dialog.isShowing());
		}
	}

	@Test
	public void refreshReloadsThePageAndShowsProgressWhileLoading() throws Exception {
		for (String name : classes()) {
			AndromoActivity activity = start(name, null);
			// Runs work posted during setup before the options menu is read.
			shadowOf(Looper.getMainLooper()).idle();
			WebView view = webView(activity);
			WebViewClient client = shadowOf(view).getWebViewClient();
			MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);

			// The refresh item's action view is expanded while a page loads and collapsed when it
			// finishes; that expanded view is the progress shown.
			client.onPageStarted(view, "https://example.com/a", null);
			assertTrue(name, MenuItemCompat.isActionViewExpanded(refresh));
			client.onPageFinished(view, "https://example.com/a");
			assertFalse(name, MenuItemCompat.isActionViewExpanded(refresh));

			view.loadUrl("about:blank");
			assertTrue(name, shadowOf(activity).clickMenuItem(R.id.refresh));
			assertEquals(name, "https://example.com/a", shadowOf(view).getLastLoadedUrl());
		}
	}

	@Test
	public void backStepsBackInTheWebViewHistory() throws Exception {
		for (String name : classes()) {
			AndromoActivity activity = start(name, null);
			WebView view = webView(activity);
			// With history to go back to, Back must be consumed: one goBack call and the activity
			// stays open.
			shadowOf(view).setCanGoBack(true);
			assertTrue(name, activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
			assertEquals(name, 1, shadowOf(view).getGoBackInvocations());
			assertFalse(name, activity.isFinishing());
		}
	}

	@Test
	public void aDownloadGoesToAnAppForItsTypeElseToOpenUrl() throws Exception {
		String url = "https://example.com/hymn.mp3";
		Intent viewer = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		for (String name : classes()) {
			AndromoActivity activity = start(name, null);
			// The content type is passed to the download listener, and the started intent must
			// carry it as its type along with the URL as data.
			shadowOf(webView(activity)).getDownloadListener().onDownloadStart(url, "agent", "", "audio/mpeg", 10);
			Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(name, "audio/mpeg", started.getType());
			assertEquals(name, url, started.getDataString());
		}
		// No app takes audio/mpeg: the plain URL goes to a browser.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ComponentName browser = new ComponentName("org.example.browser", "Browser");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addDataScheme("https");
		// Implicit intents passed to startActivity carry CATEGORY_DEFAULT, so the filter needs it
		// to match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, filter);
		for (String name : classes()) {
			AndromoActivity activity = start(name, null);
			shadowOf(webView(activity)).getDownloadListener().onDownloadStart(url, "agent", "", "audio/mpeg", 10);
			Intent started = shadowOf(activity).getNextStartedActivity();
			// The typed intent finds no app, so the second intent holds only the URL and no type.
			assertNull(name, started.getType());
			assertEquals(name, url, started.getDataString());
		}
	}

	@Test
	public void geolocationIsDenied() throws Exception {
		for (String name : classes()) {
			AndromoActivity activity = start(name, null);
			// allow starts as true and "called" as false, so the test passes only if the callback
			// runs during the prompt call and denies.
			final boolean[] answer = {true, false};
			shadowOf(webView(activity)).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com",
					new GeolocationPermissions.Callback() {
						@Override
						public void invoke(String origin, boolean allow, boolean retain) {
							answer[0] = allow;
							answer[1] = true;
						}
					});
			assertTrue(name, answer[1]);
			assertFalse(name, answer[0]);
		}
	}

	@Test
	public void savedStateRestoresTheHistoryWithoutNavigationPage() throws Exception {
		for (String name : classes()) {
			// Pushes a second history entry, then saves the state as a configuration change would.
			ActivityController<? extends AndromoActivity> controller = Robolectric.buildActivity(screen(name), new Intent()).setup();
			shadowOf(webView(controller.get())).pushEntryToHistory("https://example.com/second");
			Bundle state = new Bundle();
			controller.saveInstanceState(state);

			// The restored screen gets an intent without NAVIGATION_PAGE and must show the saved
			// history entry, not reload its default page.
			AndromoActivity restored = Robolectric.buildActivity(screen(name), new Intent()).setup(state).get();
			assertEquals(name, "https://example.com/second", webView(restored).getUrl());
		}
	}
}
