/*
 * Hosts a WebView that shows either a bundled asset page or a configured start URL, and sends
 * downloads and links with special schemes to other apps. onCreate sets up the WebView and
 * attaches two inner clients: a chrome client that answers geolocation prompts through the runtime
 * permission flow, and a view client that tracks the current URL and loading state, shows a retry
 * dialog when the main page fails, and routes each navigation through handleUrl. The fields
 * currentUrl, loading, resumed and refreshItem are shared between the lifecycle and menu methods
 * and those clients. A geolocation prompt that needs a permission request stores its callback and
 * origin in fields, and onRequestPermissionsResult or the rationale dialog later answers it.
 * onPause and onResume forward to the WebView and start or stop cookie syncing.
 */
package com.dalvitix.dev28.hymnplayer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html82341 extends AndromoActivity {

	/**
	 * Both location permissions are requested together, and a geolocation grant needs every one of
	 * them.
	 */
	private static String[] locationPermissions = {
			android.Manifest.permission.ACCESS_FINE_LOCATION,
			android.Manifest.permission.ACCESS_COARSE_LOCATION
	};

	/**
	 * Static, so every instance of this activity shares one helper.
	 */
	private static AndromoActivity.AdHelper activityHelper = new AndromoActivity.AdHelper();

    WebView webView;

    MenuItem refreshItem;

    /**
     * Set in onPageStarted for every URL except about:blank, so after an error it still holds the
     * page that failed; refresh and the Retry button reload it.
     */
    private String currentUrl;
    /**
     * True only between onResume and onPause; the error dialog checks it so no dialog opens while
     * the activity is in the background.
     */
    private boolean resumed;

	@Override
	protected final boolean isAdEnabled() {
		return activityHelper.isEnabled(this, "none");
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
    protected final String getActivityTitle() {
        return getString(R.string.Html82341_activity_title);
    }

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}

	@SuppressWarnings("deprecation")
	@SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "AddJavascriptInterface"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Html82341_activity_title);

        // The CookieSyncManager instance is created here because onPause, onResume and
        // onPageFinished call getInstance on it.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ArchiveChromeClient());
		// locationEnabled starts false, and WebView geolocation is switched on only when it is
		// true.
		if (locationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new ArchiveWebViewClient());
            
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);

		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

		// Mixed-content mode and third-party cookie settings are applied only from API 21 upward,
		// the level the version check requires.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// zoomEnabled drives all four zoom-related settings, but the on-screen zoom buttons stay
		// hidden either way.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);

		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are not saved by the WebView; an ACTION_VIEW intent with the URL and MIME type
		// is sent instead, and IntentUtils.openUrl is tried if no activity accepts it.
		webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// View failed, try launching an external browser.
					IntentUtils.openUrl(webView.getContext(), url);
				}
			}
		});


		// A non-empty NAVIGATION_PAGE extra takes priority; without one, saved state is restored,
		// and on a first launch the configured URL is loaded.
		String navPage = "";
		Intent intent = getIntent();
		if (intent != null)
			navPage = intent.getStringExtra("com.dalvitix.dev28.hymnplayer.NAVIGATION_PAGE");

		// getStringExtra returns null when the extra is absent, so both null and empty mean no
		// page was requested.
		if (navPage == null || navPage.equals(""))
		{
			if (savedInstanceState != null) 
				webView.restoreState(savedInstanceState);
			else
			{
				String url = getString(R.string.Html82341_webview_content);
				webView.loadUrl(url);
			}
		}
		else
		{
			String url = "file:///android_asset/Html82341" + navPage;
			webView.loadUrl(url);
		}

        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This pairs with restoreState in onCreate, so the WebView's page and history survive
        // recreation of the activity.
        webView.saveState(outState);
    }

	/**
	 * This request code links the requestPermissions calls in the chrome client to the result
	 * handler below.
	 */
	private static final int PERMISSION_CALLBACK = 1;
	private boolean locationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * A pending geolocation answer, stored when a permission request or rationale dialog starts
	 * and cleared once the result is delivered.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Results with another request code, or that arrive when no prompt is pending, go to the
		// superclass.
		if (requestCode != PERMISSION_CALLBACK || geoCallback == null || geoOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		} else {
			// Granted only if there are results and every one of them is granted
			boolean allGranted = grantResults.length > 0;
			for (int result : grantResults) {
				if (result != PackageManager.PERMISSION_GRANTED) {
					allGranted = false;
					break;
				}
			}
			// The final false asks the WebView not to retain the decision, so the page is asked
			// again on a later request.
			geoCallback.invoke(geoOrigin, allGranted, false);
			// Clearing these stops a later result with the same code from answering a prompt that
			// has already been answered.
			geoCallback = null;
			geoOrigin = null;
		}
	}

  /**
   * Expanding the refresh item's action view serves as the loading indicator; before the menu
   * exists this does nothing.
   */
  protected final void showLoadingIndicator() {
    if (refreshItem != null)
      MenuItemCompat.expandActionView(refreshItem);
  }

  //This is the Activity onKeyDown handler
  @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Check if the key event was the Back button and if there's history
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			// Back first steps through the WebView history, and only leaves the page when there is
			// none.
			webView.goBack();
			return true;
		}
		// If it wasn't the Back key or there's no web page history, bubble up to the default
		// system behavior (probably exit the activity)
		return super.onKeyDown(keyCode, event);
	}

    @Override
    protected void onStart() 
    { 
    	super.onStart();
    }

    @Override
    protected void onStop() 
    {
      super.onStop();
    }

	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.webview_options_menu, menu);
    // The item is kept so that onPageStarted and onPageFinished can expand and collapse it.
    refreshItem = menu.findItem(R.id.refresh);
    // The menu can be created after a page has started loading, so the indicator is shown here
    // as well as in onPageStarted.
    if (loading)
      showLoadingIndicator();

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// currentUrl is reloaded rather than calling reload(), because after an error the WebView
		// holds about:blank and reload() would only reload that blank page.
		case R.id.refresh:
			if (webView != null) {
				if (currentUrl != null)
					webView.loadUrl(currentUrl);
				else
					webView.reload();
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	// Calls a no-argument WebView method by name, ignoring failures
	private void invokeWebViewMethod(String name) {
		if (webView != null) {
			try {
				// The method is looked up by name with no parameters; a missing method, an access
				// failure or an exception thrown inside it are all swallowed, so the lifecycle
				// callers carry on.
				Method m = WebView.class.getMethod(name);
				m.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (InvocationTargetException e) {
				return;
			} catch (IllegalAccessException e) {
			}
		}
	}

	@SuppressLint("Wakelock")
	@Override
	protected void onPause() {
		super.onPause();
		// This mirrors onResume: it pauses the WebView, stops cookie syncing, and clears resumed
		// so no error dialog opens while paused.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

  @Override
	protected void onDestroy() {
		// The WebView is destroyed before the superclass teardown and is not used again
		// afterwards.
		webView.destroy();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	/**
	 * Decides which branch of handleUrl handles sms links and any scheme not matched earlier; it
	 * starts true.
	 */
	private boolean handleUnknownUrls = true;
	/**
	 * Set and cleared by the page callbacks; onCreateOptionsMenu reads it so a menu created
	 * mid-load still shows the indicator.
	 */
	private boolean loading = false;

@Override
public void onBackPressed() {
        super.onBackPressed();
}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		// The content ad is loaded again into the same layout that onCreate used.
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

    private final class ArchiveChromeClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// The quota grows to twice the estimated size, so an estimate of 5 MB grants 10 MB.
			quotaUpdater.updateQuota(2 * estimatedSize);
		}

		@SuppressLint("NewApi")
		@SuppressWarnings("deprecation")
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// With location disabled, every origin is denied without asking the user.
			if (!locationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}

			// If both permissions are already granted, the origin is allowed at once with no
			// dialog.
			if (ContextCompat.checkSelfPermission(Html82341.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(Html82341.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				callback.invoke(origin, true, false);
				return;
			}

			// These are stored before any request or dialog, because onRequestPermissionsResult
			// and the dialog listeners answer through these fields.
			geoCallback = callback;
			geoOrigin = origin;
			// When neither permission needs a rationale, the system request is made directly;
			// otherwise an explanation dialog comes first, where OK requests, and Cancel or
			// dismissal denies.
			if (!ActivityCompat.shouldShowRequestPermissionRationale(Html82341.this, android.Manifest.permission.ACCESS_FINE_LOCATION) &&
					!ActivityCompat.shouldShowRequestPermissionRationale(Html82341.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
				ActivityCompat.requestPermissions(Html82341.this, locationPermissions, PERMISSION_CALLBACK);
			} else {
				String msg = getString(R.string.location_permission_request);
				DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int button) {
						switch (button) {
							case DialogInterface.BUTTON_NEGATIVE:
								geoCallback.invoke(geoOrigin, false, false);
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Html82341.this, locationPermissions, PERMISSION_CALLBACK);
								break;
							// No neutral button is set on the dialog, so this case does nothing.
							case DialogInterface.BUTTON_NEUTRAL:
							default:
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						geoCallback.invoke(geoOrigin, false, false);
					}
				};
				new AlertDialog.Builder(Html82341.this).setMessage(msg).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
			}
		}
	}

    private final class ArchiveWebViewClient extends WebViewClient {

		/**
		 * Records the last URL handled or handed off; the about:blank branch of handleUrl uses it
		 * to repeat that navigation.
		 */
		String lastUrl = "";

		private void showErrorDialog(final WebView view, String failingUrl) {
				// Only a failure of the main page, the one whose URL equals currentUrl, is
				// handled; errors for other resources are ignored. Loading about:blank hides the
				// error page while onPageStarted keeps currentUrl for Retry.
				if (currentUrl != null && (currentUrl.equals(failingUrl))) {
						view.loadUrl("about:blank");
						if (resumed && !isFinishing()) {
								// Show "No Internet" message with "Retry" option
	              AlertDialog.Builder builder = new AlertDialog.Builder(Html82341.this);
								builder.setTitle("No Internet connection");
								builder.setMessage("Please check your connection and try again.");
								builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
												if (currentUrl != null)
														view.loadUrl(currentUrl);
										}
								});
								builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
										}
								});
								builder.create().show();
						}
				}
		}

	    @Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon) {
	      // about:blank is skipped so that currentUrl keeps the real page after an error.
	      if (!url.equals("about:blank"))
	        currentUrl = url;
	      // Currently loading a page, show the loading indicator
	      loading = true;
	      showLoadingIndicator();
	    }

			@Override
			public void onPageFinished(WebView view, String url)
			{
	      // Page finished loading, hide the loading indicator
				loading = false;
				if (refreshItem != null)
					MenuItemCompat.collapseActionView(refreshItem);
        CookieSyncManager.getInstance().sync();
				// Once the blank error page finishes loading, the whole back history is cleared,
				// so Back cannot return to the blank page.
				if (url.equals("about:blank"))
					view.clearHistory();
			}

			@Override
			public void onLoadResource(WebView view, String url) {
			}

			@Override
			public void onReceivedError(final WebView view, final int errorCode, String description, String failingUrl) 
			{
				// The older and newer onReceivedError both lead to showErrorDialog, which filters
				// by URL.
				showErrorDialog(view, failingUrl);
			}

			@TargetApi(Build.VERSION_CODES.N)
			@Override
			public void onReceivedError(final WebView view, WebResourceRequest req, WebResourceError rerr) {
				showErrorDialog(view, req.getUrl().toString());
			}

			@SuppressLint("NewApi")
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				return super.shouldInterceptRequest(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// A null or empty URL is consumed, so nothing loads.
				if (url == null || url.equals(""))
				{
					lastUrl = url; // Dummy URL
					return true;
				}

				// Both shouldOverrideUrlLoading overloads end in handleUrl; true means the WebView
				// does not load the URL itself.
				return handleUrl(view, Uri.parse(url));
			}

			@TargetApi(Build.VERSION_CODES.N)
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
				return handleUrl(view, req.getUrl());
			}

			/**
			 * Returns whether an activity started and shows the toast only when errorResId is
			 * non-zero; the callers in handleUrl ignore the result and return true.
			 */
			private boolean launchIntentWithFallback(String action, Uri intentUri, int errorResId) {
				lastUrl = intentUri.toString();
				try {
					Intent intent = new Intent(action, intentUri);
					startActivity(intent);
					return true;
				} catch (Exception e) {
					if (errorResId != 0)
						Toast.makeText(getApplicationContext(), errorResId, Toast.LENGTH_SHORT).show();
					return false;
				}
			}

			private boolean launchExternalApp(Uri intentUri, String scheme) {
				lastUrl = intentUri.toString();
				try {
					Intent intent = IntentUtils.createIntent(intentUri, scheme);
					startActivity(intent);
					return true;
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					return false;
				}
			}

			/**
			 * Checks run in a fixed order: app links, tel, sms (only when handleUnknownUrls is
			 * false), mailto, geo, market and vnd.youtube. Each matched link is consumed even if
			 * no app opens it, and anything else goes to the generic handling further down.
			 */
			private boolean handleUrl(WebView view, Uri uri) {
				String scheme = uri.getScheme();
				String url = uri.toString();

				if (UriUtils.isAppLink(uri)) {
					if (!IntentUtils.openAppLink(Html82341.this, uri))
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
					lastUrl = uri.toString();
					return true;
				}

				if ("tel".equals(scheme)) {
					// The tel link becomes a dial URI, and ACTION_DIAL opens the dialer without
					// placing the call.
					Uri dialUri = IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432);
					launchIntentWithFallback(Intent.ACTION_DIAL, dialUri, R.string.dialer_not_available);
					return true;
				}

				// When handleUnknownUrls is true, sms links skip this branch and reach the generic
				// block below.
				if (!handleUnknownUrls && ("sms".equals(scheme) || "smsto".equals(scheme))) {
					Uri smsUri = IntentFactory.prepareUri(uri, 5432);
					launchExternalApp(smsUri, scheme);
					return true;
				}

				if ("mailto".equals(scheme)) {
					Uri mailUri = IntentFactory.prepareUri(uri, 5418);
					launchIntentWithFallback(Intent.ACTION_VIEW, mailUri, R.string.no_email_clients_configured);
					return true;
				}

				if ("geo".equals(scheme)) {
					Uri geoUri = IntentFactory.prepareUri(uri, 5418);
					launchIntentWithFallback(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
					return true;
				}

				if ("market".equals(scheme)) {
					Uri marketUri = IntentFactory.prepareUri(uri, 5432);
					launchIntentWithFallback(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
					return true;
				}

				if ("vnd.youtube".equals(scheme)) {
					Uri youtubeUri = IntentFactory.prepareUri(uri, 5383);
					launchIntentWithFallback(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
					return true;
				}

				// URLs the WebView can load return false and load in place; others are converted
				// by IntentFactory.toExternalUri and opened outside. Any exception here falls
				// through to the toast choice below.
				if (handleUnknownUrls) {
					Uri actionUri = null;
					try {
						if (UriUtils.canLoadInWebView(uri)) {
							lastUrl = url;
							return false;
						}
						actionUri = IntentFactory.toExternalUri(uri);
						url = actionUri.toString();
						try {
								IntentUtils.openUrl(view.getContext(), url);
						} catch (ActivityNotFoundException e1) {
								// In case user lacks a valid browser, show error
								Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastUrl = url;
						return true;
					} catch (Exception ex) {
					}

					// The toast names the most specific URI known at the point of failure: the
					// original if it was loadable, else the converted one, else the original.
					if (UriUtils.canLoadInWebView(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = url;
					} else if (actionUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(actionUri)), Toast.LENGTH_SHORT).show();
						lastUrl = actionUri.toString();
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
						lastUrl = uri.toString();
					}
					return true;
				}

				// This line and those after it run only when handleUnknownUrls is false.
				if ("file:///android_asset/webkit/".equals(url))
					return false;

				// A navigation to about:blank repeats lastUrl: links with one of the listed
				// schemes go back through handleUrl, and anything else is loaded in the WebView.
				if ("about:blank".equalsIgnoreCase(url)) {
					// Re-handle the previous URL if it had a scheme handled above, else reload it
					Uri lastUri = Uri.parse(lastUrl);
					boolean knownScheme = false;
					if (lastUri != null) {
						scheme = lastUri.getScheme();
						knownScheme = "andromo".equals(scheme) ||
								"tel".equals(scheme) ||
								"mailto".equals(scheme) ||
								"geo".equals(scheme) ||
								"market".equals(scheme) ||
								"vnd.youtube".equals(scheme) ||
								"sms".equals(scheme) ||
								"smsto".equals(scheme);
					}

					if (knownScheme)
						handleUrl(view, lastUri);
					else
						view.loadUrl(lastUrl);
					return true;
				} else {
					// Any other URL is recorded and left for the WebView to load.
					lastUrl = url;
					return false;
				}
			}
	}

	@Override
	protected final String getActivityTypeName() {
		return "HTML Archive";
	}
}
