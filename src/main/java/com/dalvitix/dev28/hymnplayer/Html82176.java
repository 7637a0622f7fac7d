/*
 * Hosts a WebView that shows the app's bundled HTML pages, with a banner ad below it. onCreate
 * configures the view and picks the first page from an intent extra, the saved state or a string
 * resource, in that order. HtmlWebViewClient sends each link through handleUrl, which either hands
 * the URL to another app or lets the WebView load it. HtmlWebViewClient also records currentUrl
 * and lastUrl and replaces a failed page with an error dialog. HtmlChromeClient enlarges storage
 * quotas and holds geolocation prompts in geoCallback and geoOrigin until
 * onRequestPermissionsResult answers them. The lifecycle methods pause and resume the view and
 * cookie syncing, and the resumed flag, pageLoading and refreshMenuItem are shared between the
 * activity and both clients.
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

public class Html82176 extends AndromoActivity {
    /**
     * Both location permissions are requested together under request code 1, and
     * onRequestPermissionsResult counts the request as granted only when every entry is granted.
     */
    private static final String[] LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    WebView webView;
    MenuItem refreshMenuItem;
    int spareIndex = -1;
    private int spareCode = -1;

    /**
     * Static, so one helper serves every instance of this activity; isAdEnabled asks it with the
     * key "none".
     */
    private static AndromoActivity.AdHelper activityHelper = new AndromoActivity.AdHelper();

    /**
     * Only this initializer sets the field, so in handleUrl the sms/smsto branch is reachable and
     * the fallback branch is not.
     */
    private boolean fallbackSchemeHandling = false; // Whether to handle unknown schemes
    /**
     * Kept because the options menu can be created after loading has started; onCreateOptionsMenu
     * reads this flag to start the refresh animation late.
     */
    private boolean pageLoading = false;           // Whether a page is currently loading (for possibly showing a spinning refresh icon)
    /**
     * Checked in onCreate and in onGeolocationPermissionsShowPrompt; while it is false the view's
     * geolocation stays off and every prompt is answered with a denial.
     */
    private boolean geolocationEnabled = false;    // Whether to allow apps to access geo location
    /**
     * A single switch for built-in zoom, zoom support, overview mode and the wide viewport in
     * onCreate.
     */
    private boolean zoomEnabled = true;           // Whether to enable built-in zoom
    /**
     * The last page URL other than about:blank seen in onPageStarted; the refresh item and the
     * error dialog's Retry button load it, and showErrorDialog compares failures against it.
     */
    private String currentUrl;

    /**
     * Pending geolocation prompt, parked here while the permission request or rationale dialog is
     * open; geoOrigin is the origin that callback must be invoked with.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    /**
     * True from onResume until onPause, so showErrorDialog builds its dialog only while the
     * activity is in the foreground.
     */
    private boolean resumed;

    /**
     * @see com.dalvitix.dev28.hymnplayer.AndromoActivity#getActivityTypeName()
     */
    @Override
    protected final String getActivityTypeName() {
        return "HTML Archive";
    }

    /**
     * @see AndromoActivity#isAdEnabled()
     */
    @Override
    protected final boolean isAdEnabled() {
        // The helper decides from this activity and the key "none" whether a banner is shown.
        return activityHelper.isEnabled(this, "none");
    }

    /**
     * Return an array of all activity classes in the app
     */
    @Override
    public final String[] getActivityClasses() {
            // Read from an array resource on each call, so the list comes from resources and not
            // from code.
            return getResources().getStringArray(R.array.activity_000_classes);
        
    }

    /**
     * Returns the title of the activity
     *
     * @return the title of the activity
     */
    @Override
    protected final String getActivityTitle() {
        // The same string resource is passed to setActivityTitle in onCreate.
        return getString(R.string.Html82176_activity_title);
    }

    /**
     * Set the layout for the activity
     */
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }

    /**
     * The order of steps matters: CookieSyncManager.createInstance has to run before the
     * getInstance calls in onResume, onPause and onPageFinished, and both clients are attached
     * before the first loadUrl, so the first page already goes through them.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Html82176_activity_title);

        // Create the cookie sync manager
        CookieSyncManager.createInstance(this);

        // Get the WebView from the layout XML
        webView = (WebView) findViewById(R.id.webView1);

        // Set chrome client to handle database quota and geolocation prompts
        webView.setWebChromeClient(new HtmlChromeClient());

        // Skipped while geolocationEnabled keeps its initial false.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        // Create our own WebViewClient so we get control over opening new activities for urls
        webView.setWebViewClient(new HtmlWebViewClient());

        // Enable JavaScript
        webView.getSettings().setJavaScriptEnabled(true);

        // Enable javascript pop-ups
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // Enable light touch
        webView.getSettings().setLightTouchEnabled(true);

        // Enable database for local storage
        webView.getSettings().setDatabaseEnabled(true);
        // Example: for the package com.dalvitix.dev28.hymnplayer this gives
        // "/data/data/com.dalvitix.dev28.hymnplayer/databases/", the app's own databases folder.
        String databasePath = "/data/data/" + this.getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);

        // Enable DOM storage
        webView.getSettings().setDomStorageEnabled(true);

        // API level >= 21
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WebSettings settings = webView.getSettings();
            // API 21 and later only: mixed content uses compatibility mode, and third-party
            // cookies are accepted for this view.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Enable plugins
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            // ECLAIR_MR1 is API 7, so plugins are switched on for API 8 and above.
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Enable zoom functionality
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden in every
        // case.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are passed on instead of saved: an ACTION_VIEW intent with the reported MIME
        // type goes first, and if no activity handles it, the plain URL goes to
        // IntentUtils.openUrl.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        String navigationPage = "";
        // Start component of passed intent
        Intent i = getIntent();
        if (i != null) {
            navigationPage = i.getStringExtra("com.dalvitix.dev28.hymnplayer.NAVIGATION_PAGE");
        }

        // A missing extra (null) and an empty extra both fall through to the saved state or the
        // default page.
        if (navigationPage != null && !navigationPage.equals("")) {
            String url = "file:///android_asset/Html82176" + navigationPage;
            webView.loadUrl(url);

        } else if (savedInstanceState != null) {
            // Restores the back/forward history written by onSaveInstanceState instead of loading
            // a fresh page.
            webView.restoreState(savedInstanceState);

        } else {
            webView.loadUrl(getString(R.string.Html82176_webview_content));
        }

        // The same banner load is repeated by refreshAds.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.BANNER);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with webView.restoreState in onCreate.
        webView.saveState(outState);
    }

    /**
     * Reloads the current page when the refresh menu item is selected
     *
     * @param menuItem the menu item that is selected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the refresh item is handled here; any other item goes to the superclass.
        switch (menuItem.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // currentUrl is loaded in preference to reload() because after an error the
                    // view shows about:blank, which onPageStarted never stores, so currentUrl
                    // still names the failed page.
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Code 1 is the code used by both requestPermissions calls in HtmlChromeClient; other
        // codes, or code 1 with no pending prompt, go to the superclass.
        if (requestCode == 1) {
            if (geoCallback != null && geoOrigin != null) {
                // An empty result array, as in an interrupted request, counts as a denial.
                // Example: [GRANTED, DENIED] sets granted to false at the second entry.
                boolean granted = grantResults.length > 0;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }

                // The false retain argument keeps the WebView from remembering the answer, so the
                // next request asks again. Clearing both fields sends later code 1 results to the
                // superclass.
                geoCallback.invoke(geoOrigin, granted, false);
                geoCallback = null;
                geoOrigin = null;

            } else {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Start the refresh button rotating animation, or do nothing if there is no refresh menu item
     */
    protected final void startRefreshAnimation() {
        // Expanding the action view shows the refresh item's loading state; onPageFinished
        // collapses it again.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Back moves through the page history while there is one; only at the first page does the key
     * reach the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Override the back button so that it goes back through the web navigation history
        // instead of navigating between activities or backing out of the app
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return (true);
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
        // Inflate the menu items for use in the action bar
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.webview_options_menu, menu);
        // Stored so that startRefreshAnimation and onPageFinished can reach the item later; before
        // this runs, both find null and do nothing.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called when the Activity loses focus (another Activity takes over).
     */
    @Override
    protected void onPause() {
        // Pausing the view and stopping cookie sync mirror onResume; clearing resumed stops
        // showErrorDialog from showing dialogs in the background.
        super.onPause();

        // Pause the web view
        invokeWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();

        // No longer in the foreground
        resumed = false;
    }

    @Override
    protected void onDestroy() {
        // The view is destroyed before super.onDestroy.
        webView.destroy();
        super.onDestroy();
    }

    /**
     * Called when the Activity becomes the active Activity by bringing it into focus.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Resume the web view
        invokeWebViewMethod("onResume");

        // Sync restarts only after the view has resumed; setting resumed lets error dialogs appear
        // again.
        CookieSyncManager.getInstance().startSync();

        // Back in the foreground
        resumed = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * @see AndromoActivity#refreshAds()
     */
    @Override
    public final void refreshAds() {
        // Reloads the same banner into the same layout as onCreate.
        super.refreshAds();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.BANNER);
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it through reflection. A
     * missing method, an access failure and an exception thrown inside the method are all
     * swallowed, so the lifecycle callers go on in every case.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
                // ignore
            } catch (IllegalAccessException e) {
                // ignore
            } catch (InvocationTargetException e) {
                return;
            }
        }
    }

    /**
     * Receives the WebView's storage quota and geolocation prompts and answers them from the
     * activity's fields and permissions.
     */
    private final class HtmlChromeClient extends WebChromeClient {

        /*
		 * (non-Javadoc)
		 * @see
		 * android.webkit.WebChromeClient#onExceededDatabaseQuota(java.lang.String
		 * , java.lang.String, long, long, long,
		 * android.webkit.WebStorage.QuotaUpdater)
		 */
        @Override
        public final void onExceededDatabaseQuota(final String requestUrl,
                                                  final String databaseIdentifier,
                                                  final long currentQuota,
                                                  final long estimatedSize,
                                                  final long totalUsedQuota,
                                                  final WebStorage.QuotaUpdater quotaUpdater) {
            // The new quota is always twice the estimated size, whatever the current or total
            // quota is. Example: an estimate of 5 MB sets the quota to 10 MB.
            final long newQuota = estimatedSize * 2;
            quotaUpdater.updateQuota(newQuota);

        }

        /**
         * @see android.webkit.WebChromeClient#onGeolocationPermissionsShowPrompt(java.lang.String,
         * android.webkit.GeolocationPermissions.Callback)
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin,
                                                       final GeolocationPermissions.Callback callback) {
            // If both permissions are already granted the prompt is answered at once; if not, it
            // waits for a request or a rationale dialog.
            if (geolocationEnabled) {
                // Have fine and coarse location permissions?
                if (ContextCompat.checkSelfPermission(Html82176.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(Html82176.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    // We already have the location permissions, so update the callback.
                    callback.invoke(origin, true, false);

                } else {
                    // The callback is parked before any asynchronous step so that
                    // onRequestPermissionsResult and the dialog listeners can answer it; a newer
                    // prompt replaces an older pending one.
                    geoCallback = callback;
                    geoOrigin = origin;

                    // Ask for permission if rationale is not necessary
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(
                            Html82176.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            && !ActivityCompat.shouldShowRequestPermissionRationale(
                            Html82176.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(
                                Html82176.this, LOCATION_PERMISSIONS, 1);
                        return;
                    }

                    // Build the rationale message
                    String rationale = getString(R.string.location_permission_request);

                    // Show a rationale dialog from which the user can respond
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        // Cancel denies the prompt at once; OK makes the system request, whose
                        // result is handled in onRequestPermissionsResult.
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // We have no permission
                                    geoCallback.invoke(geoOrigin, false, false);
                                    break;

                                case DialogInterface.BUTTON_POSITIVE:
                                    // Okay to ask for permission
                                    ActivityCompat.requestPermissions(
                                            Html82176.this, LOCATION_PERMISSIONS, 1);
                                    break;
                            }
                        }
                    };

                    // Dismissing the dialog without pressing a button is treated like Cancel and
                    // denies location.
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            geoCallback.invoke(geoOrigin, false, false);
                        }
                    };

                    // The rationale text comes from R.string.location_permission_request, and both
                    // buttons share one listener that tells them apart by the which argument.
                    AlertDialog.Builder builder = new AlertDialog.Builder(Html82176.this);
                    builder.setMessage(rationale);
                    builder.setPositiveButton(android.R.string.ok, listener);
                    builder.setNegativeButton(android.R.string.cancel, listener);
                    builder.setOnCancelListener(cancelListener);
                    builder.create().show();
                }

            } else {
                // With geolocation disabled, every origin is denied and the answer is not
                // retained.
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Private class extending WebViewClient so we can override URL loading
     */
    private final class HtmlWebViewClient extends WebViewClient {
        /**
         * The last URL this client handled or passed to the view; the about:blank branch of
         * handleUrl repeats that navigation. It starts empty.
         */
        String lastUrl = "";

        /**
         * Acts only when the failing URL equals currentUrl, so a failure for any other URL, such
         * as a subresource with a different address, leaves the page alone. The matching page is
         * replaced by about:blank before the dialog is built.
         */
        private void showErrorDialog(final WebView view, String url) {
            if (currentUrl != null && currentUrl.equals(url)) {
                view.loadUrl("about:blank");

                // The dialog is built only while the activity is in the foreground and not
                // finishing; the blank page is loaded in every matching case.
                if (resumed && !isFinishing()) {
                    // Build alert dialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(Html82176.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (currentUrl != null) {
                                // currentUrl still holds the failed page here because about:blank
                                // is never stored in it.
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        /**
         * @see android.webkit.WebViewClient#onPageStarted(android.webkit.WebView, java.lang.String, android.graphics.Bitmap)
         */
        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Don't update current URL if this is the URL for clearing the current page
            if (!url.equals("about:blank")) {
                // about:blank is left out so that currentUrl keeps naming the page that the error
                // dialog blanked.
                currentUrl = url;
            }

            // Read by onCreateOptionsMenu if the menu is built during this load.
            pageLoading = true;

            // Update animation
            startRefreshAnimation();
        }

        /*
         * (non-Javadoc)
         * @see
         * android.webkit.WebViewClient#onLoadResource(android.webkit.WebView,
         * java.lang.String)
         */
        @Override
        public final void onLoadResource(WebView view, String url) {
            // Do nothing
        }

        /**
         * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView, java.lang.String)
         */
        @Override
        public final void onPageFinished(WebView view, String url) {
            // Ensure the refresh rotation has stopped again
            pageLoading = false;
            // The menu may not exist yet, so the item is checked for null before it is collapsed.
            if (refreshMenuItem != null) {
                MenuItemCompat.collapseActionView(refreshMenuItem);
            }

            // Sync any new cookies
            CookieSyncManager.getInstance().sync();

            // Clearing history after the blank page leaves canGoBack false, so the back key in
            // onKeyDown leaves the activity instead of stepping back.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The older error callback passes the failing URL directly; both overloads end in
            // showErrorDialog's currentUrl check.
            showErrorDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // On newer APIs the URL is taken from the request; the currentUrl check decides
            // whether anything happens.
            showErrorDialog(view, request.getUrl().toString());
        }

        /*
           * (non-Javadoc)
           *
           * @see android.webkit.WebViewClient#shouldInterceptRequest(android.webkit.WebView,
           * java.lang.String)
           */
        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Adds nothing to the default, so the view fetches every resource itself.
            return super.shouldInterceptRequest(view, url);
        }

        /*
         * (non-Javadoc)
         * @see
         * android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit
         * .WebView, java.lang.String)
         */
        @SuppressWarnings("deprecation")
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String urlString) {
            // Allow it to continue loading the web page after possibly
            // performing actions
            if (urlString != null && !urlString.equals("")) {
                // A non-empty URL is parsed and routed through handleUrl; a null or empty one is
                // recorded in lastUrl and consumed, so nothing loads.
                return handleUrl(view, Uri.parse(urlString));
            }
            lastUrl = urlString;
            return true;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Newer API overload; the request already carries a parsed Uri, so it goes straight to
            // handleUrl.
            return handleUrl(view, request.getUrl());
        }

        /**
         * Returns true once an activity has started. Any exception from building or starting the
         * intent is caught and shows failMessage as a toast, unless it is 0. The handleUrl
         * branches return true whatever this returns.
         */
        private boolean launchIntent(String action, Uri uri, int failMessage) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (failMessage != 0) {
                    Toast.makeText(getApplicationContext(),
                            failMessage,
                            Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        /**
         * The intent comes from IntentUtils.createIntent with the scheme; on any exception the
         * generic no-app toast is shown and false is returned.
         */
        private boolean launchExternalIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(),
                        R.string.no_app_found_to_open_url,
                        Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Returns true when the app has dealt with the URL itself and false to let the WebView
         * load it. The order of checks matters. App schemes are tried first. sms and smsto are
         * handled here only while fallbackSchemeHandling is off. The fallback branch always
         * returns, so when it is on, every later branch (asset page, about:blank, plain load) is
         * never reached.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            final String scheme = uri.getScheme();
            final String urlString = uri.toString();

            // An app link is consumed whether it opens or not; on failure the toast shows the
            // URI's display string.
            if (UriUtils.isAppLink(uri)) {
                if (!IntentUtils.openAppLink(Html82176.this, uri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                            Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;

            } else if ("tel".equals(scheme)) {
                // The tel URI is turned into a dial URI first; ACTION_DIAL opens the dialer
                // without placing the call.
                uri = UriUtils.toDialUri(uri);
                Uri intentUri = IntentFactory.prepareUri(uri, 5432);
                launchIntent(Intent.ACTION_DIAL, intentUri, R.string.dialer_not_available);
                return true;

            } else if (!fallbackSchemeHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // Reached only while fallbackSchemeHandling is false; the original scheme goes
                // along so createIntent can build a matching intent.
                Uri intentUri = IntentFactory.prepareUri(uri, 5432);
                launchExternalIntent(intentUri, scheme);
                return true;

            } else if ("mailto".equals(scheme)) {
                // Each app scheme passes its own constant to IntentFactory.prepareUri and its own
                // failure message to launchIntent.
                Uri intentUri = IntentFactory.prepareUri(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, intentUri, R.string.no_email_clients_configured);
                return true;

            } else if ("geo".equals(scheme)) {
                Uri intentUri = IntentFactory.prepareUri(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, intentUri, R.string.no_app_found_to_open_map_location);
                return true;

            } else if ("market".equals(scheme)) {
                Uri intentUri = IntentFactory.prepareUri(uri, 5432);
                launchIntent(Intent.ACTION_VIEW, intentUri, R.string.no_app_found_to_open_market_link);
                return true;

            } else if ("vnd.youtube".equals(scheme)) {
                Uri intentUri = IntentFactory.prepareUri(uri, 5383);
                launchIntent(Intent.ACTION_VIEW, intentUri, R.string.no_app_found_to_open_url);
                return true;

            } else if (fallbackSchemeHandling) {
                // Declared outside the try so that the failure path below can tell how far the
                // conversion got.
                String destinationUrl = null;
                Uri externalUri = null;
                // Try to intent it.
                try {
                    // A URI the view can load is handed back to it with false, the one exit of the
                    // fallback branch that does not consume the URL.
                    if (UriUtils.canLoadInWebView(uri)) {
                        // Use standard functionality.
                        lastUrl = urlString;
                        return false;
                    }
                    externalUri = IntentFactory.toExternalUri(uri);
                    destinationUrl = externalUri.toString();

                    // Only ActivityNotFoundException is caught here; any other exception from
                    // openUrl reaches the outer catch and takes the failure path.
                    try {
                        IntentUtils.openUrl(view.getContext(), destinationUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(),
                                R.string.no_app_found_to_open_url,
                                Toast.LENGTH_SHORT).show();
                    }
                    // lastUrl records the converted destination, so the about:blank branch later
                    // repeats the external open rather than the raw URI.
                    lastUrl = destinationUrl;
                    return true;

                } catch (Exception e) {
                    // We gave it a shot
                }

                // If conversion failed, the toast shows as much as was resolved: the trimmed
                // loadable link, the converted URI, or the raw URI. The URL is consumed in every
                // case.
                if (UriUtils.canLoadInWebView(uri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url,
                                    UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))),
                            Toast.LENGTH_SHORT).show();
                    lastUrl = urlString;

                } else if (externalUri != null) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)),
                            Toast.LENGTH_SHORT).show();
                    lastUrl = destinationUrl;

                } else {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                            Toast.LENGTH_SHORT).show();
                    lastUrl = urlString;
                }

                return true;

            } else if ("file:///android_asset/webkit/".equals(urlString)) {
                // This exact asset folder URL is passed to the WebView unchanged.
                return false;

            } else if ("about:blank".equalsIgnoreCase(urlString)) {
                // The default action is performed when clearing a site by loading "about:blank".
                // Here we override this with re-loading the last URL.
                uri = Uri.parse(lastUrl);
                // Example: if lastUrl is "geo:0,0", its scheme "geo" marks it external, so
                // handleUrl runs again on it and reopens the map app; the recursion ends because
                // that URI is not about:blank.
                String lastScheme;
                boolean isExternalUrl = false;
                if (uri != null) {
                    lastScheme = uri.getScheme();
                    isExternalUrl = "andromo".equals(lastScheme) || "tel".equals(lastScheme)
                            || "mailto".equals(lastScheme) || "geo".equals(lastScheme)
                            || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                }
                if (isExternalUrl) {
                    handleUrl(view, uri);
                } else {
                    // For a normal page, the last URL is loaded in place of the blank one.
                    view.loadUrl(lastUrl);
                }
                return true;

            } else {
                // All remaining URLs are handled by the web view itself
                lastUrl = urlString;
                // Web, file and other URLs that reach this point load normally; lastUrl records
                // them for the about:blank branch.
                return false;
            }
        }
    }
}
