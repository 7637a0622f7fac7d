/*
 * Shows one WebView screen and routes its links either into the WebView or out to other apps. The
 * page it starts with is a bundled asset page, a restored state or a default page. The activity
 * owns the WebView and shared state (current URL, loading and resumed flags, a pending geolocation
 * callback), which its inner view client and chrome client read and write. Page start records the
 * URL and expands the refresh item, page finish collapses it, and an error on the current URL
 * blanks the page and offers a retry dialog. Geolocation prompts from a page wait in fields until
 * the runtime permission result arrives in onRequestPermissionsResult.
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
import java.lang.reflect.Method;

/**
 * Activity whose lifecycle callbacks pass pause and resume on to the WebView and keep cookie
 * syncing running only while the screen is in the foreground.
 */
public class Html82173 extends AndromoActivity {
    WebView webView;
    MenuItem refreshItem;
    /**
     * Last URL that began loading, other than about:blank; refresh reloads it, and handleLoadError
     * uses it to tell a main-page failure from other request failures.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; the error dialog is shown only while this is true.
     */
    private boolean resumed;
    int pendingMenuState = -1;
    private int pendingLayoutState = -1;
    /**
     * When true, sms and smsto links skip the chooser, and every URI not caught earlier in
     * handleUrl goes through its external-open branch.
     */
    private boolean useNativeOpener = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu built in the middle of a load
     * can still expand the refresh item.
     */
    private boolean loading = false;
    /**
     * Controls both the WebView geolocation setting in onCreate and the prompt handler; while it
     * is false, every page request for location is refused at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives pinch zoom, zoom support, overview mode and wide viewport together in
     * onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Callback and origin are held while a permission request or rationale dialog is open;
     * onRequestPermissionsResult answers the callback and clears both.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    @Override
    protected final boolean isAdEnabled() {
        return helper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Html82173_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Html82173_activity_title);

        // CookieSyncManager.getInstance throws IllegalStateException unless createInstance ran
        // first, and onPause, onResume and onPageFinished all call getInstance.
        CookieSyncManager.createInstance(this);

        this.webView = (WebView) findViewById(R.id.webView1);
        // The chrome client handles geolocation prompts and database quota; the view client set
        // below handles page events, errors and link routing.
        this.webView.setWebChromeClient(new HtmlChromeClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new HtmlViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Database files go under the app's own data directory, so for package com.example the
        // path is /data/data/com.example/databases/.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);

        // From Lollipop on, mixed content runs in compatibility mode and this WebView accepts
        // third-party cookies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden either way.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);

        // The WebView does not save downloads itself. Each one goes to another app through
        // ACTION_VIEW with the reported MIME type, and if no app handles that type, the bare URL
        // is opened through IntentUtils.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimeType, final long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openUrl(Html82173.this.webView.getContext(), url);
                }
            }
        });

        String page = "";

        Intent intent = getIntent();
        if (intent != null) {
            page = intent.getStringExtra("com.dalvitix.dev28.hymnplayer.NAVIGATION_PAGE");
        }

        if (page != null && !page.equals("")) {
            String url = "file:///android_asset/Html82173" + page;
            this.webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            // State is restored only when no page extra is present; with an extra, a recreated
            // activity loads that page again and drops the saved history.
            this.webView.restoreState(savedInstanceState);
        } else {
            this.webView.loadUrl(getString(R.string.Html82173_webview_content));
        }

        // The content ad is loaded into its layout after the first page load has started;
        // refreshAds repeats the same call.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView's back/forward list into the bundle that onCreate later hands to
        // restoreState.
        webView.saveState(outState);
    }

    /**
     * Does nothing before the menu exists; onCreateOptionsMenu covers that case by checking
     * loading once the item is found.
     */
    protected final void showRefreshItem() {
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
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
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // The refresh item is cached so the page callbacks can expand and collapse it.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.loading) {
            showRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.refresh) {
            if (webView != null) {
                // Loads currentUrl rather than calling reload, because after an error the WebView
                // shows about:blank while currentUrl still holds the failed page.
                if (this.currentUrl != null) {
                    webView.loadUrl(this.currentUrl);
                } else {
                    webView.reload();
                }
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Called by reflection so that a platform without a public WebView.onPause simply skips
        // it; any failure is swallowed.
        callWebViewMethod("onPause");
        // Cookie syncing stops in the background and starts again in onResume.
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before the activity's own teardown runs.
        webView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    // Invokes a no-argument WebView method by name, ignoring any failure
    private void callWebViewMethod(final String methodName) {
        if (this.webView != null) {
            try {
                // getMethod finds only public methods, including inherited ones; an exception
                // thrown inside the invoked method arrives wrapped in InvocationTargetException
                // and is ignored.
                Method method = WebView.class.getMethod(methodName);
                method.invoke(this.webView);
            } catch (NoSuchMethodException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 is the code the chrome client uses. A result is used only while a
        // callback and origin are pending; every other result goes to the superclass.
        if (requestCode == 1 &&
                geoCallback != null && geoOrigin != null) {
            boolean granted = false;
            // Access is granted only if at least one result came back and every result is granted.
            // An empty array counts as denied, and results of GRANTED then DENIED give false.
            if (grantResults.length > 0) {
                granted = true;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }
            // The last argument false tells the WebView not to remember the decision. Clearing the
            // fields afterwards sends any later result with code 1 to the superclass.
            geoCallback.invoke(geoOrigin, granted, false);
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private final class HtmlViewClient extends WebViewClient {
        /**
         * Last URL the client let through or handed to another app; a navigation to about:blank
         * uses it to resume or relaunch that URL.
         */
        String lastLoadedUrl = "";

        /**
         * Only a failure of the current main URL is acted on; failures of other URLs are ignored.
         * The page is swapped for about:blank, and the dialog needs a resumed, unfinished activity
         * to attach its window to.
         */
        private void handleLoadError(WebView view, String failingUrl) {
            if (Html82173.this.currentUrl != null && Html82173.this.currentUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");

                if (Html82173.this.resumed && !Html82173.this.isFinishing()) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(Html82173.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton(
                            "Retry",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(
                                        final DialogInterface dialog,
                                        final int which) {

                                    // currentUrl still holds the failed URL here, because
                                    // onPageStarted does not record about:blank.
                                    if (Html82173.this.currentUrl != null) {
                                        view.loadUrl(Html82173.this.currentUrl);
                                    }
                                }
                            });
                    builder.setNegativeButton(
                            "Cancel",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(
                                        final DialogInterface dialog,
                                        final int which) {

                                    dialog.dismiss();
                                }
                            });

                    builder.create().show();
                }
            }
        }

        @Override
        public final void onPageStarted(
                final WebView view,
                final String url,
                final Bitmap favicon) {

            // Skipping about:blank keeps the failed page in currentUrl for retry and refresh after
            // an error.
            if (!url.equals("about:blank")) {
                Html82173.this.currentUrl = url;
            }
            Html82173.this.loading = true;
            Html82173.this.showRefreshItem();
        }

        @Override
        public final void onPageFinished(final WebView view, final String url) {
            // The loading flag and the refresh item are reset on every finished page, including
            // about:blank.
            Html82173.this.loading = false;
            if (Html82173.this.refreshItem != null) {
                MenuItemCompat.collapseActionView(Html82173.this.refreshItem);
            }

            // Flushes cookies to storage after each finished page.
            CookieSyncManager.getInstance().sync();

            // Once the blank placeholder has loaded, its history is dropped, so Back in onKeyDown
            // finds no history and leaves the activity.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public final void onLoadResource(final WebView view, final String url) {
        }

        @Override
        public final void onReceivedError(
                final WebView view,
                final int errorCode,
                final String description,
                final String failingUrl) {

            // Older callback; it reports only main-page failures, and handleLoadError still checks
            // the URL.
            handleLoadError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final void onReceivedError(
                final WebView view,
                final WebResourceRequest request,
                final WebResourceError error) {

            // The newer callback reports failures of every resource request, so comparing this URL
            // with currentUrl inside handleLoadError is what limits the reaction to the main page.
            String failingUrl = request.getUrl().toString();

            handleLoadError(view, failingUrl);
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(
                final WebView view,
                final String url) {

            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(
                final WebView webView,
                final String newUrl) {

            // A null or empty URL is consumed by returning true, so the WebView never tries to
            // load it.
            if ((newUrl != null) && !newUrl.equals("")) {
                return handleUrl(webView, Uri.parse(newUrl));
            }
            lastLoadedUrl = newUrl;
            return true; // If URL is empty, don't even try to handle it
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(
                final WebView webView,
                final WebResourceRequest request) {

            // Newer overload; both overloads share the same scheme routing.
            return handleUrl(webView, request.getUrl());
        }

        /**
         * Records the URI in lastLoadedUrl before launching, so a later about:blank navigation can
         * dispatch it again. On any exception it shows the toast unless the message id is 0, and
         * returns false. Callers ignore that result and return true anyway, so these schemes are
         * never loaded in the WebView.
         */
        private boolean launchIntentWithFallback(final String action, final Uri uri, final int fallbackMessage) {
            lastLoadedUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
            } catch (Exception ex) {
                if (fallbackMessage != 0) {
                    Toast.makeText(
                            getApplicationContext(),
                            fallbackMessage,
                            Toast.LENGTH_SHORT).show();
                }
                return false;
            }
            return true;
        }

        /**
         * Builds the intent through IntentUtils.createIntent with the scheme name as the type; any
         * failure shows the generic no-app toast and returns false.
         */
        private boolean launchChooser(final Uri uri, final String type) {
            lastLoadedUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createIntent(uri, type);
                startActivity(intent);
            } catch (Exception ex) {
                Toast.makeText(
                        getApplicationContext(),
                        R.string.no_app_found_to_open_url,
                        Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }

        /**
         * Returns true when the URI is handled outside the WebView, false when the WebView should
         * load it. The order of checks is app links, then fixed schemes, then the native-opener
         * branch, then the webkit asset URL, then about:blank, then the default.
         */
        private boolean handleUrl(final WebView webView, final Uri uri) {
            String schemeName = uri.getScheme();
            String newUrl = uri.toString();

            if (UriUtils.isAppLink(uri)) {
                // An app link counts as handled even when opening it fails; the user only gets a
                // toast naming the URI.
                if (!IntentUtils.openAppLink(Html82173.this, uri)) {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                            Toast.LENGTH_SHORT).show();
                }
                lastLoadedUrl = uri.toString();
                return true;
            }
            if ("tel".equals(schemeName)) {
                // The tel URI is first turned into a dial URI; ACTION_DIAL opens the dialer
                // without placing the call.
                Uri telUri = IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432);
                launchIntentWithFallback(Intent.ACTION_DIAL, telUri, R.string.dialer_not_available);
                return true;
            } else if (!Html82173.this.useNativeOpener && ("sms".equals(schemeName) || "smsto".equals(schemeName))) {
                launchChooser(IntentFactory.prepareUri(uri, 5432), schemeName);
                return true;
            } else if ("mailto".equals(schemeName)) {
                Uri mailUri = IntentFactory.prepareUri(uri, 5418);
                launchIntentWithFallback(Intent.ACTION_VIEW, mailUri, R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(schemeName)) {
                Uri geoUri = IntentFactory.prepareUri(uri, 5418);
                launchIntentWithFallback(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(schemeName)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(schemeName)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (Html82173.this.useNativeOpener) {
                String externalUrl = null;
                Uri externalUri = null;
                boolean converted = false;

                try {
                    if (UriUtils.canLoadInWebView(uri)) {
                        lastLoadedUrl = newUrl;
                        return false;
                    }
                    externalUri = IntentFactory.toExternalUri(uri);
                    externalUrl = externalUri.toString();
                    // converted is set only when both the conversion and toString succeed; an
                    // exception leaves it false and sends control to the messages below.
                    converted = true;
                } catch (Exception e) {
                    // Falls through to the error message below
                }
                // A missing app shows a toast but still counts as handled; any other exception
                // falls through to the messages below.
                if (converted) {
                    try {
                        try {
                            IntentUtils.openUrl(webView.getContext(), externalUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(
                                    getApplicationContext(),
                                    R.string.no_app_found_to_open_url,
                                    Toast.LENGTH_SHORT).show();
                        }
                        lastLoadedUrl = externalUrl;
                        return true;
                    } catch (Exception e) {
                        // Falls through to the error message below
                    }
                }
                // The message names the original URI if the WebView could load it, otherwise the
                // converted URI when conversion got that far, otherwise the original URI;
                // lastLoadedUrl follows the same choice.
                if (UriUtils.canLoadInWebView(uri)) {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))),
                            Toast.LENGTH_SHORT).show();
                    lastLoadedUrl = newUrl;
                } else if (externalUri != null) {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)),
                            Toast.LENGTH_SHORT).show();
                    lastLoadedUrl = externalUrl;
                } else {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                            Toast.LENGTH_SHORT).show();
                    lastLoadedUrl = newUrl;
                }
                return true;
            }

            // This exact asset URL loads in the WebView and leaves lastLoadedUrl unchanged.
            if ("file:///android_asset/webkit/".equals(newUrl)) {
                return false;
            }

            // A navigation to about:blank is never shown. If the last URL had an external scheme,
            // it is routed through handleUrl again, which relaunches the external app; otherwise
            // the WebView loads the last URL once more. Either way true is returned.
            if ("about:blank".equalsIgnoreCase(newUrl)) {
                // about:blank redirects to the last loaded URL
                boolean isExternalUrl = false;
                Uri lastLoadedUri = Uri.parse(lastLoadedUrl);

                if (lastLoadedUri != null) {
                    String lastUriScheme = lastLoadedUri.getScheme();
                    // The list covers the custom scheme and every scheme handled above through
                    // intents.
                    if ("andromo".equals(lastUriScheme) ||
                            "tel".equals(lastUriScheme) || "mailto".equals(lastUriScheme) ||
                            "geo".equals(lastUriScheme) || "market".equals(lastUriScheme) ||
                            "vnd.youtube".equals(lastUriScheme) ||
                            "sms".equals(lastUriScheme) || "smsto".equals(lastUriScheme)) {
                        isExternalUrl = true;
                    }
                }
                if (isExternalUrl) {
                    handleUrl(webView, lastLoadedUri);
                } else {
                    webView.loadUrl(lastLoadedUrl);
                }
                return true;
            }

            // Any other URI is recorded and left to the WebView.
            lastLoadedUrl = newUrl;
            return false;
        }
    }

    /**
     * Handles the page's storage quota and geolocation prompts for the WebView.
     */
    private final class HtmlChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(
                final String url,
                final String databaseIdentifier,
                final long currentQuota,
                final long estimatedSize,
                final long totalUsedQuota,
                final WebStorage.QuotaUpdater quotaUpdater) {

            // Grants twice the page's estimated need, so an estimate of 5,000,000 bytes gets a
            // 10,000,000-byte quota.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(
                final String origin,
                final GeolocationPermissions.Callback callback) {

            if (!geolocationEnabled) {
                // Refused without being retained, so the page may prompt again later.
                callback.invoke(origin, false, false);
                return;
            }

            // Location is allowed at once only when both fine and coarse location are already
            // granted to the app.
            if (ContextCompat.checkSelfPermission(Html82173.this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(Html82173.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }
            // Stored before any request, so the permission result or the dialog buttons can answer
            // the prompt later.
            geoCallback = callback;
            geoOrigin = origin;

            // If neither permission needs a rationale, the system request is made at once;
            // otherwise a dialog explains first. OK then requests the permissions, while Cancel or
            // dismissing the dialog refuses the page.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(Html82173.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(Html82173.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                ActivityCompat.requestPermissions(Html82173.this, locationPermissions, 1);

            } else {
                String textPrompt = getString(R.string.location_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                geoCallback.invoke(geoOrigin, false, false);
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Html82173.this, locationPermissions, 1);
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        geoCallback.invoke(geoOrigin, false, false);
                    }
                };
                AlertDialog.Builder dialog = new AlertDialog.Builder(Html82173.this);
                dialog.setMessage(textPrompt).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
                dialog.create().show();
            }
        }
    }

    @Override
    protected final String getActivityTypeName() {
        return "HTML Archive";
    }

    /**
     * Both permissions are requested together with code 1, and onRequestPermissionsResult allows
     * location only if every entry in the result is granted.
     */
    private static String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * A single AdHelper is shared by all instances and asked about ads in isAdEnabled.
     */
    private static final AdHelper helper = new AdHelper();
}
