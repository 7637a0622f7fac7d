package com.dalvitix.dev28.hymnplayer;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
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

// Activity that shows bundled HTML content or web pages in a full-screen WebView.
// A page inside the "Html82797" asset folder can be opened by passing its path in the
// 'com.dalvitix.dev28.hymnplayer.NAVIGATION_PAGE' intent extra.
public class Html82797 extends AndromoActivity {

    // Location permissions requested when a page asks for geolocation.
    private static String[] locationPermissions = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    // WebView instance members.
    WebView webView;
    MenuItem refreshItem;

    // Ad instance members.
    private static AndromoActivity.AdHelper andromoHelper = new AndromoActivity.AdHelper();

    // State instance members
    private String currentUrl; // The currently loading URL, if there is one.
    private boolean resumed; // True while the activity is resumed; the retry dialog is only shown then.

    int initialIndex = -1;
    private int unusedIndex = -1;
    @Override protected final boolean isAdEnabled() { return andromoHelper.isEnabled(this, "none"); }

    // Names of the activity classes, read from a string-array resource.
    @Override
    public final String[] getActivityClasses() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    // When true, links that are not handled here are opened through external apps.
    private boolean externalAppsEnabled = false;

    // Define the title for the action bar.
    @Override protected final String getActivityTitle() { return getString(R.string.Html82797_activity_title); }

    // Define the layout xml file for the activity.
    @Override protected final void setContentLayout() { setContentView(R.layout.webview_main); }

    // True while a page is loading; used for the refresh item's loading state.
    private boolean loading = false;

    // Flag used to determine whether to enable geolocation within the WebView.
    private boolean geolocationEnabled = false;

    // Whether to enable pinch-to-zoom functionality in the app and corresponding buttons.
    private boolean zoomEnabled = true;

    // Pending geolocation request, kept while the location permissions are being requested.
    private GeolocationPermissions.Callback locationCallback = null;
    private String locationOrigin = null;

