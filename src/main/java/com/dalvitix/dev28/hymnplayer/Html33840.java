/*
 * Hosts a WebView that shows a bundled HTML asset page, a default page or a restored page, and
 * routes links with non-web schemes to other apps. onCreate configures the WebView with a chrome
 * client, which handles database quota and geolocation prompts, and a view client, which tracks
 * loads, shows an error dialog and routes URLs. It then chooses what to show from an intent extra,
 * the saved state or a string resource. The view client records currentUrl and lastUrl so that
 * refresh, retry and about:blank navigations can return to the last real page. Location permission
 * answers reach the page through pendingGeoCallback and pendingGeoOrigin, which the chrome client
 * stores and onRequestPermissionsResult consumes.
 */
package com.dalvitix.dev28.hymnplayer;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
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

public class Html33840 extends AndromoActivity {

    /**
     * Position of this class in the activity_000_classes array, found in onCreate; stays -1 when
     * no entry matches.
     */
    int activityIndex = -1;
    private int pendingIndex = -1;

    /**
     * When true, handleUrl skips its own SMS handling and sends every URL the WebView cannot load
     * itself through the external-URL branch.
     */
    private boolean useExternalHandler = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so a menu created during a load still
     * shows the loading indicator.
     */
    private boolean pageLoading = false;
    private boolean geolocationEnabled = false;
    /**
     * One flag drives built-in zoom, zoom support, overview mode and wide viewport together in
     * onCreate.
     */
    private boolean zoomEnabled = true;
    private static final String[] locationPermissions = new String[] {
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * Request code used by both requestPermissions calls and matched in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 1;
    /**
     * Holds the WebView's geolocation callback while the permission dialog or system request is
     * open; onRequestPermissionsResult answers only when this and pendingGeoOrigin are both set.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    MenuItem refreshItem;
    /**
     * Last URL that started loading other than about:blank; refresh, retry and error matching all
     * use it.
     */
    private String currentUrl;
    private static AdHelper adHelper = new AdHelper();
    /**
     * True between onResume and onPause; the load-error dialog is shown only while it is true.
     */
    private boolean resumed;
    WebView webView;

    @Override
    protected final boolean isAdEnabled() {
        return adHelper.isEnabled(this, "none");
    }

    @Override
    protected final String getActivityTypeName() {
        return "HTML Archive";
    }

    @Override
    public final String[] getActivityClasses() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Html33840_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Builds the full class name for each array entry by prefixing the package name; with
        // package "a.b" and entry "Html33840" it compares against "a.b.Html33840", and the first
        // match wins.
        if (activityIndex == -1) {
	    String[] activityClasses = this.getResources().getStringArray(R.array.activity_000_classes); 
	    String activityClassName = this.getClass().getName();
	    String prefix = getPackageName() + ".";
	    int index = -1;
	    int i = 0;
	    final int n = activityClasses.length;
	    while (i < n) {
		if (activityClassName.equals(prefix + activityClasses[i])) {
		    index = i;
		    break;
		}
		i++;
            }
	    activityIndex = index;
        } 
	setActivityTitle(R.string.Html33840_activity_title);

        // Must run before CookieSyncManager.getInstance() is used.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        WebChromeClient chromeClient = new ArchiveChromeClient();
        webView.setWebChromeClient(chromeClient);
        // Geolocation is switched on only when the flag is set; the prompt handler also checks the
        // flag.
        if (geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new ArchiveWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Sets a storage path under the app's private data directory for WebView databases.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookies are only set from Lollipop on.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads are passed to another app as ACTION_VIEW with the server's MIME type; if no
        // activity accepts that, IntentUtils.openUrl is tried with the bare URL.
        webView.setDownloadListener(new DownloadListener() {
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
	            long contentLength)
	    {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(url), mimetype);
		try {
		    startActivity(intent);
		}
		catch (ActivityNotFoundException e) {
		    IntentUtils.openUrl(Html33840.this.webView.getContext(), url);
		}
            }
        });

