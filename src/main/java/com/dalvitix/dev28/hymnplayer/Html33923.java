/*
 * Hosts one WebView that shows a bundled asset page named by the launching intent, a saved WebView
 * state, or a default start URL from resources, and loads a content ad below it. A nested web
 * client records the URL being loaded in currentUrl and the last navigation target in
 * lastNavigatedUrl. It turns main-page load failures into a blank page plus a retry dialog, and
 * sends phone, SMS, mail, map, store and video links to other apps through intents. A nested
 * chrome client answers page location requests, asking for the runtime permission first when
 * needed; onRequestPermissionsResult then completes the stored callback. Lifecycle methods pause
 * and resume the WebView and cookie syncing, and set the resumed flag that gates the error dialog.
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
import android.support.v7.app.AlertDialog;
import android.support.v4.content.ContextCompat;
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

public class Html33923 extends AndromoActivity {
    WebView webView;
    MenuItem refreshMenuItem;
    /**
     * Last non-blank URL whose load started. onPageStarted skips about:blank, so after an error
     * redirect this still names the failed page, which the retry dialog and the refresh item
     * reload.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; handleErrorUrl shows its dialog only while this holds.
     */
    private boolean resumed;
    int navigationIndex = -1;
    private int pendingRequestCode = -1;

    // customizable options:
    private boolean openLinksExternally = false;

    /**
     * Set in onPageStarted and cleared in onPageFinished, so a menu created during a load can
     * still show the loading indicator.
     */
    private boolean pageLoading = false;
    /**
     * Fixed at false here, so onCreate leaves WebView geolocation off and the chrome client denies
     * every location prompt; the permission flow below runs only if this is true.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;

    /**
     * Pending location answer held while the rationale dialog or permission request is open;
     * onRequestPermissionsResult invokes it and clears it together with geolocationOrigin.
     */
    private GeolocationPermissions.Callback geolocationCallback = null;
    private String geolocationOrigin = null;
    /**
     * Both permissions are requested together with request code 1, the code
     * onRequestPermissionsResult checks for.
     */
    private static String[] LOCATION_PERMISSIONS = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    // ad helper
    private static AdHelper sHelper = new AdHelper();

    @Override
    protected final boolean isAdEnabled() {
        // Whether ads show is decided by the helper shared by all instances of this screen.
        return sHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        //noinspection ConstantConditions
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Html33923_activity_title);
    }

    //Outlet:	webView1;  Type:	WebView
    @Override
    protected final void setContentLayout() {
        // The layout must contain webView1 and contentAdLayout, which onCreate looks up by id.
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Html33923_activity_title);

        // create cookie sync manager instance
        CookieSyncManager.createInstance(this);

        // The cookie sync manager created just above must exist before onPause and onResume call
        // getInstance on it.
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ArchiveChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new ArchiveWebViewClient());
        // Scripts, script-opened windows, web databases and DOM storage are all enabled so pages
        // with local storage work inside the view.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name; for package a.b it becomes
        // /data/data/a.b/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content compatibility lets an https page load some http resources, and third-party
        // cookies are accepted; both settings exist only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Plugin state is set only on API levels above 7, where the setting exists.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // With zoomEnabled true, pinch zoom works without on-screen buttons and pages open zoomed
        // out to fit a wide viewport; false turns zoom, overview mode and wide viewport off
        // together.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are not saved by the WebView; each one is handed to another app as a view
        // intent carrying the URL and MIME type.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // download link clicked. trying to open the download link from device browser.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                // If no app handles that MIME type, the URL alone is opened through the helper
                // instead.
                try {
                    Html33923.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        // Starts empty so a missing intent falls through to saved state or the default page;
        // getStringExtra can also yield null, which the check below treats like empty.
        String url = "";
        Intent intent = getIntent();
        if (intent != null) {
            url = intent.getStringExtra("com.dalvitix.dev28.hymnplayer.NAVIGATION_PAGE");
        }

        if (url != null && !url.equals("")) {
            url = "file:///android_asset/Html33923" + url;
            webView.loadUrl(url);

        } else if (savedInstanceState != null) {
            // Saved state is restored only when no page was named, so an explicit page always wins
            // over the previous history.
            webView.restoreState(savedInstanceState);

        } else {
            // Without a named page or saved state, the start URL comes from a string resource.
            webView.loadUrl(getString(R.string.Html33923_webview_content));
        }

        // load ad
        final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView back/forward list so onCreate can restore it after the activity is
        // recreated.
        webView.saveState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a stored callback and origin is handled here; any other result
        // goes to the base activity.
        if (requestCode == 1 && geolocationCallback != null && geolocationOrigin != null) {
            boolean granted = true;
            // Every entry must be granted; an empty result array counts as a denial.
            if (grantResults.length > 0) {
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            } else {
                granted = false;
            }
            // The last argument false means the answer is not remembered, so the page is asked
            // again on its next request.
            geolocationCallback.invoke(geolocationOrigin, granted, false);
            geolocationCallback = null;
            geolocationOrigin = null;

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Expands the refresh item's action view as a loading indicator; before the menu exists this
     * does nothing, and onCreateOptionsMenu calls it again if a load is still running.
     */
    protected final void showLoadingIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history first and leaves the screen only when there is
        // nothing to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private final class ArchiveChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each time a page exceeds its database quota, the new quota is twice the estimated
            // size; an estimate of 5 MB sets it to 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // If both location permissions are already granted the origin is allowed at once;
            // otherwise the callback is stored and the user is asked, with a rationale dialog
            // first when the system asks for one.
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Html33923.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(Html33923.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                    callback.invoke(origin, true, false);

                } else {
                    // Stored so the answer can be given later, from the dialog or from
                    // onRequestPermissionsResult.
                    geolocationCallback = callback;
                    geolocationOrigin = origin;

                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html33923.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Html33923.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request code 1 routes the result to the geolocation
                                        // branch of onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Html33923.this, LOCATION_PERMISSIONS,
                                                1);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Declining in the dialog denies the origin without asking
                                        // the system.
                                        geolocationCallback.invoke(geolocationOrigin, false, false);
                                        break;

                                    default:
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog with Back or a tap outside also denies the
                                // origin.
                                geolocationCallback.invoke(geolocationOrigin, false, false);
                            }
                        };

                        new AlertDialog.Builder(Html33923.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, clickListener)
                                .setNegativeButton(android.R.string.cancel, clickListener)
                                .setOnCancelListener(cancelListener)
                                .create().show();

                    } else {
                        // No rationale is needed, so the system permission request is shown
                        // directly.
                        ActivityCompat.requestPermissions(Html33923.this, LOCATION_PERMISSIONS, 1);
                    }
                }

            } else {
                // With geolocation disabled, every origin is refused and the answer is not
                // remembered.
                callback.invoke(origin, false, false);
            }
        }
    }

    private final class ArchiveWebViewClient extends WebViewClient {
        /**
         * Target of the most recent navigation, including ones handed to other apps; the
         * about:blank branch of handleUrlOverride replays it.
         */
        String lastNavigatedUrl = "";

        private void handleErrorUrl(final WebView view, String failingUrl) {
            // Only a failure of the page being loaded counts; failures of other URLs, such as page
            // resources, are ignored.
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                // this is the url we tried to load. an error occurred. redirect to blank page.
                view.loadUrl("about:blank");

                // The dialog is shown only while the screen is in front and not closing; otherwise
                // the blank page is left with no message.
                if (resumed && !isFinishing()) {
                    // we are currently 'in' this screen. show 'no Internet' error dialogue.
                    AlertDialog.Builder errorAlert = new AlertDialog.Builder(Html33923.this);
                    errorAlert.setTitle("No Internet connection");
                    errorAlert.setMessage("Please check your connection and try again.");
                    errorAlert.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // reload the page that failed to load before
                            if (currentUrl != null) {
                                // currentUrl still names the failed page, because onPageStarted
                                // ignored the about:blank redirect.
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    errorAlert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    errorAlert.create().show();
                }
            }
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is not recorded, so refresh and retry keep pointing at the real page
            // after an error.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            pageLoading = true;
            showLoadingIndicator();
        }

        @Override
        public final void onPageFinished(final WebView view, String url) {
            pageLoading = false;
            // Collapsing the action view ends the loading indicator that onPageStarted started.
            if (refreshMenuItem != null) {
                MenuItemCompat.collapseActionView(refreshMenuItem);
            }

            // call cookie sync manager
            CookieSyncManager.getInstance().sync();

            // Once the blank error page has loaded, the back/forward list is dropped, so Back
            // leaves the screen instead of stepping onto the blank page.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Older error callback; the URL is passed in directly.
            handleErrorUrl(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Request-based error callback; it can also report resource failures, which
            // handleErrorUrl filters by comparing with currentUrl.
            handleErrorUrl(view, request.getUrl().toString());
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is recorded and its load cancelled by returning true.
            if (url == null || url.equals("")) {
                lastNavigatedUrl = url;
                return true;
            }

            return handleUrlOverride(view, Uri.parse(url));
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request-based variant skips the empty check and goes straight to the shared
            // handler.
            return handleUrlOverride(view, request.getUrl());
        }

        /**
         * Returns true only when an activity was started; any exception, such as no app for the
         * intent, shows the fallback toast unless the message id is 0.
         */
        private boolean launchIntentWithFallback(final String action, final Uri dataUri, final int fallbackMessage) {
            lastNavigatedUrl = dataUri.toString();

            try {
                Intent intent = new Intent(action, dataUri);
                startActivity(intent);

                return true;
            } catch (Exception ex) {
                if(fallbackMessage != 0) {
                    Toast.makeText(getApplicationContext(),
                            fallbackMessage,
                            Toast.LENGTH_SHORT).show();
                }
            }

            return false;
        }

        /**
         * Like launchIntentWithFallback, but the intent is built from the scheme by the helper and
         * a failure always shows the same no-app toast.
         */
        private boolean launchSchemeIntent(final Uri dataUri, final String scheme) {
            lastNavigatedUrl = dataUri.toString();

            try {
                Intent intent = IntentUtils.createIntent(dataUri, scheme);
                startActivity(intent);

                return true;
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(),
                        R.string.no_app_found_to_open_url,
                        Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        /**
         * Returns false to let the WebView load the URL itself, or true when the link is consumed
         * here. Checks run in order: app links, tel, sms/smsto (only when links stay inside),
         * mailto, geo, market, vnd.youtube, the external-links branch, the webkit asset URL,
         * about:blank, then plain loading.
         */
        private boolean handleUrlOverride(final WebView view, Uri uri) {
            final String scheme = uri.getScheme();
            final String url = uri.toString();

            // App links are always consumed, and a toast reports when they cannot be opened.
            if (UriUtils.isAppLink(uri)) {
                // handled inside the app; report a failure to open it.
                if(!IntentUtils.openAppLink(Html33923.this, uri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                            Toast.LENGTH_SHORT).show();
                }

                lastNavigatedUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // tel links open the dialer with the number filled in rather than placing a call.
                launchIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;

            } else if (!openLinksExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // SMS links go to a messaging app only when links stay inside; with
                // openLinksExternally true they reach the external branch instead.
                launchSchemeIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;

            } else if ("mailto".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;

            } else if ("geo".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;

            } else if ("market".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;

            } else if ("vnd.youtube".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;

            } else if (openLinksExternally) {
                // Reached only when openLinksExternally is true. URLs the WebView can load stay
                // inside; any other URL is converted and handed to the system. Any exception while
                // doing that falls through to the toast chain below.
                Uri fallbackUri = null;
                String fallbackUrl = null;
                try {
                    if (UriUtils.canLoadInWebView(uri)) {
                        lastNavigatedUrl = url;
                        return false;
                    }

                    fallbackUri = IntentFactory.toExternalUri(uri);
                    fallbackUrl = fallbackUri.toString();

                    try {
                        IntentUtils.openUrl(view.getContext(), fallbackUrl);

                    } catch (ActivityNotFoundException ae) {
                        Toast.makeText(getApplicationContext(),
                                R.string.no_app_found_to_open_url,
                                Toast.LENGTH_SHORT).show();
                    }

                    lastNavigatedUrl = fallbackUrl;
                    return true;

                } catch (Exception ex) {
                    // ignore
                }

                // The failure toast shows the original URL when the WebView could load it, the
                // converted URL when conversion succeeded, and otherwise the raw URL.
                if (UriUtils.canLoadInWebView(uri)) {
                    // no app on this device is able to open this URL. an error occurred.
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))),
                            Toast.LENGTH_SHORT).show();

                    lastNavigatedUrl = url;

                } else if (fallbackUri != null) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.toDisplayString(fallbackUri)),
                            Toast.LENGTH_SHORT).show();

                    lastNavigatedUrl = fallbackUrl;

                } else {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                            Toast.LENGTH_SHORT).show();

                    lastNavigatedUrl = url;
                }

                return true;

            } else if ("file:///android_asset/webkit/".equals(url)) {
                // This bundled asset URL always loads inside the WebView.
                return false;

            } else if ("about:blank".equalsIgnoreCase(url)) {
                // A page going to about:blank replays the previous navigation instead, and the
                // blank load is cancelled. For example, after a mailto link, the mail branch runs
                // again; after a plain web page, that page is reloaded in the view.
                final Uri lastNavigatedUri = Uri.parse(lastNavigatedUrl);

                boolean isCustom = false;
                if (lastNavigatedUri != null) {
                    final String lastScheme = lastNavigatedUri.getScheme();
                    // These are the schemes of the intent branches above plus one app-specific
                    // scheme; they are sent back through this method rather than loaded as pages.
                    isCustom = ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme));
                }

                if (isCustom) {
                    handleUrlOverride(view, lastNavigatedUri);
                } else {
                    view.loadUrl(lastNavigatedUrl);
                }

                return true;
            }

            // Any other URL is recorded and loaded by the WebView.
            lastNavigatedUrl = url;
            return false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.webview_options_menu, menu);
        // Cached so the page client can show and hide the loading indicator on this item.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if(pageLoading) {
            showLoadingIndicator();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh loads currentUrl rather than calling reload, because after an error the view
        // shows about:blank while currentUrl still names the failed page.
        if(item.getItemId() == R.id.refresh) {
            if (webView != null) {
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
                } else {
                    webView.reload();
                }
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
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
    protected void onPause() {
        super.onPause();
        // WebView.onPause is called by reflection, so where the method is missing the call is
        // skipped without error.
        invokeWebViewMethod("onPause");

        // call CookieSyncManager
        CookieSyncManager.getInstance().stopSync();

        // Clearing the flag stops handleErrorUrl from showing dialogs while the screen is in the
        // background.
        resumed = false;
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before the base class tears down the activity.
        webView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the WebView through the same reflective call used in onPause.
        invokeWebViewMethod("onResume");

        // call CookieSyncManager
        CookieSyncManager.getInstance().startSync();

        resumed = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected final String getActivityTypeName() {
        return "HTML Archive";
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();

        // load ad
        final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // Reloads the ad into the same layout and placement that onCreate used.
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);

    }

    /**
     * Looks up a public no-argument WebView method by name and calls it; each reflection failure
     * is swallowed, so callers get no error.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (InvocationTargetException e) {
                return;
            } catch (IllegalAccessException e) {
            }
        }
    }
}
