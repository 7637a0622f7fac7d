/*
 * Hosts one WebView screen and shows a banner ad below it. The first page is a bundled asset page
 * named by an intent extra, the saved WebView state, or a configured start URL. A WebViewClient
 * subclass routes each navigation: app links and the phone, SMS, mail, map, store and vnd.youtube
 * schemes go to other apps through intents, and other URLs stay in the WebView unless
 * externalLinksOnly sends them to a browser. A WebChromeClient subclass answers page geolocation
 * prompts, parking the callback and origin in fields until onRequestPermissionsResult or a
 * rationale dialog settles them. Lifecycle methods pause and resume the WebView and cookie
 * syncing, and track whether the activity is in the foreground for the load-error dialog.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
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

public class Facebook55189 extends AndromoActivity {

    /**
     * Request code that onRequestPermissionsResult matches to tell this location request apart
     * from any other permission result.
     */
    private static final int PERMISSIONS_REQUEST_FINE_LOCATION = 1;
    /**
     * Both location permissions are requested together, and a page prompt is granted without
     * asking only when both are already held.
     */
    private static String[] locationPermissions = new String[] {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    };

    private static AdHelper adHelper = new AdHelper();
    WebView webView;
    MenuItem refreshMenuItem;
    int menuStateFlag = -1;
    /**
     * Last non-blank URL a page started loading. Refresh and the retry dialog reload it, and
     * handleFailedLoad reacts only to failures of this URL.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause, so the load-error dialog is only built while the activity
     * is in the foreground.
     */
    private boolean resumed;
    private int pendingStatus = -1;
    /**
     * When true, sms links skip the messaging branch, and any URL the WebView cannot load itself
     * is converted and sent to an external app.
     */
    private boolean externalLinksOnly = false;
    /**
     * Set from page start to page finish so that an options menu created mid-load still starts the
     * refresh animation.
     */
    private boolean pageLoading = false;
    /**
     * While false, the WebView geolocation setting is never turned on and every page prompt is
     * denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives built-in zoom, zoom support, overview mode and wide viewport together; the on-screen
     * zoom buttons are hidden regardless.
     */
    private boolean zoomEnabled = true;
    /**
     * Callback and origin of a geolocation prompt waiting on the system permission answer; both
     * are set together and cleared together once onRequestPermissionsResult answers.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    @Override
    protected final boolean isAdEnabled() {
        return adHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Facebook55189_activity_title);
    }

    @Override
    protected final String getActivityTypeName() {
        return "Website";
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Facebook55189_activity_title);

        // The sync manager must exist before getInstance is called in onPageFinished, onPause and
        // onResume.
        CookieSyncManager.createInstance(this);

        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // From Lollipop on, compatibility mode lets a secure page load some insecure resources,
        // and third-party cookies are accepted for this WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            final CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads go to any app that can view the URL with its MIME type. If no app matches, the
        // URL is opened through IntentUtils instead.
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public final void onDownloadStart(String url, String userAgent,
                                              String contentDisposition, String mimetype,
                                              long contentLength) {

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                }
                catch (ActivityNotFoundException e) {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        // The extra is appended with no separator, so an extra of "/page.html" loads that file
        // under the asset base path. getStringExtra may return null, which the check below treats
        // like an empty extra.
        String extra = "";
        Intent intent = getIntent();
        if (intent != null)
            extra = intent.getStringExtra("com.dalvitix.dev28.hymnplayer.NAVIGATION_PAGE");

        if ((extra != null) && !extra.equals("")) {
            String url = "file:///android_asset/Facebook55189"
                    + extra;
            webView.loadUrl(url);
        }
        else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        }
        else {
            webView.loadUrl(getString(R.string.Facebook55189_webview_content));
        }

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout, AdConfig.AdPlacement.BANNER);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView back/forward list so a recreated activity can restore it in onCreate.
        webView.saveState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Results for other request codes, or results arriving when no geolocation prompt is
        // pending, go to the superclass.
        if (requestCode != PERMISSIONS_REQUEST_FINE_LOCATION
                || pendingGeoCallback == null || pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Grants only if at least one result came back and every result is granted. An empty
        // array, as from a cancelled request, counts as a denial.
        boolean allGranted = false;
        if (grantResults.length > 0) {
            allGranted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
        }

        // retain is false, so the WebView asks again on the next prompt. The fields are cleared so
        // that a later result is not delivered to the same callback twice.
        pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
        pendingGeoCallback = null;
        pendingGeoOrigin = null;
    }

    private final class ChromeClient extends WebChromeClient {

        private ChromeClient() {}

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long
                currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater
                quotaUpdater) {

            // Each overflow is answered with double the estimated size, e.g. an estimate of 5 MB
            // yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin,
                                                             final GeolocationPermissions.Callback
                                                                     callback) {

            // With geolocation off, the page is refused without touching system permissions.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // check system permissions

            if (ContextCompat.checkSelfPermission(Facebook55189.this, Manifest.permission
                    .ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(Facebook55189.this, Manifest.permission
                    .ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                callback.invoke(origin, true, false);
                return;
            }

            // Stored before either path so that the permission result or the dialog buttons can
            // answer the page later.
            pendingGeoCallback = callback;
            pendingGeoOrigin = origin;

            // When the system suggests a rationale, a dialog explains the request first. OK starts
            // the system request, while Cancel or dismissing the dialog denies the page.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Facebook55189.this, Manifest
                    .permission.ACCESS_FINE_LOCATION) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(Facebook55189.this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)) {

                String message = getString(R.string.location_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Facebook55189.this,
                                        locationPermissions,
                                        PERMISSIONS_REQUEST_FINE_LOCATION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                break;
                        }
                    }
                };
                new AlertDialog.Builder(Facebook55189.this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        })
                        .create().show();
            } else {
                // With no rationale needed, the system permission prompt is shown directly.
                ActivityCompat.requestPermissions(Facebook55189.this, locationPermissions,
                        PERMISSIONS_REQUEST_FINE_LOCATION);
            }
        }
    }

    private final class PageClient extends WebViewClient {

        /**
         * Most recent URL handleUrl dealt with. An about:blank navigation replays it, either
         * through handleUrl or by loading it in the WebView.
         */
        String lastHandledUrl = "";

        private PageClient() {}

        /**
         * Failures of subresources or other URLs are ignored. Only a failure of currentUrl
         * replaces the page with about:blank and, when in the foreground, offers Retry, which
         * reloads currentUrl.
         */
        private void handleFailedLoad(final WebView view, String url) {

            if ((currentUrl != null) && currentUrl.equals(url)) {

                // cancel loading
                view.loadUrl("about:blank");

                // display error message
                if (resumed && !isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Facebook55189.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // currentUrl still holds the failed URL here, because onPageStarted
                            // skips about:blank when it updates currentUrl.
                            if (currentUrl != null)
                                view.loadUrl(currentUrl);
                        }
                    });
                    builder.setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                public final void onClick(
                                        DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            });
                    builder.create().show();
                }
            }
        }

        @Override
        public final void onReceivedError(final WebView view, int errorCode,
                                          String description, final String failingUrl) {

            // Both onReceivedError overloads funnel into handleFailedLoad with the failing URL as
            // a string.
            handleFailedLoad(view, failingUrl);
        }

        @SuppressLint("NewApi")
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final void onReceivedError(WebView view, WebResourceRequest request,
                                          WebResourceError error) {

            // This overload can report subresource errors too; the comparison with currentUrl in
            // handleFailedLoad filters those out.
            handleFailedLoad(view, request.getUrl().toString());
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favIcon) {

            // about:blank is excluded so that blanking a failed page does not overwrite the URL
            // that refresh and retry need.
            if (!url.equals("about:blank"))
                currentUrl = url;
            pageLoading = true;
            showRefreshAnimation();
        }

        @Override
        public final void onPageFinished(WebView view, String url) {

            pageLoading = false;
            if (refreshMenuItem != null)
                MenuItemCompat.collapseActionView(refreshMenuItem);
            // Pushes cookies set during the load to persistent storage.
            CookieSyncManager.getInstance().sync();
            // Clears the whole back history once the blank page finishes, so the back key cannot
            // return to the blank or the failed page.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final boolean shouldOverrideUrlLoading(final WebView view,
                                                      String url) {

            // Null or empty URLs are recorded and consumed by returning true, so the WebView loads
            // nothing.
            if ((url != null) && (!url.equals("")))
                return handleUrl(view, Uri.parse(url));
            else
                lastHandledUrl = url;

            return true;
        }

        @SuppressLint("NewApi")
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request) {
            // On newer platforms the request URI goes straight to handleUrl, with no empty-URL
            // check.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view,
                                                                String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Records the URI, then starts the given action. Any exception shows the errorId toast
         * unless errorId is 0, and the result tells whether an activity started. The callers in
         * handleUrl return true either way.
         */
        private boolean launchIntentWithFallback(String action, Uri uri, int errorId) {
            lastHandledUrl = uri.toString();
            boolean ret = false;
            try {
                Intent i = new Intent(action, uri);
                startActivity(i);
                ret = true;
            }
            catch (Exception e) {
                if (errorId != 0)
                    Toast.makeText(getApplicationContext(), errorId, Toast.LENGTH_SHORT).show();
            }
            return ret;
        }

        /**
         * Same pattern as launchIntentWithFallback, but IntentUtils builds the intent for the
         * scheme and failure always shows the same toast.
         */
        private boolean launchIntentForUri(Uri uri, String scheme) {
            lastHandledUrl = uri.toString();
            boolean ret = false;
            try {
                Intent i = IntentUtils.createIntent(uri, scheme);
                startActivity(i);
                ret = true;
            }
            catch (Exception e1) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
                        Toast.LENGTH_SHORT).show();
            }
            return ret;
        }

        /**
         * Returns true when the navigation was handled here and the WebView must not load it, and
         * false to let the WebView load it. Branch order matters: app links and the tel, mail,
         * map, store and vnd.youtube schemes are routed before the externalLinksOnly branch, while
         * sms and smsto reach their branch only when externalLinksOnly is off.
         */
        private boolean handleUrl (WebView view, Uri uri) {
            String scheme = uri.getScheme();

            String url = uri.toString();
            if (UriUtils.isAppLink(uri)) {

                // The app link is consumed even when no app opens it; only a toast reports the
                // failure.
                if (!IntentUtils.openAppLink(Facebook55189.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                            Toast.LENGTH_SHORT).show();
                }
                lastHandledUrl = uri.toString();
                return true;
            }
            else if ("tel".equals(scheme)) {

                // ACTION_DIAL opens the dialer with the number filled in, but does not place the
                // call.
                launchIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.prepareUri
                        (UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);

                return true;
            }
            else if (!externalLinksOnly && ("sms".equals(scheme) || "smsto".equals(scheme))) {

                launchIntentForUri(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            }
            else if ("mailto".equals(scheme)) {

                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri
                        (uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme)) {

                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri
                                (uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme)) {

                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri
                        (uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme)) {

                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri
                        (uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            else if (externalLinksOnly) { // redirect to external browser

                boolean ok = false;
                String externalUrl = null;
                Uri externalUri = null;

                // try to launch browser

                try {

                    // URIs that the WebView loads itself stay in it
                    if (UriUtils.canLoadInWebView(uri)) {
                        // With externalLinksOnly set, such URIs are left for the WebView to
                        // handle.
                        lastHandledUrl = url;
                        return false;
                    }

                    // process special scheme uris
                    externalUri = IntentFactory.toExternalUri(uri);
                    externalUrl = externalUri.toString();

                    try {
                        IntentUtils.openUrl(view.getContext(), externalUrl);
                    } catch (ActivityNotFoundException e1) {
                        Toast.makeText(getApplicationContext(),
                                R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastHandledUrl = externalUrl;
                    ok = true;
                } catch (Exception e) {
                }

                // show error message
                if (!ok) {
                    // Shows the most readable form available: the trimmed loadable URI, the
                    // converted URI if conversion succeeded, or else the raw URI.
                    if (UriUtils.canLoadInWebView(uri)) {
                        Toast.makeText
                                (getApplicationContext(),
                                getString
                                (R.string.failed_to_open_url,
                                        UriUtils.formatForDisplay
                                                (UriUtils.toDisplayString(uri))),
                                        Toast.LENGTH_SHORT).show();
                        lastHandledUrl = url;
                    } else if (externalUri != null) {
                        Toast.makeText
                                (getApplicationContext(),
                                        getString(R.string.failed_to_open_url,
                                                UriUtils.toDisplayString(externalUri)),
                                        Toast.LENGTH_SHORT).show();
                        lastHandledUrl = externalUrl;
                    } else {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url,
                                        UriUtils.toDisplayString(uri)),
                                Toast.LENGTH_SHORT).show();
                        lastHandledUrl = url;
                    }
                }

                return true;
            }
            else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }
            else if ("about:blank".equalsIgnoreCase(url)) {
                // Replays the last handled URL. If its scheme is one of the listed app schemes it
                // goes through handleUrl again, e.g. a last URL with scheme geo reopens the map
                // intent. Any other URL is loaded in the WebView.
                boolean appUri = false;
                Uri lastUri = Uri.parse(lastHandledUrl);
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) ||
                        "mailto".equals(lastScheme) || "geo".equals(lastScheme) ||
                        "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) ||
                        "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                        appUri = true;
                    }
                }

                if (appUri)
                    handleUrl(view, lastUri);
                else
                    view.loadUrl(lastHandledUrl);

                return true;
            }

            // Every remaining URL is recorded and left for the WebView to load.
            lastHandledUrl = url;
            return false;
        }
    }

    /**
     * The refresh item's expanded action view acts as the loading indicator until onPageFinished
     * collapses it.
     */
    protected final void showRefreshAnimation() {
        if (refreshMenuItem != null)
            MenuItemCompat.expandActionView(refreshMenuItem);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history, and leaves the activity only when there is nothing
        // to go back to.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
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
        inflater.inflate(R.menu.webview_options_menu, menu);
        // The menu may be created after a load has already started, so pageLoading reapplies the
        // animation.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (pageLoading)
            showRefreshAnimation();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.refresh) {
            if (webView != null) {
                // Loads currentUrl rather than reloading, since after a failure the WebView is
                // showing about:blank.
                if (currentUrl != null)
                    webView.loadUrl(currentUrl);
                else
                    webView.reload();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView through reflection and stops cookie syncing before marking the
        // activity as not resumed.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before the superclass finishes tearing down the activity.
        webView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Mirrors onPause: resumes the WebView and cookie syncing, then marks the activity as
        // resumed so error dialogs may show.
        invokeWebViewMethod("onResume");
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
        // Reloads the banner into the same layout that onCreate used.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout, AdConfig.AdPlacement.BANNER);
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it. A missing method or a
     * failing call is silently ignored, and nothing happens while webView is null.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            }
            catch (NoSuchMethodException e) {
            }
            catch (IllegalAccessException e) {
            }
            catch (InvocationTargetException e) {
            }
        }
    }
}
