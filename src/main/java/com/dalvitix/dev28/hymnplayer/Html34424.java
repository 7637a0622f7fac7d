/*
 * Shows bundled asset pages or a configured start URL in one WebView and sends special link
 * schemes to other apps. onCreate configures the WebView and installs the two nested clients. The
 * view client decides for each link whether the WebView loads it, tracks the current and last
 * URLs, and offers a retry dialog on load errors. The chrome client answers database quota and
 * geolocation prompts; a prompt that needs a runtime permission parks its callback in fields that
 * onRequestPermissionsResult later completes and clears. Lifecycle methods forward pause and
 * resume to the WebView and toggle cookie syncing, and the refresh menu item follows the loading
 * flag.
 */
package com.dalvitix.dev28.hymnplayer;

import android.Manifest;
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

/*
 * Shows the HTML Archive section in a WebView
 */
public class Html34424 extends AndromoActivity
{
	/**
	 * URL of the page last started, never about:blank. Refresh and the Retry button reload it, and
	 * error handling compares failing URLs against it.
	 */
	private String currentUrl;
	/**
	 * True between onPageStarted and onPageFinished, so a menu created mid-load can still start
	 * the refresh animation.
	 */
	private boolean loading;
	/**
	 * Set in onResume and cleared in onPause; the connection error dialog is only shown while this
	 * is true.
	 */
	private boolean resumed;
	/**
	 * Both location permissions are requested together under REQUEST_LOCATION, and the page is
	 * granted location only if every entry comes back granted.
	 */
	private static String[] locationPermissions= new String[] {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};
	/**
	 * Static, so all instances share one ad helper; isAdEnabled queries it with the "none" key.
	 */
	private static AndromoActivity.AdHelper andromoHelper = new AndromoActivity.AdHelper();
	/**
	 * Assigned only in onCreateOptionsMenu, so it stays null until the menu exists; each use
	 * checks for null first.
	 */
	MenuItem refreshMenuItem;
	WebView webView;
    int unusedIndex = -1;
	private int unusedCode = -1;
	/*
	 * When set, the SMS shortcut is skipped and links that the WebView
	 * should not load are passed to external apps
	 */
	private boolean useExternalHandler = false;