    // The provided savedInstanceState (when non-null) contains the WebView state
    // saved in onSaveInstanceState().
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Html82797_activity_title);
        // The sync manager must be created here because onPause, onResume and onPageFinished call
        // CookieSyncManager.getInstance(), which requires a prior createInstance.
        CookieSyncManager.createInstance(this);

        // Create our web view. Set the settings appropriately, and indicate
        // the main webview client to handle events from the web content.
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        // geolocationEnabled starts false and is not set anywhere in this class, so this block
        // does not run.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new HtmlWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and the third-party cookie setting exist only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Enables loading insecure HTTP content into secure HTTPS pages
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            // Enables loading 3rd party/third-party cookies
            CookieManager manager = CookieManager.getInstance();
            manager.setAcceptThirdPartyCookies(webView, true);
        }

        // ECLAIR_MR1 is API 7, so the plugin state is set from API 8 on.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // A single flag drives built-in zoom, zoom support, overview mode and wide viewport
        // together.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // On-screen zoom buttons stay hidden, so zoom is by pinch only.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed to an app that can view the file; if there is none,
        // the URL is opened instead.
        webView.setDownloadListener(new DownloadListener() {
            // The file is handed to an app registered for its URL and MIME type. If none exists,
            // the URL is opened through IntentUtils instead.
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        // A navigation page given in the intent takes precedence over the saved
        // state and the default content.
        String intentNavigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra yields null when the extra is absent; the null check below covers
            // that.
            intentNavigationPage = intent
                    .getStringExtra("com.dalvitix.dev28.hymnplayer.NAVIGATION_PAGE");
        }
        String baseContentUrl = "file:///android_asset/Html82797";
        if (intentNavigationPage != null && !intentNavigationPage.equals("")
                && isInContentFolder(baseContentUrl + intentNavigationPage, "/android_asset/Html82797")) {
            String url = baseContentUrl + intentNavigationPage;
            webView.loadUrl(url);
        } else {
            // Saved state is restored only when no valid navigation page was given; otherwise it
            // is discarded.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html82797_webview_content));
            }
        }

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    // Returns true when the given file URL points to a page below the given asset folder.
    private static boolean isInContentFolder(String url, String basePath) {
        Uri uri = Uri.parse(url);
        String authority = uri.getAuthority();
        String path = uri.getPath();
        // Only a file URL with no authority qualifies. The trailing "/" added to basePath keeps
        // sibling folders out, so "/android_asset/Html82797x/p.html" fails even though it shares
        // the prefix.
        if (!"file".equals(uri.getScheme()) || (authority != null && !authority.equals(""))
                || path == null || !path.startsWith(basePath + "/")) {
            return false;
        }
        // Tabs, line breaks and carriage returns are removed and backslashes become slashes before
        // splitting, so a "." or ".." segment cannot hide behind them. For example,
        // "/android_asset/Html82797/a/..\b" splits into "a", "..", "b" and is rejected.
        String normalized = path.replace("\t", "").replace("\n", "").replace("\r", "").replace('\\', '/');
        for (String segment : normalized.split("/")) {
            if (segment.equals(".") || segment.equals("..")) {
                return false;
            }
        }
        return true;
    }

    // Saves the WebView state so it can be restored in onCreate.
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        webView.saveState(savedInstanceState);
    }

    // Result of the location permission request; the pending geolocation callback
    // is answered with whether all permissions were granted.
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request code 1 matches the requestPermissions calls in ChromeClient. A result is
        // consumed here only while a geolocation prompt is pending. Anything else goes to super.
        if (requestCode == 1 && locationCallback != null && locationOrigin != null) {
            boolean authorized = false;
            // An empty result array, as for an interrupted request, counts as denied.
            if (grantResults.length > 0) {
                authorized = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        authorized = false;
                        break;
                    }
                }
            }
            // The last argument is false, so WebView does not retain the decision and the page's
            // next request prompts again. Both fields are then cleared so a later result is not
            // applied to a stale prompt.
            locationCallback.invoke(locationOrigin, authorized, false);
            locationCallback = null;
            locationOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    // The following handles users clicking the 'back' button on their phone or
    // tablet.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through the WebView's history and leaves the activity only when there
        // is none.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.dalvitix.dev28.hymnplayer.R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(com.dalvitix.dev28.hymnplayer.R.id.refresh);
        // A load can start before the menu exists; refreshItem is null until this point, so its
        // loading state is applied here.
        if (loading) {
            updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        } else {
            if (webView != null) {
                // currentUrl is used instead of reload() because after an error the view holds
                // about:blank.
                if(currentUrl != null) {
                    webView.loadUrl(currentUrl);
                } else {
                    webView.reload();
                }
            }
            return true;
        }
    }

    // When using WebView, you should pause media function as well as
    // the current webpage by calling onPause() and its underlying
    // webview methods.
    @Override
    protected void onPause() {
        super.onPause();
        // WebView.onPause and onResume are called by reflection. If a method is missing or fails,
        // the call is skipped without error.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        // Cleared so that no retry dialog is shown while paused.
        resumed = false;
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }

    // Resume any lapsed WebView activity.
    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Loads the content ad into its container again.
    @Override
    public final void refreshAds() {
        super.refreshAds();

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    // The following enclosed class could be passed as an inline object as well,
    // but this gives a cleaner look to the onCreate method, and makes it easier
    // to see all your click handlers.
    private final class HtmlWebViewClient extends WebViewClient {
        String lastUrl = "";
        private void showRetryDialog(final WebView view, String url) {
            // Only an error for the URL currently loading shows the dialog. Failures of
            // subresources with other URLs are ignored.
            if (currentUrl != null && currentUrl.equals(url)) {
                // The blank page replaces the error page. onPageStarted does not record
                // about:blank, so currentUrl still holds the failed URL for Retry.
                view.loadUrl("about:blank");
                // No dialog is built while the activity is paused or finishing; the blank page
                // stays.
                if (resumed && !isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Html82797.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if(currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        }

        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is never recorded, so refresh and Retry reload the real page.
            if(!url.equals("about:blank")) {
                currentUrl = url;
            }
            loading = true;
            updateRefreshItem();
        }

        public final void onLoadResource(WebView view, String url) {
        }

        public final void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
            // After about:blank all back history is dropped. canGoBack() is then false and Back
            // leaves the activity instead of returning to the failed page.
            if(url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        public final void onReceivedError(WebView view, int errorCode, String description,
                                           String failingUrl) {
            showRetryDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
            showRetryDialog(view, request.getUrl().toString());
        }

        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        public final boolean shouldOverrideUrlLoading(WebView view, String urlString) {
            // A null or empty URL is consumed without loading and recorded as the last URL.
            if (urlString == null || urlString.equals("")) {
                lastUrl = urlString;
                return true;
            }

            Uri uri = Uri.parse(urlString);
            return handleUrlScheme(view, uri);
        }

        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrlScheme(view, request.getUrl());
        }

        /**
         * Start an Activity for an Intent with an optional Toast in case of fail.
         * @param action the intent action
         * @param uri the intent data
         * @param errorMessageRes message shown on failure, or 0 for none
         */
        private boolean startActionWithFallback(String action, Uri uri, int errorMessageRes) {
            // lastUrl is set before the attempt, so a following about:blank relaunches the action
            // even if it failed.
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                // 0 means fail silently.
                if (errorMessageRes != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageRes, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Builds an intent from the uri for the specified scheme and starts it. If any error occurs,
         * a toast will inform the user.
         * @param uri parse the uri to an intent and start it
         * @param targetScheme prepare the uri according to the target scheme
         */
        private boolean startIntentFromUri(Uri uri, String targetScheme) {
            // The URL is recorded before the attempt, as in startActionWithFallback.
            lastUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createIntent(uri, targetScheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returning true keeps the WebView from loading the URL; returning false lets it load. The
         * checks run in order: internal URIs, then tel, sms/smsto, mailto, geo, market and
         * vnd.youtube. After that, behaviour depends on externalAppsEnabled.
         */
        private boolean handleUrlScheme(WebView view, Uri uri) {
            final String scheme = uri.getScheme();
            final String urlString = uri.toString();

            if (UriUtils.isAppLink(uri)) {
                if (!IntentUtils.openAppLink(Html82797.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();

                return true;
            }
            
            if ("tel".equals(scheme)) {
                startActionWithFallback(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);

                return true;
            }

            // sms and smsto are handled here only when external apps are disabled. Otherwise they
            // reach the generic external branch below.
            if (!externalAppsEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                startIntentFromUri(IntentFactory.prepareUri(uri, 5432), scheme);

                return true;
            }
            
            if ("mailto".equals(scheme)) {
                startActionWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);

                return true;
            }
            
            if ("geo".equals(scheme)) {
                startActionWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);

                return true;
            }
            
            if ("market".equals(scheme)) {
                startActionWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);

                return true;
            }
            
            if ("vnd.youtube".equals(scheme)) {
                startActionWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);

                return true;
            }

            // With external apps enabled, web URIs load in the view and every other URI is
            // resolved and opened outside. An exception from resolving or opening, other than a
            // missing activity, falls through to the toasts below.
            if (externalAppsEnabled) {
                String externalUrl = null;
                Uri externalUri = null;
                try {
                    if(UriUtils.canLoadInWebView(uri)) {
                        lastUrl = urlString;
                        return false;
                    }

                    externalUri = IntentFactory.toExternalUri(uri);
                    externalUrl = externalUri.toString();
                    try {
                        IntentUtils.openUrl(view.getContext(), externalUrl);
                    } catch (ActivityNotFoundException anfe) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = externalUrl;

                    return true;
                } catch (Exception e) {
                    // Do nothing here, we will handle this exception below.
                }

                if(UriUtils.canLoadInWebView(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    lastUrl = urlString;
                } else {
                    if (externalUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = externalUrl;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = urlString;
                    }

                }
                return true;
            } else {
                if ("file:///android_asset/webkit/".equals(urlString)) {
                    return false;
                }
                else if("about:blank".equalsIgnoreCase(urlString)) {
                    Uri lastUriValue = Uri.parse(lastUrl);
                    boolean isExternalScheme = false;
                    if(lastUriValue != null) {
                        final String lastScheme = lastUriValue.getScheme();
                        // This list must match the schemes handled above, plus "andromo". A scheme
                        // added above but not here would be loaded into the WebView.
                        isExternalScheme = "andromo".equals(lastScheme) || "tel".equals(lastScheme) ||
                                "mailto".equals(lastScheme) || "geo".equals(lastScheme) ||
                                "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) ||
                                "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                    }
                    if(isExternalScheme) {
                        // lastUriValue has one of the external schemes, not about:blank, so this
                        // call does not reach this branch again.
                        handleUrlScheme(view, lastUriValue);
                    }
                    else {
                        view.loadUrl(lastUrl);
                    }
                    return true;
                } else {
                    lastUrl = urlString;

                    return false;
                }
            }
        }
    }

    private final class ChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size; an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Html82797.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(Html82797.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // The callback and origin are stored before asking so that
                    // onRequestPermissionsResult can answer the page once the user decides.
                    locationCallback = callback;
                    locationOrigin = origin;
                    // The system request is made directly unless either permission needs a
                    // rationale. In that case an explanation dialog comes first, and its negative
                    // button or a cancel denies the page.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Html82797.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        && !ActivityCompat.shouldShowRequestPermissionRationale(Html82797.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Html82797.this, locationPermissions, 1);
                    } else {
                        String message = getString(R.string.location_permission_request);
                        final DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html82797.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        locationCallback.invoke(locationOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                locationCallback.invoke(locationOrigin, false, false);
                            }
                        };

                        new AlertDialog.Builder(Html82797.this)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, dialogListener)
                            .setNegativeButton(android.R.string.cancel, dialogListener)
                            .setOnCancelListener(cancelListener)
                            .create()
                            .show();
                    }
                }
            } else {
                // Geolocation is disabled, so every page request is denied without prompting.
                callback.invoke(origin, false, false);
            }
        }
    }

    protected final void updateRefreshItem() {
        // refreshItem is null until the options menu has been created.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
        }
    }

    /**
     * Safely invokes WebView class methods when the WebView instance supports them (that's determined by
     * {@link NoSuchMethodException} handling).
     * @param methodName name of the no-argument WebView method to call
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try  {
                // getMethod finds only public methods with no parameters.
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    @Override
    protected final String getActivityTypeName() {
        return "HTML Archive";
    }
}
