/*
 * Hosts a WebView screen that shows HTML pages from the app's bundled assets, from saved state or
 * from a start URL held in a string resource, and sends link taps to dialer, mail, map, market,
 * video or other apps by URI scheme. onCreate configures the WebView and attaches the inner
 * HtmlWebViewClient and HtmlChromeClient, which share activity fields such as currentUrl,
 * pageLoading, resumed and the pending geolocation callback. Page start and finish events expand
 * and collapse the refresh menu item, and a failed load of the current page shows a retry dialog.
 * Geolocation prompts go through a runtime permission request whose result comes back in
 * onRequestPermissionsResult under request code 1.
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
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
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
import java.lang.reflect.Method;

@SuppressWarnings("all")
public class Html82175 extends AndromoActivity {
    /**
     * Assigned in onCreate; onSaveInstanceState, onKeyDown and onDestroy dereference it without a
     * check, so they rely on onCreate having run.
     */
    WebView webView;
    /**
     * Set by onCreateOptionsMenu and null until the menu exists, which is why updateRefreshIcon
     * and onPageFinished check it before expanding or collapsing the action view.
     */
    MenuItem refreshItem;
    /**
     * URL of the last page load that started, never about:blank; used to tell a main-page failure
     * from a subresource failure and as the target for Retry and the refresh item.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; handleLoadError builds its dialog only while this is
     * true.
     */
    private boolean resumed;

    @Override
    protected
    final boolean isAdEnabled() {
        return adHelper.isEnabled(this, "none");
    }

    @Override
    public
    final String[] getActivityClasses() {
        // The list comes straight from a string-array resource, so changing it means editing
        // resources rather than code.
        return
                getResources().getStringArray(
                        com.dalvitix.dev28.hymnplayer.R.array.activity_000_classes
                );
    }

    @Override
    protected
    final String getActivityTitle() {
        return getString(com.dalvitix.dev28.hymnplayer.R.string.Html82175_activity_title);
    }

    @Override
    protected
    final String getActivityTypeName() {
        return "HTML Archive";
    }

    @Override
    protected
    final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @Override
    @SuppressWarnings("all")
    public
    void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityTitle(com.dalvitix.dev28.hymnplayer.R.string.Html82175_activity_title);

        // Sync cookies
        CookieSyncManager.createInstance(this);

        // Set up webView
        webView = (WebView) findViewById(R.id.webView1);

        // Attached before any page load below so quota and geolocation events from the first page
        // already reach it.
        webView.setWebChromeClient(new HtmlChromeClient());

        // When the flag is false the setting keeps its default, and HtmlChromeClient also refuses
        // each geolocation prompt.
        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);

        // This client routes link navigation through handleUrl instead of the system browser and
        // sends load errors to the retry dialog.
        webView.setWebViewClient(new HtmlWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        // Database storage goes to the app's private directory built from the package name, e.g.
        // /data/data/<package>/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

        // HTML5 compatibility
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and the third-party cookie setting exist from API 21; on older
        // versions both calls are skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Plugin state is set only on API levels above ECLAIR_MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Zoom follows zoomEnabled while the on-screen zoom buttons stay hidden, so zooming is by
        // gesture.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);

        // Fit wide pages to the screen when zooming is enabled.
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // The WebView does not save downloads itself; each one is handed to another app as an
        // ACTION_VIEW intent typed with the server's MIME type.
        webView.setDownloadListener(
                new DownloadListener() {
                    @Override
                    public
                    void onDownloadStart(String url,
                                         String userAgent,
                                         String contentDisposition,
                                         String mimetype,
                                         long contentLength
                    ) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        browserIntent.setDataAndType(Uri.parse(url), mimetype);
                        try {
                            startActivity(browserIntent);
                        } catch (ActivityNotFoundException ex) {
                            // If no app accepts that MIME type, the bare URL is opened through
                            // IntentUtils instead.
                            IntentUtils.openUrl(webView.getContext(), url);
                        }
                    }
                }
        );

        // Start page order: a navigation page extra wins, then saved WebView state, then the
        // default content string resource.
        String page = "";
        Intent intent = this.getIntent();

        if (intent != null) {
            page = intent.getStringExtra("com.dalvitix.dev28.hymnplayer.NAVIGATION_PAGE");
        }
        if ((page != null) && (!page.equals("")))
        {
            String content = "file:///android_asset/Html82175" + page;
            webView.loadUrl(content);
        } else if (savedInstanceState != null) {
            // Restoring brings back the history saved in onSaveInstanceState instead of reloading
            // the start page.
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html82175_webview_content));
        }

        // Set up the ad layout
        AdLoader.loadAd(this,
                (LinearLayout) findViewById(com.dalvitix.dev28.hymnplayer.R.id.contentAdLayout),
                AdConfig.AdPlacement.CONTENT
        );
    }

    private static AndromoActivity.AdHelper adHelper = new AndromoActivity.AdHelper();

    @Override
    public
    void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the WebView's history into the bundle that onCreate later passes to restoreState.
        webView.saveState(outState);
    }

    private int lastCode = -1;

    private boolean useExternalHandler = false;

    private boolean pageLoading = false;

    /**
     * Read in onCreate and in HtmlChromeClient's geolocation prompt; while false, pages get no
     * location and the user is never asked.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;

    /**
     * A geolocation request waiting for the runtime permission result; set in
     * onGeolocationPermissionsShowPrompt and cleared once onRequestPermissionsResult answers it.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * Both location permissions are requested together under request code 1, the code
     * onRequestPermissionsResult checks for.
     */
    private static String LOCATION_PERMISSIONS[] = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Scheme names compared with Uri.getScheme() in handleUrl; the same set decides whether an
     * about:blank fallback replays the last URL.
     */
    private static final String ANDROMO = "andromo";
    private static final String TEL = "tel";
    private static final String SMS = "sms";
    private static final String SMSTO = "smsto";
    private static final String MAILTO = "mailto";
    private static final String GEO = "geo";
    private static final String MARKET = "market";
    private static final String VND_YT = "vnd.youtube";

    @Override
    public
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes, or a result arriving when no geolocation prompt is pending, go to
        // the superclass unchanged.
        if ((requestCode != 1) || (pendingGeoCallback == null) || (pendingGeoOrigin == null)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Location counts as granted only if at least one result came back and every entry is
        // PERMISSION_GRANTED; an empty array counts as denied, and [GRANTED, DENIED] gives false.
        boolean allGranted = false;
        if (grantResults.length > 0) {
            allGranted = true;
            for (int r : grantResults) {
                if (r != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
        }

        // The final false asks WebView not to remember the answer, so the page is asked again on
        // its next request.
        pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
        // Clearing the pair keeps a later request-code-1 result from answering the same callback
        // twice.
        pendingGeoCallback = null;
        pendingGeoOrigin = null;
    }

    private final
    class HtmlWebViewClient extends WebViewClient {
        /**
         * Last URL this client handled or handed off; replayed when the WebView reaches
         * about:blank.
         */
        String lastUrl = "";

        private
        void handleLoadError(final WebView view, String url) {
            // Only raise the retry dialog if the request failed for the current page,
            // not for other resources loaded by it.
            if ((currentUrl != null) && (currentUrl.equals(url))) {
                // Replacing the failed page with about:blank hides the WebView's own error page;
                // onPageStarted ignores about:blank, so currentUrl still names the failed page for
                // Retry.
                view.loadUrl("about:blank");

                // While paused or finishing no dialog is built, and the blank page is all the user
                // sees.
                if ((resumed) && (!isFinishing())) {
                    AlertDialog.Builder b = new AlertDialog.Builder(Html82175.this);
                    b.setTitle("No Internet connection");
                    b.setMessage("Please check your connection and try again.");
                    b.setPositiveButton(
                            "Retry",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public
                                void onClick(DialogInterface dialogInterface, int i) {
                                    if (currentUrl != null) {
                                        // Retry reloads currentUrl, which still names the page
                                        // that failed.
                                        view.loadUrl(currentUrl);
                                    }
                                }
                            }
                    );
                    b.setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public
                                void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            }
                    );
                    b.create().show();
                }
            }
        }

        @Override
        @SuppressWarnings("all")
        public
        void onPageStarted(final WebView view, String url, Bitmap favicon) {
            // Skipping about:blank keeps the fallback page from replacing the URL that Retry and
            // refresh reload.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }

            // Marks loading and expands the refresh action view; onPageFinished reverses both.
            pageLoading = true;
            updateRefreshIcon();
        }

        @Override
        public
        void onLoadResource(WebView view, String url) {
        }

        @Override
        public
        void onPageFinished(WebView view, String url) {
            pageLoading = false;

            if (refreshItem != null)
                MenuItemCompat.collapseActionView(refreshItem);

            // Flushes cookies to persistent storage after each completed page.
            CookieSyncManager.getInstance().sync();

            // Clearing history once about:blank finishes empties the back stack, so onKeyDown's
            // canGoBack is false and Back leaves the activity instead of returning to the failed
            // page.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public
        void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The older error callback passes the failing URL directly; both overloads end in
            // handleLoadError.
            this.handleLoadError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public
        void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
            // This overload can also report subresource failures, which handleLoadError filters
            // out by comparing with currentUrl.
            this.handleLoadError(view, req.getUrl().toString());
        }

        @Override
        public
        WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public
        boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is swallowed: returning true cancels the load and nothing else
            // runs.
            if ((url == null) || (url.equals("")))
            {
                lastUrl = url;
                return true;
            }

            return handleUrl(view, Uri.parse(url));
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public
        boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both overloads end in handleUrl, so scheme routing stays in one place.
            return handleUrl(view, request.getUrl());
        }

        /**
         * Returns true when an activity accepted the intent; a zero failMsg suppresses the toast.
         * Callers in handleUrl return true whatever this returns, so the WebView never loads these
         * URIs itself.
         */
        private
        boolean startExternalActivity(String action, Uri uri, int failMsg) {
            // Recorded before launching so an about:blank fallback can replay this URI.
            lastUrl = uri.toString();

            try {
                Intent i = new Intent(action, uri);
                startActivity(i);
                return true;
            } catch (Exception e) {
                // Any exception, ActivityNotFoundException included, is caught and shown as the
                // given toast.
                if (failMsg != 0)
                    Toast.makeText(getApplicationContext(), failMsg, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        private
        boolean startViewIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();

            try {
                // Building the intent for the sms schemes is left to IntentUtils, with the scheme
                // passed along.
                Intent i = IntentUtils.createIntent(uri, scheme);
                startActivity(i);
                return true;
            } catch (Exception e) {
                Toast.makeText(
                        getApplicationContext(),
                        R.string.no_app_found_to_open_url,
                        Toast.LENGTH_SHORT
                ).show();
            }

            return false;
        }

        /**
         * Returns false to let the WebView load the URI, true when it was handled or refused here.
         * Checks run in order: app links, tel, sms and smsto unless external handling is on,
         * mailto, geo, market, vnd.youtube, external-handler mode, the asset webkit URL, the
         * about:blank replay and finally plain WebView loading.
         */
        private
        boolean handleUrl(final WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // application-registered URI scheme
            if (UriUtils.isAppLink(uri))
            {
                // A failed app-link launch still returns true, so the WebView never tries to load
                // the custom scheme.
                if (!IntentUtils.openAppLink(Html82175.this, uri))
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                            Toast.LENGTH_SHORT
                    ).show();

                lastUrl = uri.toString();
                return true;
            }

            // tel URI scheme
            if (TEL.equals(scheme)) {
                // The tel URI is turned into a dial URI and opened with ACTION_DIAL, which shows
                // the dialer without placing the call.
                startExternalActivity(
                        Intent.ACTION_DIAL,
                        IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432),
                        R.string.dialer_not_available
                );
                return true;
            }

            // sms and smsto URI schemes
            if (!useExternalHandler) {
                if (SMS.equals(scheme) || SMSTO.equals(scheme)) {
                    startViewIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                    return true;
                }
            }

            // mailto URI scheme
            if (MAILTO.equals(scheme)) {
                startExternalActivity(
                        Intent.ACTION_VIEW,
                        IntentFactory.prepareUri(uri, 5418),
                        R.string.no_email_clients_configured
                );
                return true;
            }

            // geo URI scheme
            if (GEO.equals(scheme)) {
                startExternalActivity(
                        Intent.ACTION_VIEW,
                        IntentFactory.prepareUri(uri, 5418),
                        R.string.no_app_found_to_open_map_location
                );
                return true;
            }

            // marketplace URI scheme
            if (MARKET.equals(scheme)) {
                startExternalActivity(
                        Intent.ACTION_VIEW,
                        IntentFactory.prepareUri(uri, 5432),
                        R.string.no_app_found_to_open_market_link
                );
                return true;
            }

            // YouTube URI scheme
            if (VND_YT.equals(scheme)) {
                startExternalActivity(
                        Intent.ACTION_VIEW,
                        IntentFactory.prepareUri(uri, 5383),
                        R.string.no_app_found_to_open_url
                );
                return true;
            }

            // Check whether this Activity was configured to launch all links in an external handler
            if (useExternalHandler) {
                String externalUrl = null;
                Uri externalUri = null;
                try {
                    // If the WebView can load this URI, then let webView
                    // handle it rather than passing to an external handler.
                    if (UriUtils.canLoadInWebView(uri)) {
                        lastUrl = url;
                        return false;
                    }

                    externalUri = IntentFactory.toExternalUri(uri);
                    externalUrl = externalUri.toString();

                    // A missing handler gives a toast here, while lastUrl still records the
                    // converted URL.
                    try {
                        IntentUtils.openUrl(view.getContext(), externalUrl);
                    } catch (android.content.ActivityNotFoundException anfe) {
                        Toast.makeText(
                                getApplicationContext(),
                                R.string.no_app_found_to_open_url,
                                Toast.LENGTH_SHORT
                        ).show();
                    }

                    lastUrl = externalUrl;
                    return true;
                } catch (Exception e) {
                }

                // Reached only when an exception left the try block: the toast and lastUrl use the
                // original URI if the WebView could load it, else the converted URI if conversion
                // got that far, else the original.
                if (UriUtils.canLoadInWebView(uri)) {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))),
                            Toast.LENGTH_SHORT
                    ).show();

                    lastUrl = url;
                } else {
                    if (externalUri != null) {
                        Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)),
                                Toast.LENGTH_SHORT
                        ).show();

                        lastUrl = externalUrl;
                    } else {
                        Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                                Toast.LENGTH_SHORT
                        ).show();

                        lastUrl = url;
                    }
                }

                // Returning true keeps the WebView from loading a URI that failed to open outside.
                return true;
            }

            // Leave this URL to the WebView.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else

                // When the WebView falls back to "about:blank", handle the last URL again
                // if it used one of the externally handled schemes, otherwise load it.
                if ("about:blank".equalsIgnoreCase(url)) {
                    Uri lastUri = Uri.parse(lastUrl);
                    boolean callIt = false;
                    if (lastUri != null)
                    {
                        String lastScheme = lastUri.getScheme();

                        String allowed[] = {
                            ANDROMO,
                            TEL,
                            MAILTO,
                            GEO,
                            MARKET,
                            VND_YT,
                            SMS,
                            SMSTO
                        };

                        // A null lastScheme matches no entry, so a scheme-less lastUrl is loaded
                        // in the WebView rather than rerouted.
                        for (String schemeMatch : allowed)
                        {
                            if (schemeMatch.equals(lastScheme))
                            {
                                callIt = true;
                                break;
                            }
                        }
                    }

                    // Replaying through handleUrl reopens the outside app; otherwise the WebView
                    // goes back to the page it was leaving. Either way, returning true cancels the
                    // about:blank navigation.
                    if (callIt)
                        handleUrl(view, lastUri);
                    else
                        view.loadUrl(lastUrl);

                    return true;
                }

            // Ordinary URLs are recorded and left to the WebView.
            lastUrl = url;
            return false;
        }
    }

    private final
    class HtmlChromeClient extends WebChromeClient {
        /**
         * The new quota is based on the page's estimate rather than on the current quota, e.g. an
         * estimate of 5 MB asks for 10 MB however much is already used.
         */
        @Override
        public
        void onExceededDatabaseQuota(
                String url,
                String databaseIdentifier,
                long currentQuota,
                long estimatedSize,
                long totalUsedQuota,
                WebStorage.QuotaUpdater quotaUpdater
        ) {
            // Multiplies the estimated size by 2
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public
        void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocation off, each origin is refused at once and the answer is not
            // remembered.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // When both permissions are already held, location is granted at once with no dialog.
            if ((ContextCompat.checkSelfPermission(Html82175.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(Html82175.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            ) {
                callback.invoke(origin, true, false);
                return;
            }

            // Stored before any request so onRequestPermissionsResult or the dialog handlers can
            // answer later; a newer prompt overwrites an unanswered older one.
            pendingGeoCallback = callback;
            pendingGeoOrigin = origin;

            // When no rationale is needed the system dialog is requested straight away; otherwise
            // the explanation dialog below comes first.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(Html82175.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                (!ActivityCompat.shouldShowRequestPermissionRationale(Html82175.this, Manifest.permission.ACCESS_COARSE_LOCATION))
            ) {
                ActivityCompat.requestPermissions(Html82175.this, LOCATION_PERMISSIONS, 1);
                return;
            }

            String message = getString(R.string.location_permission_request);
            DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                @Override
                public
                void onCancel(DialogInterface dialog) {
                    // Dismissing the explanation dialog counts as a denial.
                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                }
            };

            DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
                @Override
                public
                void onClick(DialogInterface dialog, int which) {
                    // OK goes on to the system request, whose result arrives in
                    // onRequestPermissionsResult; Cancel denies the page at once.
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Html82175.this, LOCATION_PERMISSIONS, 1);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            break;
                    }
                }
            };

            new AlertDialog.Builder(Html82175.this).setMessage(message).setPositiveButton(android.R.string.ok, handler).setNegativeButton(android.R.string.cancel, handler).setOnCancelListener(cancel).create().show();
        }
    }

    int pendingRequestCode = -1;

    protected
    final void updateRefreshIcon() {
        // An expanded refresh action view shows that a page is loading; onPageFinished collapses
        // it.
        if (refreshItem != null)
            MenuItemCompat.expandActionView(refreshItem);
    }

    @Override
    public
    boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history first and reaches the activity only when there is
        // nothing to go back to.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected
    void onStart() {
        super.onStart();
    }

    @Override
    protected
    void onStop() {
        super.onStop();
    }

    @Override
    public
    boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // The menu may be created after a load has started, so the loading indicator is applied
        // again here.
        refreshItem = menu.findItem(R.id.refresh);

        if (pageLoading)
            updateRefreshIcon();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public
    boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != R.id.refresh)
            return super.onOptionsItemSelected(menuItem);

        if (webView != null) {
            // Loading currentUrl rather than calling reload() recovers from an error, because the
            // WebView shows about:blank by then.
            if (currentUrl != null)
                webView.loadUrl(currentUrl);
            else
                webView.reload();
        }

        return true;
    }

    @Override
    protected
    void onPause() {
        super.onPause();

        // Looked up by reflection; if WebView lacks the method, the call is skipped.
        invokeWebViewMethod("onPause");

        // Cookie sync stops while paused and restarts in onResume.
        CookieSyncManager.getInstance().stopSync();

        // Clearing this stops handleLoadError from building dialogs while the activity is in the
        // background.
        resumed = false;
    }

    @Override
    protected
    void onDestroy() {
        // The WebView is destroyed before the superclass teardown runs.
        webView.destroy();
        super.onDestroy();
    }

    @Override
    protected
    void onResume() {
        super.onResume();

        invokeWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();

        resumed = true;
    }

    @Override
    public
    void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public final
    void refreshAds() {
        super.refreshAds();

        // Reloads the content ad into the same layout that onCreate filled.
        AdLoader.loadAd(this,
                (LinearLayout) findViewById(com.dalvitix.dev28.hymnplayer.R.id.contentAdLayout),
                AdConfig.AdPlacement.CONTENT
        );
    }

    /**
     * Calls a public no-argument WebView method by name; nothing happens if webView is null or the
     * method is missing or inaccessible, and exceptions thrown by the method itself are swallowed
     * too.
     */
    private
    void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException nsme) {
            } catch (IllegalAccessException iae) {
            } catch (InvocationTargetException ite) {
            }
        }
    }
}