        // Determine which URL to load
        String url = "";
        Intent intent = getIntent();
        if (intent != null) url = intent.getStringExtra("com.dalvitix.dev28.hymnplayer.NAVIGATION_PAGE");
        if (url != null && !url.equals("")) {
            // Directed somewhere from an internal navigation event; load specified page
            url = "file:///android_asset/Html33840" + url;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            // Reloading from a saved state; restore the saved state
            webView.restoreState(savedInstanceState);
        } else {
            // First time loading; load default content
            webView.loadUrl(getString(R.string.Html33840_webview_content));
        }
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with restoreState in onCreate, which runs only when no navigation extra is given.
        webView.saveState(outState);
    }

    /**
     * Handles only the location request made while a prompt is pending and passes every other
     * result to super. Access is granted only if there is at least one result and every one is
     * granted, so an empty array from a cancelled request means denied. Both fields are cleared
     * afterwards.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_LOCATION_PERMISSION || pendingGeoCallback == null || pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            boolean permissionGranted = false;
            if (grantResults.length > 0) {
                permissionGranted = true;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        permissionGranted = false;
                        break;
                    }
                }
            }
            // The last argument is false, so the WebView does not retain the decision for this
            // origin.
            pendingGeoCallback.invoke(pendingGeoOrigin, permissionGranted, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        }
    }

    private final class ArchiveChromeClient extends WebChromeClient {

        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
	        long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
	{
	    // Grants twice the estimated size; an estimate of 10,000 bytes yields a 20,000-byte quota,
	    // regardless of currentQuota.
	    long newQuota = estimatedSize * 2L;
	    quotaUpdater.updateQuota(newQuota);
        }

    	/**
    	 * Three outcomes: deny when geolocation is disabled, ask for permission when either
    	 * location permission is missing, or allow at once when both are held.
    	 */
    	public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
            }
            else if (ContextCompat.checkSelfPermission(Html33840.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
		    || ContextCompat.checkSelfPermission(Html33840.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                // Stored before any request so the dialog listeners or onRequestPermissionsResult
                // can answer the page later.
                pendingGeoCallback = callback;
                pendingGeoOrigin = origin;
                // When the system says a rationale should be shown, an OK/Cancel dialog comes
                // first; OK starts the permission request, while Cancel or dismissal denies the
                // page.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Html33840.this, Manifest.permission.ACCESS_FINE_LOCATION)
		        || ActivityCompat.shouldShowRequestPermissionRationale(Html33840.this, Manifest.permission.ACCESS_COARSE_LOCATION))
                {
                    String msg = getString(R.string.location_permission_request);
                    final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Html33840.this, locationPermissions, REQUEST_LOCATION_PERMISSION);
                                    break;
                            }
                        }
                    };
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        public final void onCancel(DialogInterface dialog) {
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                        }
                    };
                    (new AlertDialog.Builder(Html33840.this)).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
                }
                else {
                    ActivityCompat.requestPermissions(Html33840.this, locationPermissions, REQUEST_LOCATION_PERMISSION);
                }
            }
            else {
                callback.invoke(origin, true, false);
            }
	}
    }

    private final class ArchiveWebViewClient extends WebViewClient {
        /**
         * Last URL this client let the WebView load or handed to another app; about:blank
         * navigations replay it.
         */
        String lastUrl;

        ArchiveWebViewClient() {
            lastUrl = "";
        }

        /**
         * Acts only when the failing URL equals currentUrl, so errors for other URLs change
         * nothing. It swaps in about:blank, and if the activity is resumed and not finishing it
         * offers Retry, which reloads currentUrl as it stands when the button is tapped.
         */
        private void handleLoadError(final WebView view, String url) {
            if (currentUrl != null && currentUrl.equals(url)) {
                view.loadUrl("about:blank");
                if (resumed && !isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Html33840.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            if (Html33840.this.currentUrl != null) {
                                view.loadUrl(Html33840.this.currentUrl);
                            }
	                }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
	                }
                    });
                    builder.create().show();
                }
            }
        }

        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so that the error page never replaces currentUrl, and retry
            // and refresh still target the failed page.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            pageLoading = true;
            showLoadingIndicator();
        }

        public final void onPageFinished(WebView view, String url) {
            pageLoading = false;
            // Collapses the refresh item's action view that showLoadingIndicator expanded.
            if (refreshItem != null) MenuItemCompat.collapseActionView(refreshItem);
            // Sync cookies
            CookieSyncManager.getInstance().sync();
            // Clears the WebView's back history once about:blank has loaded, so onKeyDown cannot
            // step back onto the blank page.
            if (url.equals("about:blank")) view.clearHistory();
        }

        public final void onReceivedError(WebView webview, int errorCode, String description, String failingUrl) {
            // Handle an error condition by reverting to about:blank and offering a retry.
            handleLoadError(webview, failingUrl);
        }

        /**
         * Overload taking a request object; it routes to the same handler using the request URL.
         */
        @TargetApi(android.os.Build.VERSION_CODES.N)
        public final void onReceivedError(WebView webview, WebResourceRequest request, WebResourceError error) {
            // Handle an error condition by reverting to about:blank and offering a retry.
            handleLoadError(webview, request.getUrl().toString());
        }

        public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * A null or empty URL is consumed so the WebView loads nothing.
         */
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url == null || url.equals("")) {
                lastUrl = url;
                return (true);
            }
            Uri uri = Uri.parse(url);
            return handleUrl(view, uri);
        }

        @TargetApi(android.os.Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return handleUrl(view, uri);
        }

	/**
	 * Records lastUrl before launching, so even a failed launch updates it. Any exception gives
	 * false, with a toast only when errmsgId is non-zero.
	 */
	private boolean launchIntentWithFallback(String action, Uri uri, int errmsgId) {
            boolean ret = true;
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
            }
            catch (Exception e) {
                ret = false;
                if (errmsgId != 0)
                    Toast.makeText(getApplicationContext(), errmsgId, Toast.LENGTH_SHORT).show();
            }
	    return (ret);
        }

	/**
	 * Like launchIntentWithFallback, but IntentUtils.createIntent builds the intent from the URI
	 * and scheme, and any failure shows the generic no-app message.
	 */
	private boolean launchChooserIntent(Uri uri, String scheme) {
            boolean ret = true;
            lastUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createIntent(uri, scheme);
                startActivity(intent);
            }
            catch (Exception e) {
                ret = false;
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
	    return (ret);
        }

        /**
         * Returns true when the URL is consumed here and false to let the WebView load it. Checks
         * run in order: app links, the fixed schemes, the external-handler branch, the webkit
         * asset URL, about:blank, then the default.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            if (UriUtils.isAppLink(uri)) {
                if (!IntentUtils.openAppLink(Html33840.this, uri)) {
                    String message = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri));
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

	    // Handle additional scheme types as necessary
            if ("tel".equals(scheme)) {
		// A tel: URI is converted to a dial URI and opened with ACTION_DIAL, which opens the
		// dialer without placing the call.
		uri = IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432);
		launchIntentWithFallback(Intent.ACTION_DIAL, uri, R.string.dialer_not_available);
                return true;
            }
            else if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
		uri = IntentFactory.prepareUri(uri, 5432);
		launchChooserIntent(uri, scheme);
		return (true);
            }
            else if ("mailto".equals(scheme)) {
                uri = IntentFactory.prepareUri(uri, 5418);
		launchIntentWithFallback(Intent.ACTION_VIEW, uri, R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme)) {
                uri = IntentFactory.prepareUri(uri, 5418);
		launchIntentWithFallback(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme)) {
                uri = IntentFactory.prepareUri(uri, 5432);
		launchIntentWithFallback(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme)) {
                uri = IntentFactory.prepareUri(uri, 5383);
		launchIntentWithFallback(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_url);
                return true;
            }
            else if (useExternalHandler) {
                Uri newUri = null;
                String newUrl = null;
                try {
                    // URLs the WebView should load itself
                    if (UriUtils.canLoadInWebView(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    newUri = IntentFactory.toExternalUri(uri);
                    newUrl = newUri.toString();
                    try {
                        IntentUtils.openUrl(view.getContext(), newUrl);
                    } catch (ActivityNotFoundException e) {
                        // No app can handle the URL.
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = newUrl;
                    return true;
                } catch (Exception e) {
			// Failed to open external URL
		}
                // Attempt to recover
                if (UriUtils.canLoadInWebView(uri)) {
                    String message = getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri)));
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                }
                else if (newUri != null) {
                    String message = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(newUri));
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    lastUrl = newUrl;
                }
                else {
                    String message = getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri));
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                }
                return true;
            }

            // This exact asset URL is always left to the WebView.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }
            // Reload to the original URL when the webview url is reloaded as about:blank
            else if ("about:blank".equalsIgnoreCase(url)) {
                // Replays lastUrl. If its scheme is one of the external schemes listed below, it
                // goes through handleUrl again so the other app is relaunched; otherwise the
                // WebView loads it.
                uri = Uri.parse(lastUrl);
                boolean isExternalUrl = false;
                if (uri != null) {
                    scheme = uri.getScheme();
                    isExternalUrl = ("andromo".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme)
			    || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme)
			    || "sms".equals(scheme) || "smsto".equals(scheme));
                }
                if (isExternalUrl) {
                    handleUrl(view, uri);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            } else {
                // Let the WebView load the URL itself
                lastUrl = url;
                return false;
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }
    }

    // Calls a public no-argument WebView method by name, ignoring any failure.
    private void invokeWebViewMethod(String methodName)
    {
        if (webView != null) {
            try {
                // getMethod is called with no parameter types, so only a public zero-argument
                // overload of that name matches.
                WebView.class.getMethod(methodName).invoke(webView);
            }
            catch (NoSuchMethodException ex) {
                // API not supported on this version; ignore.
            }
            catch (InvocationTargetException ex) {
            }
	    catch (IllegalAccessException ex) {
		// Shouldn't happen
	    }
        }
    }

    /**
     * Does nothing until onCreateOptionsMenu has set refreshItem; that method calls this again
     * when a load is already under way.
     */
    protected final void showLoadingIndicator() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView's history first and leaves the activity only when there
        // is nothing to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return (true);
        }
        else {
            return (super.onKeyDown(keyCode, event));
        }
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so page-load callbacks can expand and collapse the refresh item's action view.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
	    showLoadingIndicator();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	switch (item.getItemId()) {
	// Reloads currentUrl instead of calling reload(), so after an error has swapped in
	// about:blank, refresh returns to the failed page; reload() is used only when no page has
	// started.
	case R.id.refresh:
	    if (webView != null) {
		if (currentUrl != null) {
		    webView.loadUrl(currentUrl);
		}
		else {
		    webView.reload();
		}
	    }
	    return true;
	}
        return super.onOptionsItemSelected(item);
    }

    protected void onPause() {
        super.onPause();
        // Pauses the WebView and stops cookie syncing before marking the activity as not resumed,
        // which suppresses the error dialog.
        invokeWebViewMethod("onPause");
        // Manage the global cookie store
        CookieSyncManager.getInstance().stopSync();
	resumed = false;
    }

    protected void onDestroy() {
        // The WebView is destroyed before the activity's own teardown runs.
        webView.destroy();
        super.onDestroy();
    }

    protected void onResume() {
        super.onResume();
        // Resumes the WebView and cookie syncing, and sets resumed last so error dialogs are
        // allowed again.
        invokeWebViewMethod("onResume");
        // Manage the global cookie store
        CookieSyncManager.getInstance().startSync();
	resumed = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }
}