    @Override
	protected final boolean isAdEnabled() {
		return andromoHelper.isEnabled(this, "none");
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Html34424_activity_title);
	}

	/**
	 * Fixed at false here, so onCreate skips enabling WebView geolocation and the chrome client
	 * denies every location prompt without asking for permissions.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One flag drives all four zoom settings in onCreate; the on-screen zoom buttons stay hidden
	 * either way.
	 */
	private boolean zoomEnabled = true;
	
	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}

	@Override
	protected final String getActivityTypeName() {
		return "HTML Archive";
	}
	
	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" }) 
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setActivityTitle(R.string.Html34424_activity_title);
		// Must run before the CookieSyncManager.getInstance calls in onPause, onResume and
		// onPageFinished, which throw if no instance was created.
		CookieSyncManager.createInstance(this);
		
		// Setup the WebView element
		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new ArchiveChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new ArchiveWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed content mode and third-party cookie control only exist from Lollipop, so older
		// devices keep their defaults.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
	    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
	    webView.getSettings().setUseWideViewPort(zoomEnabled);
		// A download is offered to any app that can view the URL with its MIME type; if no
		// activity matches, IntentUtils.openUrl is tried with the same URL.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try
				{
					startActivity(intent);
				}
				catch (ActivityNotFoundException e)
				{
					IntentUtils.openUrl(webView.getContext(), url);
				}
			}
		});
		// Load the page passed in the launching intent, if any
		String url = "";
		Intent intent = getIntent();
		if (intent != null)
			url = intent.getStringExtra("com.dalvitix.dev28.hymnplayer.NAVIGATION_PAGE");
		if (url != null && !url.equals(""))
		{
			url = "file:///android_asset/Html34424" + url;
			webView.loadUrl(url);
		}
		else if (savedInstanceState != null)
			//Lastly, attempt to restore the WebView state
			webView.restoreState(savedInstanceState);
		else
			webView.loadUrl(getString(R.string.Html34424_webview_content));
		
		// Load ads into the content layout
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	/*
	 * Save the state of the WebView
	 */
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with restoreState in onCreate, which only uses it when the launching intent names
		// no page.
		webView.saveState(outState);
	}
	
	private static final int REQUEST_LOCATION= 1;
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	
	/**
	 * Handles only a REQUEST_LOCATION result while a geolocation callback is parked; anything else
	 * goes to the superclass. An empty grantResults counts as denied, because allGranted starts
	 * false when the length is 0.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == REQUEST_LOCATION && pendingGeoCallback != null && pendingGeoOrigin != null) {
			boolean allGranted = grantResults.length > 0;
			for (int result : grantResults) {
				if (result != PackageManager.PERMISSION_GRANTED) {
					allGranted = false;
					break;
				}
			}
			// Allow the request if all permission are granted
			pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
			// Clearing both fields keeps a later permission result from answering a prompt that
			// was already answered.
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * lastUrl records the most recent navigation target so that an about:blank error page can be
	 * replaced by a retry of it.
	 */
	private final class ArchiveWebViewClient extends WebViewClient {
		//Provide string to handle about:blank pages that do not have associated url property

		String lastUrl = "";

		/**
		 * Pre-N callback. A null or empty URL is consumed here and stored in lastUrl, not loaded.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			if (url != null && !url.equals(""))
				return handleUrlScheme(view, Uri.parse(url));
			else
			{
				lastUrl = url;
				return true;
			}
		}
		
		/**
		 * API 24 and later variant; it routes through the same scheme handling as the string
		 * version.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
			return handleUrlScheme(view, request.getUrl());
		}
		
		/**
		 * lastUrl is set before the launch, so it records the target even when no app handles it.
		 * Any launch failure shows the fallback message unless its id is 0, and the method returns
		 * false.
		 */
		private boolean launchIntentWithFallback(final String action, final Uri uri, final int fallbackMessageId) {
			lastUrl = uri.toString();
			try
			{
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			}
			catch (Exception ex)
			{
				if (fallbackMessageId != 0)
					Toast.makeText(getApplicationContext(), fallbackMessageId, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		/**
		 * Lets IntentUtils.createIntent build the intent from the URI and scheme; any failure
		 * shows the generic no-app toast and returns false.
		 */
		private boolean launchIntentFromUri(final Uri uri, final String scheme) {
			lastUrl = uri.toString();
			try
			{
				Intent intent = IntentUtils.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			}
			catch (Exception ex)
			{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		/**
		 * Returns true when the link is consumed here and false to let the WebView load it. Checks
		 * run in fixed order: app links, then the tel, sms, mailto, geo, market and vnd.youtube
		 * schemes, each launching another app and returning true, then the external-handler
		 * branch, then the WebView-internal cases.
		 */
		private boolean handleUrlScheme(final WebView view, final Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();
			if (UriUtils.isAppLink(uri))
			{
				if (!IntentUtils.openAppLink(Html34424.this, uri))
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				lastUrl = uri.toString();
				return true;
			}
			// ACTION_DIAL opens the dialer with the number filled in but does not place the call.
			if ("tel".equals(scheme))
			{
				launchIntentWithFallback(Intent.ACTION_DIAL,
						IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432),
						R.string.dialer_not_available);
				return true;
			}
			// With useExternalHandler on, SMS links skip this shortcut and reach the
			// external-handler branch below.
			if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme)))
			{
				launchIntentFromUri(IntentFactory.prepareUri(uri, 5432), scheme);
				return true;
			}
			if ("mailto".equals(scheme))
			{
				launchIntentWithFallback(Intent.ACTION_VIEW,
						IntentFactory.prepareUri(uri, 5418),
						R.string.no_email_clients_configured);
				return true;
			}
			// Map locations
			if ("geo".equals(scheme))
			{
				launchIntentWithFallback(Intent.ACTION_VIEW,
						IntentFactory.prepareUri(uri, 5418),
						R.string.no_app_found_to_open_map_location);
				return true;
			}
			if ("market".equals(scheme))
			{
				launchIntentWithFallback(Intent.ACTION_VIEW,
						IntentFactory.prepareUri(uri, 5432),
						R.string.no_app_found_to_open_market_link);
				return true;
			}
			if ("vnd.youtube".equals(scheme))
			{
				launchIntentWithFallback(Intent.ACTION_VIEW,
						IntentFactory.prepareUri(uri, 5383),
						R.string.no_app_found_to_open_url);
				return true;
			}
			// Reached only by schemes not matched above. URIs the WebView can load go to it;
			// anything else is converted and opened externally, and both results consume the link.
			if (useExternalHandler)
			{
				Uri redirectUri = null;
				String redirectUrl = null;
				try
				{
					if (UriUtils.canLoadInWebView(uri))
					{
						lastUrl = url;
						return false;
					}
					redirectUri = IntentFactory.toExternalUri(uri);
					redirectUrl = redirectUri.toString();
					try
					{
						// Load a non-HTML resource using external app
						IntentUtils.openUrl(view.getContext(), redirectUrl);
					}
					catch (ActivityNotFoundException ex)
					{
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = redirectUrl;
					return true;
				}
				catch (Exception ex1)
				{
					// Reached when conversion or opening fails with something other than
					// ActivityNotFoundException. The toast and lastUrl use the converted URI if it
					// was already built and the original one otherwise.
					if (UriUtils.canLoadInWebView(uri))
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = url;
					}
					else
					{
						if (redirectUri != null)
						{
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(redirectUri)), Toast.LENGTH_SHORT).show();
							lastUrl = redirectUrl;
						}
						else
						{
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
							lastUrl = url;
						}
					}
				}
				return true;
			}
			// Internal WebKit URL, left to the WebView
			if ("file:///android_asset/webkit/".equals(url))
				return false;
			// "about:blank" is used for error pages. Ignore this URL, we want to return to the last URL
			if ("about:blank".equalsIgnoreCase(url))
			{
				Uri lastUri = Uri.parse(lastUrl);
				boolean isExternalUrl = false;
				if (lastUri != null)
				{
					String lastScheme = lastUri.getScheme();
					isExternalUrl = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme)
							|| "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
							|| "sms".equals(lastScheme) || "smsto".equals(lastScheme);
				}
				if (isExternalUrl)
					handleUrlScheme(view, lastUri);
				else
					view.loadUrl(lastUrl);
				return true;
			}
			// Ordinary pages are recorded and left to the WebView.
			lastUrl = url;
			return false;
		}

		public void onLoadResource(final WebView view, final String url) {
		}

		/**
		 * Skipping about:blank keeps currentUrl on the real page while an error page is shown, so
		 * refresh and Retry target the page that failed.
		 */
		public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
			if (!url.equals("about:blank"))
				currentUrl = url;
			loading = true;
			startRefreshAnimation();
		}
		
		/**
		 * Acts only when the failing URL is the current page, so a failed subresource such as an
		 * image leaves the page alone. It swaps in about:blank and, if the activity is resumed and
		 * not finishing, offers Retry, which reloads currentUrl.
		 */
		private void showConnectionError(final WebView view, final String url) {
			if (currentUrl != null && currentUrl.equals(url))
			{
				view.loadUrl("about:blank");
				if (resumed && !isFinishing())
				{
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(Html34424.this);
					alertBuilder.setTitle("No Internet connection");
					alertBuilder.setMessage("Please check your connection and try again.");
					alertBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public final void onClick(final DialogInterface dialog, final int which) {
							if (currentUrl != null)
								view.loadUrl(currentUrl);
						}
					});
					alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public final void onClick(final DialogInterface dialog, final int which) {
							dialog.dismiss();
						}
					});
					alertBuilder.create().show();
				}
			}
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, final String failingUrl) {
			showConnectionError(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
			showConnectionError(view, request.getUrl().toString());
		}
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * Stops the refresh animation and flushes cookies. Once the blank error page finishes, the
		 * history is cleared, so canGoBack is false and Back leaves the activity instead of
		 * stepping through the error.
		 */
		public void onPageFinished(final WebView view, final String url) {
			loading = false;
			if (refreshMenuItem != null)
			{
				MenuItemCompat.collapseActionView(refreshMenuItem);
			}
			CookieSyncManager.getInstance().sync();
			if (url.equals("about:blank"))
				view.clearHistory();
		}
		
	}
	
	private final class ArchiveChromeClient extends WebChromeClient {
		
		public void onExceededDatabaseQuota(String url, String databaseId, long currentQuota, 
				long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Each overflow sets the quota to twice the estimated size, for example 3 MB estimated
			// becomes 6 MB allowed.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		/**
		 * Grants at once when both permissions are already held. Otherwise it parks the callback
		 * and origin and either shows a rationale dialog first or asks the system directly; the
		 * system's answer arrives in onRequestPermissionsResult.
		 */
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			if (geolocationEnabled)
			{
				if (ContextCompat.checkSelfPermission(Html34424.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&& ContextCompat.checkSelfPermission(Html34424.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				{
					callback.invoke(origin, true, false);
					return;
				}
				pendingGeoCallback = callback;
				pendingGeoOrigin = origin;
				if (ActivityCompat.shouldShowRequestPermissionRationale(Html34424.this, Manifest.permission.ACCESS_FINE_LOCATION)
						|| ActivityCompat.shouldShowRequestPermissionRationale(Html34424.this, Manifest.permission.ACCESS_COARSE_LOCATION))
				{
					DialogInterface.OnClickListener actionListener = new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int button) {
					        switch (button) {
					        case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Html34424.this, locationPermissions, REQUEST_LOCATION);
					        break;
					        case DialogInterface.BUTTON_NEGATIVE:
					        	// Choosing Cancel or dismissing the dialog denies the origin
					        	// without asking the system.
					        	pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
					        break;
					        }
					    }
					};
					DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					    public void onCancel(DialogInterface dialog) {
				        	pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
					    }
					};
					AlertDialog.Builder builder= new AlertDialog.Builder(Html34424.this);
					builder
						.setMessage(getString(R.string.location_permission_request))
						.setPositiveButton(android.R.string.ok, actionListener)
						.setNegativeButton(android.R.string.cancel, actionListener)
						.setOnCancelListener(cancelListener)
						.create().show();
					return;
				}
				else
                {
					ActivityCompat.requestPermissions(Html34424.this, locationPermissions, REQUEST_LOCATION);
					return;
                }
            }
            else
			{
                callback.invoke(origin, false, false);
			}
		}
	}
	
	@Override
	public final void refreshAds() {
		super.refreshAds();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	/**
	 * Calls a public no-argument WebView method by name through reflection. A missing method, an
	 * access failure or an exception thrown inside it is swallowed, so the call then does nothing.
	 */
	private void invokeWebViewMethod(final String methodName) {
		if (webView != null)
		{
			try
			{
				WebView.class.getMethod(methodName).invoke(webView);
			}
			catch (NoSuchMethodException ex) {}
			catch (IllegalAccessException ex) {}
			catch (InvocationTargetException ex) {}
		}
	}
	
	/**
	 * The expanded action view serves as the loading indicator; this does nothing before the menu
	 * exists.
	 */
	protected final void startRefreshAnimation() {
		if (refreshMenuItem != null)
			MenuItemCompat.expandActionView(refreshMenuItem);
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back walks the WebView history first and only reaches the activity once there is nothing
        // to go back to.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
        	webView.goBack();
            return true;
        }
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

    public boolean onCreateOptionsMenu(final Menu menu)
    {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// If a page is still loading when the menu is built, the animation starts at once, because
		// onPageStarted ran while refreshMenuItem was still null.
		refreshMenuItem = menu.findItem(R.id.refresh);
		if (loading)
			startRefreshAnimation();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
    	// Only the refresh item is handled here; every other item goes to the superclass.
    	if (item.getItemId() != R.id.refresh) {
    		return super.onOptionsItemSelected(item);
    	}
    	if (webView != null)
    	{
    		// Reloading an about:blank page would return an error
	    	if (currentUrl != null)
	    		webView.loadUrl(currentUrl);
	    	else
	    		webView.reload();
    	}
	    return true;
    }

	@Override
	protected void onPause()
	{
		super.onPause();
		// Pauses the WebView and cookie syncing; clearing resumed stops error dialogs from opening
		// while the activity is in the background.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	protected void onDestroy()
	{
		// The WebView is destroyed before super.onDestroy runs.
		webView.destroy();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Mirrors onPause: resumes the WebView, restarts cookie syncing and allows error dialogs
		// again.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onBackPressed()
	{
	    super.onBackPressed();
	}
}
