/*
 * Hosts a WebView that shows either a bundled asset page named by an intent extra, restored
 * history, or a default URL from resources, with a refresh menu item that doubles as a loading
 * indicator and a banner ad below. onCreate configures the WebView and installs HtmlWebViewClient
 * and HtmlChromeClient, which share the activity's fields: currentUrl, loading and refreshItem
 * drive refresh and the indicator, while resumed gates the retry dialog.
 * HtmlWebViewClient.handleUrl decides per link whether the WebView loads it or another app is
 * started, recording lastUrl so a later about:blank navigation can replay it. Geolocation prompts
 * from HtmlChromeClient park their callback in geoCallback and geoOrigin until
 * onRequestPermissionsResult, under request code 1, answers it.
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

public class Html82172 extends AndromoActivity
{
	/**
	 * Static, so one helper is shared by every instance of this activity; isAdEnabled is its only
	 * caller here.
	 */
	private static AndromoActivity.AdHelper adHelper = new AndromoActivity.AdHelper();
	
	// The View
	WebView webView;
	/**
	 * Last real page URL started in the WebView; about:blank never replaces it, so refresh and
	 * retry can return to the page that failed, and showRetryDialog reacts only to errors for this
	 * URL.
	 */
	private String currentUrl;
	/**
	 * True from onPageStarted until onPageFinished; onCreateOptionsMenu reads it so a menu built
	 * mid-load still shows the indicator.
	 */
	private boolean loading;
	/**
	 * While false, onCreate leaves WebView geolocation off and HtmlChromeClient denies every
	 * location prompt without asking the user.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives the built-in zoom, zoom support, overview mode and wide viewport settings together in
	 * onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Pending WebView geolocation answer, held with geoOrigin while a runtime permission request
	 * or rationale dialog is outstanding.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	/**
	 * Both location permissions are requested together, always with request code 1, which
	 * onRequestPermissionsResult matches.
	 */
	private static String[] LOCATION_PERMISSIONS = 
		{ Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	private String geoOrigin = null;
	
	@Override protected final boolean isAdEnabled()
	{		
        return adHelper.isEnabled(this, "none");
	}
	
	@Override public final String[] getActivityClasses() 
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override protected final String getActivityTitle()
	{
		return getString(R.string.Html82172_activity_title);
	}

	@Override protected final String getActivityTypeName()
	{
		return "HTML Archive";		
	}
	
	int navState = -1;
	
	private int lastState = -1;
	
	/**
	 * While false, sms and smsto links go through launchIntentWithType and ordinary links stay in
	 * the WebView; when true, handleUrl hands every link the WebView cannot load to another app.
	 */
	private boolean useExternalHandler = false;
	
	/**
	 * Set in onResume and cleared in onPause; showRetryDialog shows no dialog while this is false.
	 */
	private boolean resumed;
	
	@Override protected final void setContentLayout()
	{
		setContentView(R.layout.webview_main);
	}
		
	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// title
		setActivityTitle(R.string.Html82172_activity_title);
		
		// Initialize
	    CookieSyncManager.createInstance(this);
		// CookieSyncManager.createInstance has run just above, which the getInstance calls in
		// onPause, onResume and onPageFinished rely on.
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new HtmlChromeClient());
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new HtmlWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);		
		// The path is built from the running package name, so a package named com.example gives
		// /data/data/com.example/databases/.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and per-WebView third-party cookie acceptance exist only from API 21.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView,true);	
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
		{
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		
		// set zoomable
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom stays available while the on-screen zoom buttons are hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
	
		// allow downloads
        webView.setDownloadListener(new DownloadListener()
        {
            // Downloads are handed to an app that views the URL with the server's MIME type; if no
            // app matches, IntentUtils.openUrl is tried with the bare URL instead.
            public void onDownloadStart(String url, String userAgent,
            		String contentDisposition, String mimetype,
            		long contentLength)
            {
    		    final Intent intent = new Intent(Intent.ACTION_VIEW);
    		    intent.setDataAndType(Uri.parse(url), mimetype);
    		    try
    		    {
    		    	startActivity(intent);
    		    } 
    		    catch (ActivityNotFoundException ex)
    		    {
    		        IntentUtils.openUrl(webView.getContext(), url);
    		    }
            }
        });	
		
		// parse intent
		String navigationUrl = "";
		Intent i = this.getIntent();
		if (i != null)
			navigationUrl = i.getStringExtra("com.dalvitix.dev28.hymnplayer.NAVIGATION_PAGE");
			
		// A missing or empty extra falls through to the saved state or the default page.
		if (navigationUrl != null && !navigationUrl.equals(""))
		{
			String url = "file:///android_asset/Html82172" + navigationUrl;
			webView.loadUrl(url);
		}
		else if (savedInstanceState != null)
		{
			// restore the webview
			webView.restoreState(savedInstanceState);
		}
        else
		{
			// load the default Url
			webView.loadUrl(getString(R.string.Html82172_webview_content));
		}
		
		// Add content ad		
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		// The same banner load runs again in refreshAds.
		AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.BANNER);
	}
	
    @Override public void onSaveInstanceState(Bundle outState)
    {	
    	super.onSaveInstanceState(outState);
    	// Saving the WebView history lets onCreate restore it when the activity is recreated
    	// without a navigation extra.
    	webView.saveState(outState);
    }
    
    /**
     * Only answers the location request made by HtmlChromeClient while a callback is pending;
     * other results go to the superclass.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
    {
    	if (requestCode == 1 && geoCallback != null && geoOrigin != null)
    	{
    		// Location is allowed only if the result array is non-empty and every entry is
    		// granted: {GRANTED, DENIED} gives false, and an empty array from a cancelled request
    		// also gives false.
    		boolean allow = grantResults.length > 0;
    		if (grantResults.length > 0)
    			for (int result : grantResults)
    				if (result != PackageManager.PERMISSION_GRANTED)
    				{
    					allow = false;
    					break;
    				}
			// The false third argument asks the WebView not to remember the decision, so the
			// page's next location request prompts again.
			geoCallback.invoke(geoOrigin, allow, false);
			geoCallback = null;
			geoOrigin = null;
    	}
    	else
    		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
	
	/**
	 * Before the menu exists refreshItem is null and nothing happens; onCreateOptionsMenu then
	 * shows the indicator if a load is still running.
	 */
	protected final void showLoadingIndicator()
	{		
		if (refreshItem != null)
			MenuItemCompat.expandActionView(refreshItem);
	}
	
	@Override public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// If the key is the back button and the webview can go back, take it.
    	if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack())
    	{
        	// Back first steps through WebView history; the activity handles back only when there
        	// is nothing left to go back to.
        	webView.goBack();
        	return true;
    	}
    	return super.onKeyDown(keyCode, event);	
	}
	
    @Override protected void onStart()
    {
		super.onStart();
    }
    
    @Override protected void onStop()
    {
		super.onStop();
    }
    
	MenuItem refreshItem;
	
	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// Kept so the WebView client can expand and collapse it as pages start and finish.
		refreshItem = menu.findItem(R.id.refresh);
				
		// Show the indicator if a page is already loading
		if (loading)
			showLoadingIndicator();

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.refresh)
		{
			if (webView != null)
			{
				// After an error the WebView holds about:blank, which currentUrl never records, so
				// loading currentUrl returns to the last real page; reload is used only when no
				// page has started yet.
				if (currentUrl != null)
					webView.loadUrl(currentUrl);
				else
					webView.reload();
			}
			
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
    @Override protected void onPause() 
	{
		super.onPause();
		// WebView's onPause and onResume are looked up by name at run time, so on a platform level
		// without them the call is skipped.
		invokeWebViewMethod("onPause"); 
		// Cookie syncing stops while paused and restarts in onResume.
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
    }

    @Override protected void onDestroy()
    {
    	// The WebView is destroyed before the superclass finishes tearing down the activity.
    	webView.destroy();
    	super.onDestroy();
    }
    
	@Override protected void onResume()
	{
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override public void onBackPressed()
	{
		super.onBackPressed();
	}
	
    @Override public final void refreshAds()
    {
    	super.refreshAds();
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout, AdConfig.AdPlacement.BANNER);
    }
    
    private void invokeWebViewMethod(String methodName)
    {
    	if(webView != null)
        	try 
        	{
	    	    // Only public methods taking no arguments are found; any lookup or invocation
	    	    // failure leaves the WebView untouched.
	    	    Method method = WebView.class.getMethod(methodName);
	    	    method.invoke(webView);
			} 
        	catch (NoSuchMethodException e) 
        	{
			} 
        	catch (IllegalAccessException e) 
			{
			} 
        	catch (InvocationTargetException e) 
        	{
			}
	}

	/**
	 * Tracks page loads for the indicator and cookies, turns load errors into a retry dialog, and
	 * routes link navigation through handleUrl.
	 */
	private final class HtmlWebViewClient extends WebViewClient
	{
		/**
		 * Last URL handled or handed out; the about:blank branch of handleUrl replays it.
		 */
		String lastUrl = "";
		
		private void showRetryDialog(final WebView view, String url)
		{
			// Errors for any other URL, such as a resource inside the page, are ignored so they do
			// not blank the page.
			if (currentUrl == null || !currentUrl.equals(url))
				return;
			
			// The blank page replaces the WebView's error page even when no dialog can be shown.
			view.loadUrl("about:blank");
			
			if (!resumed || isFinishing())
				return;
			
			AlertDialog.Builder builder = new AlertDialog.Builder(Html82172.this);

			builder.setTitle("No Internet connection");
			builder.setMessage("Please check your connection and try again.");
			builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
			{
				@Override public void onClick(DialogInterface dialog, int which)
				{
					// currentUrl still names the failed page, because loading about:blank does not
					// overwrite it.
					if (currentUrl != null)
						view.loadUrl(currentUrl);
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
			{
				@Override public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
		
		@Override public final void onLoadResource(WebView view, String url)
		{
		}
		
		@Override public final void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// Skipping about:blank keeps currentUrl on the page that failed, which refresh and
			// retry rely on.
			if (!url.equals("about:blank"))
				currentUrl = url;
						
			loading = true;
			showLoadingIndicator();
		}
		
		@Override public final void onPageFinished(WebView view, String url)
		{
			loading = false;
			
			// hide the loading indicator
			if (refreshItem != null)
				MenuItemCompat.collapseActionView(refreshItem);
			
			// flush cookies
			CookieSyncManager.getInstance().sync();

			// Clearing history once the blank error page finishes means back leaves the activity
			// instead of stepping back to the blank page and the failed entry.
			if (url.equals("about:blank"))
				view.clearHistory();
		}
			
		@Override public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			// Older callback, reporting only the failing URL string.
			showRetryDialog(view, failingUrl);
		}
		
		@TargetApi(Build.VERSION_CODES.N)
		@Override public final void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr)
		{
			// Newer callback carrying a request object; its URL is compared with currentUrl like
			// the older one.
			showRetryDialog(view, req.getUrl().toString());
		}
		
		@Override public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}
		
		@Override public final boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// A null or empty URL is consumed so the WebView loads nothing, and lastUrl records
			// it.
			if (url == null || url.equals(""))
			{
				lastUrl = url;
				return true;
			}
			return handleUrl(view, Uri.parse(url));
		}
		
		@TargetApi(Build.VERSION_CODES.N)
		@Override public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req)
		{
			// This newer overload skips the null and empty check and sends the request URI
			// straight to handleUrl.
			return handleUrl(view, req.getUrl());
		}
		
		private boolean launchIntent(String action, Uri intentUri, int errorStringId)
		{
			// Recorded before launching so an about:blank navigation can replay this link.
			lastUrl = intentUri.toString();
			
			try
			{
				final Intent intent = new Intent(action, intentUri);
				startActivity(intent);
				return true;
			}
			catch (Exception e)
			{
				// A string id of 0 suppresses the toast; any exception while starting the activity
				// ends in a false return.
				if (errorStringId != 0)
					Toast.makeText(getApplicationContext(), errorStringId, Toast.LENGTH_SHORT).show();
			}
			
			return false;
		}

		private boolean launchIntentWithType(Uri intentUri, String type)
		{
			lastUrl = intentUri.toString();
			
			try
			{
				final Intent intent = IntentUtils.createIntent(intentUri, type);
				startActivity(intent);
				return true;
			}
			catch (Exception e)
			{
				// Unlike launchIntent, a failure always shows the same message.
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			
			return false;			
		}
		
		/**
		 * Returns true when the link is consumed, by starting another app or replaying lastUrl,
		 * and false when the WebView should load it. Scheme branches run before the
		 * external-handler block, so tel, mailto, geo, market and vnd.youtube links always go to
		 * other apps.
		 */
		private boolean handleUrl(WebView view, Uri uri)
		{
			String scheme = uri.getScheme();
			String uriString = uri.toString();

			// ANDROMO URI
			if (UriUtils.isAppLink(uri))
			{
				// App links are consumed even when opening fails, in which case the toast names
				// the link.
				if (!IntentUtils.openAppLink(Html82172.this, uri))
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), 
							Toast.LENGTH_SHORT).show();
				}
				
				lastUrl = uri.toString();
				return true;
			}
			
			// TEL INTENT
			if ("tel".equals(scheme))
			{
				// The link is consumed whether or not a dialer started; launchIntent reports the
				// failure itself.
				launchIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), 
						R.string.dialer_not_available);
				return true;
			}
			
			// SMS INTENT
			if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme)))
			{
				launchIntentWithType(IntentFactory.prepareUri(uri, 5432), scheme);
				return true;
	        }
			
			// MAIL INTENT
			if ("mailto".equals(scheme))
			{
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			
			// GEO LOCATION
			if ("geo".equals(scheme))
			{
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			
			// MARKET
			if ("market".equals(scheme))
			{
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), 
						R.string.no_app_found_to_open_market_link);
				return true;
			}
		
			// YOUTUBE EMBED
			if ("vnd.youtube".equals(scheme))
			{
				launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), 
						R.string.no_app_found_to_open_url);
				return true;
			}

			// SEND TO EXTERNAL HANDLER
			if (useExternalHandler)
			{
				String externalUrl = null;
				Uri externalUri = null;
				
				try
				{
					// URIs that the WebView can load return false, so it loads them itself rather
					// than handing them out.
					if (UriUtils.canLoadInWebView(uri))
					{
						// Links the WebView can load stay in the app even in external mode.
						lastUrl = uriString;
						return false;
					}
					
					externalUri = IntentFactory.toExternalUri(uri);
					externalUrl = externalUri.toString();
					
					try
					{
						IntentUtils.openUrl(view.getContext(), externalUrl);
					}
					catch (ActivityNotFoundException e)
					{
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					
					lastUrl = externalUrl;
					return true;
				}
				catch (Exception e)
				{
					// fall through and report the failure below
				}
				
				// This is reached only if something in the try above threw. The message names the
				// URI the WebView can load, the converted URI if conversion succeeded, or else the
				// original.
				if (UriUtils.canLoadInWebView(uri))
				{	
					// The failure message names the converted URI if conversion succeeded,
					// otherwise the original; either way the link is consumed.
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, 
							UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
					lastUrl = uriString;
				}
				else if (externalUri != null)
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, 
							UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
					lastUrl = externalUrl;
				}
				else
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, 
							UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
					lastUrl = uriString;
				}
				
				return true;
			}
			
			// This internal asset address is always left to the WebView.
			if ("file:///android_asset/webkit/".equals(uriString))
				return false;
			
			if ("about:blank".equalsIgnoreCase(uriString))
			{
				Uri lastUri = Uri.parse(lastUrl);
				String lastUriScheme = (lastUri != null) ? lastUri.getScheme() : "";
				
				if ("andromo".equals(lastUriScheme) 
						|| "tel".equals(lastUriScheme)
						|| "mailto".equals(lastUriScheme) 
						|| "geo".equals(lastUriScheme)
						|| "market".equals(lastUriScheme)
						|| "vnd.youtube".equals(lastUriScheme)
						|| "sms".equals(lastUriScheme)
						|| "smsto".equals(lastUriScheme))
					handleUrl(view, lastUri);
				else
					view.loadUrl(lastUrl);
				
				return true;
			}
						
			// Ordinary links are recorded and loaded by the WebView.
			lastUrl = uriString;
			return false; // handle it in the webview when using the internal handler
		}
	}
	
	/**
	 * Answers database quota and geolocation requests from the page.
	 */
	private final class HtmlChromeClient extends WebChromeClient
	{
	    @Override public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, 
	    		long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater)
	    {
	    	// Grants twice the estimated size, so an estimate of 5 MB yields a 10 MB quota.
	    	quotaUpdater.updateQuota(estimatedSize * 2);
	    }

	    @Override public final void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) 
	    {
	    	if (geolocationEnabled)
	    	{
	    		// do we already have permission?
	        	if (ContextCompat.checkSelfPermission(Html82172.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
	        			&& ContextCompat.checkSelfPermission(Html82172.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
	        		callback.invoke(origin, true, false);
	        	else
	        	{
	        		// Stored before any dialog or request so either path can answer the same
	        		// callback later.
	        		geoCallback = callback;
	        		geoOrigin = origin;
	        		// If the system advises explaining the request, a dialog comes first: OK
	        		// requests the permissions, while Cancel or dismissing the dialog denies the
	        		// origin.
	        		if (ActivityCompat.shouldShowRequestPermissionRationale(Html82172.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
	        				ActivityCompat.shouldShowRequestPermissionRationale(Html82172.this, Manifest.permission.ACCESS_COARSE_LOCATION))
	        		{
		    			String message = getString(R.string.location_permission_request);
			    		final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() 
			    		{
						    public void onClick(DialogInterface dialog, int which) 
						    {
						        switch (which)
						        {
						        	case DialogInterface.BUTTON_POSITIVE:
						        		ActivityCompat.requestPermissions(Html82172.this, LOCATION_PERMISSIONS, 1);
						            	break;
						            
						        	case DialogInterface.BUTTON_NEGATIVE:
						        		geoCallback.invoke(geoOrigin, false, false);
						            	break;
						        }
						    }
						};
						
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override public void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
					    };
					    
						new AlertDialog.Builder(Html82172.this).setMessage(message).setPositiveButton(android.R.string.ok, dialogClickListener).setNegativeButton(android.R.string.cancel, dialogClickListener)
							.setOnCancelListener(cancelListener).create().show();
	        		}
	        		else
	        			ActivityCompat.requestPermissions(Html82172.this, LOCATION_PERMISSIONS, 1);	        			        		
	        	}
	    	}
	    	else
	    		callback.invoke(origin, false, false);
	    }
	}
}
