/*
 * Shows one WebView screen whose first page is a bundled asset page named by an intent extra, the
 * saved WebView state, or a default URL from resources, in that order. The inner chrome client and
 * page client report into shared activity fields: currentUrl holds the main page for retry and
 * refresh, pageLoading drives the refresh indicator, and pendingGeoCallback/pendingGeoOrigin hold
 * a geolocation prompt until onRequestPermissionsResult answers it. Link taps go through
 * handleUrlLoading, which sends special schemes to other apps and returns false only when the
 * WebView should load the URL itself. Lifecycle methods pause and resume the WebView and cookie
 * syncing, and the resumed flag decides whether a load error may show a dialog.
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

public class Html82781  extends AndromoActivity {

	// "none" is the default behavior
	private static AndromoActivity.AdHelper helper = new AndromoActivity.AdHelper();

	@Override
	protected final boolean isAdEnabled() {
		// The helper is static, so every instance of this activity shares it; "none" is passed as
		// the default ad behaviour.
		return helper.isEnabled(this, "none");
	}

	
	/**
	 * Assigned in onCreate; onSaveInstanceState, onKeyDown and onDestroy use it without a null
	 * check, so they rely on onCreate having run.
	 */
	WebView webView;
	/**
	 * Stays null until the options menu is built, so every use checks for null first.
	 */
	MenuItem refreshMenuItem;		
	/**
	 * The last main-page URL that started loading, never about:blank, so Retry and Refresh return
	 * to the real page after an error page replaces it.
	 */
	private String currentUrl;
	/**
	 * True only between onResume and onPause; handleLoadError uses it to avoid showing a dialog
	 * while the screen is not in front.
	 */
	private boolean resumed;
	/**
	 * Both permissions are requested together with request code 1, the code
	 * onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = new String[]  { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	int pendingRequestId = -1;
	private int cachedRequestCode = -1;
	/**
	 * When true, sms links skip the chooser branch and links that cannot load in the WebView are
	 * handed to another app.
	 */
	private boolean useExternalHandler = false ;
	/**
	 * Lets onCreateOptionsMenu restart the refresh indicator if the menu is created while a page
	 * is already loading.
	 */
	private boolean pageLoading = false;
	
	/**
	 * Gates both the WebView geolocation setting and the permission prompt; while false every
	 * prompt is denied.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives four zoom settings in onCreate at once.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Held between the prompt and the permission result; cleared after it is answered.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
    	return getString(R.string.Html82781_activity_title);
	}


	@Override
	protected final String getActivityTypeName() {
		return "HTML Archive";
	}

	@Override
	protected final void setContentLayout() {
		// The layout must contain webView1 and contentAdLayout, both looked up by id in onCreate
		// and refreshAds.
		setContentView(R.layout.webview_main); 
	}
 
	@Override 
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setActivityTitle(R.string.Html82781_activity_title);

        // Required by Android versions < LOLLIPOP.
        // Handles syncing cookies between RAM and Flash.
        CookieSyncManager.createInstance(this);
        
        webView = (WebView) findViewById(R.id.webView1);
        
        // Both clients are attached before any loadUrl call, so the first page load already
        // reports to them.
        webView.setWebChromeClient(new WebChromeClientImpl());
        if (geolocationEnabled) {
        	webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new WebPageClient());
        
        //** WebSettings **/        
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        
        //** Performance effect to touch events **/
        webView.getSettings().setLightTouchEnabled(true);
                             
        //** SQL to store data through JavaScript **/
        webView.getSettings().setDatabaseEnabled(true);
        // For a package "a.b" this gives "/data/data/a.b/databases/".
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

        webView.getSettings().setDomStorageEnabled(true);

        // Required for SSL with third party resources on Lollipop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        	// Compatibility mode lets an https page load some http subresources instead of
        	// blocking them all.
        	webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
	        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
           webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        
        // If you do NOT want your app to have a zoom hovering button then change the boolean value to false.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Hides the on-screen zoom buttons while pinch zoom stays available whenever zoomEnabled
        // is true.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        // Overview mode with a wide viewport opens pages zoomed out to fit the screen width.
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        /**Begin Download**/
        webView.setDownloadListener(new DownloadListener() {
        	@Override
        	public void onDownloadStart(final String url, final String userAgent,final String contentDisposition, 
        			final String mimetype,final long contentLength) {
        		// Downloads are handed to whichever app views this MIME type; if none exists the
        		// URL is opened externally instead.
        		Intent intent = new Intent (Intent.ACTION_VIEW);
        		intent.setDataAndType(Uri.parse(url), mimetype);
        		try {
        			startActivity(intent);  
        	    	} catch (ActivityNotFoundException e) {
        	    	     // No app handles this content type, so open the URL externally instead.
        	    	     IntentUtils.openUrl(webView.getContext(), url);
        	    	     return;
        	    	}
        	}
        });				
        /**End Download**/
        
        String navPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navPage = intent.getStringExtra("com.dalvitix.dev28.hymnplayer.NAVIGATION_PAGE");
        }

        if ((navPage != null) && ! navPage.equals("")) {
            String url = "file:///android_asset/Html82781" + navPage;
            webView.loadUrl(url);
        } else if (bundle != null) {
            // Saved state is restored only when no page was requested, so an explicit navigation
            // replaces the saved back stack.
            webView.restoreState(bundle);            
        } else {    	
           webView.loadUrl(getString(R.string.Html82781_webview_content));
        }

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }
	    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
    	super.onSaveInstanceState(outState);
    	// Stores the back/forward list so onCreate can rebuild it with restoreState.
    	webView.saveState(outState);
    }
    
    /** Callbacks **/
	private final class WebChromeClientImpl extends WebChromeClient {
		@Override
		public final void onExceededDatabaseQuota(final String url, final String databaseIdentifier,
				final long currentQuota, long estimatedSize, final long totalUsedQuota, final WebStorage.QuotaUpdater quotaUpdater){
			// Grants twice the size the page estimated; an estimate of 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2L);
		}
		
		@Override  
		public final void onGeolocationPermissionsShowPrompt (String origin, GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// Both fine and coarse location must already be granted for the origin to be
				// allowed at once; the decision is not retained.
				if (ContextCompat.checkSelfPermission(Html82781.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&& ContextCompat.checkSelfPermission(Html82781.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
						// Granted
						callback.invoke(origin, true, false);
					} else {
						// The callback is kept because the permission answer arrives later, in
						// onRequestPermissionsResult.
						pendingGeoCallback = callback;
						pendingGeoOrigin = origin;
						// When neither permission needs a rationale the system request is shown
						// directly; otherwise an explanation dialog comes first.
						if (!ActivityCompat.shouldShowRequestPermissionRationale(Html82781.this, Manifest.permission.ACCESS_FINE_LOCATION) 
								&& !ActivityCompat.shouldShowRequestPermissionRationale(Html82781.this, Manifest.permission.ACCESS_COARSE_LOCATION)) { //Should we show an explanation?
							ActivityCompat.requestPermissions(Html82781.this, locationPermissions, 1);							
						} else {
							// Explain to user why we need permission
							String msg = getString(R.string.location_permission_request);
							// OK goes on to the system request; Cancel denies the stored origin.
							final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html82781.this, locationPermissions, 1);						
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
									}
								}
							};
							// Dismissing the dialog with Back or an outside tap also denies, so
							// the page still gets an answer.
							final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
								}
							};		
							new AlertDialog.Builder(Html82781.this)
								.setMessage(msg)
								.setPositiveButton(android.R.string.ok, listener)
								.setNegativeButton(android.R.string.cancel, listener)
								.setOnCancelListener(cancelListener)
								.create()
								.show();
						}
					}
				} else {
					// Geolocation disabled: deny immediately without remembering the choice.
					callback.invoke(origin, false, false);
				}
			}
	}

    /** WebViewClient **/
    private final class WebPageClient extends WebViewClient {
    	/**
    	 * Updated by each routing decision; the about:blank branch of handleUrlLoading reads it to
    	 * find where navigation was headed.
    	 */
    	String lastLoadedUrl = "";   //Keeps track of clicked links
    	
    	/**
    	 * Acts only when the failing URL is the main page; errors on images or scripts leave the
    	 * page alone. Loading about:blank does not overwrite currentUrl, so Retry reloads the page
    	 * that failed.
    	 */
    	private void handleLoadError(final WebView view, final String failingUrl) {
    		// Ensure the error applies to the main URL and not an embedded resource's URL.
    		if ((currentUrl != null) && currentUrl.equals(failingUrl)) {
    			// Replace the error page with a blank page
    			view.loadUrl("about:blank");
    			// As long as the activity is still visible, show message about connection error and re-try the original URL.
		    	if (resumed && !isFinishing()) {
		    		final AlertDialog.Builder builder = new AlertDialog.Builder(Html82781.this);
		    		builder.setTitle("No Internet connection");
		    		builder.setMessage("Please check your connection and try again.");
		    		builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
		    			@Override
		    			public void onClick(DialogInterface dialog, int which) {
		    				if (currentUrl != null) {
		    					view.loadUrl(currentUrl);
		    				}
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
    		// about:blank is excluded so the error page never becomes the URL that Retry and
    		// Refresh reload.
    		if (!url.equals("about:blank")) {
    			currentUrl = url;
    		}
    		pageLoading = true;
    		startRefreshIndicator();
    	 }
    	 
    	 @Override
    	 public void onPageFinished(WebView view, String url) {
    		pageLoading = false;
    		if (refreshMenuItem != null) {
    			// Collapsing the action view stops the refresh indicator started in onPageStarted.
    			MenuItemCompat.collapseActionView(refreshMenuItem);
    		}

    		// Writes in-memory cookies to storage after every page load.
    		CookieSyncManager.getInstance().sync();
    			
    		// The whole back/forward list is cleared once the blank error page finishes, so Back
    		// cannot land on the blank page.
    		if(url.equals("about:blank")) {
    			// Clean history after an error to ensure correct navigation behavior
    			view.clearHistory();
    		}
    	 }

    	@Override
		public final void onLoadResource(WebView view, String url) {
			return;
		}   	   	 
    	
    	@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    		handleLoadError(view, failingUrl);
		}

    	@TargetApi(Build.VERSION_CODES.N)
    	@Override
    	public void onReceivedError (WebView view, WebResourceRequest request, WebResourceError error) {
    		// Request-based overload; it also reports subresource failures, which handleLoadError
    		// filters out by comparing with currentUrl.
    		handleLoadError(view, request.getUrl().toString());
    	}

    	@Override
    	public final WebResourceResponse shouldInterceptRequest(WebView view, String url) { 
    		return super.shouldInterceptRequest(view, url);
    	}    	
    	
    	/**
    	 * For API 23 and lower
    	 */
    	@Override 
    	public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is blocked and only recorded.
			if ((url == null) || url.equals("")) {
    			lastLoadedUrl = url;
    			return true;
    		} else {
    			return handleUrlLoading(view, Uri.parse(url));
    		}
    	}
    	
    	/**
    	 * For API 24 and higher
    	 */
    	@TargetApi(Build.VERSION_CODES.N)
    	@Override
    	public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    		return handleUrlLoading(view, request.getUrl());
    	}

    	/**
    	 * Records the URL before trying, so a later about:blank can re-dispatch it. A zero
    	 * resource id means no toast. handleUrlLoading returns true regardless of the result, so
    	 * the WebView never loads these schemes itself.
    	 */
    	private boolean launchIntentWithFallback(final String action, Uri data, final int errorStringResId) {
    		lastLoadedUrl = data.toString();
			try {
				Intent intent = new Intent(action, data);
				startActivity(intent);  
				return true;
			} catch (Exception e) {
				if (errorStringResId != 0) {
					Toast.makeText(getApplicationContext(), errorStringResId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
    	}

    	/**
    	 * Returns false when no app can handle the chooser intent, after telling the user with a
    	 * toast.
    	 */
    	private boolean launchChooserIntent(Uri data, final String defaultTitle) {
    		lastLoadedUrl = data.toString();
			try {
				Intent intent = IntentUtils.createIntent(data, defaultTitle); 
				startActivity(intent);
			} catch (Exception e) {
				// No app found to handle the link
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
			return true;
    	}

		/**
		 * true means the link was handled here and the WebView must not load it; false lets the
		 * WebView load it. The order matters: app links, then fixed schemes, then external-handler
		 * mode, then the about:blank recovery.
		 */
		private boolean handleUrlLoading(final WebView view, Uri data) {
			
			final String scheme = data.getScheme();
			final String urlString = data.toString();
			
			if (UriUtils.isAppLink(data)) {
				if (!IntentUtils.openAppLink(Html82781.this, data)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(data)), Toast.LENGTH_SHORT).show();
				}
				lastLoadedUrl = data.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// Phone dialer
				launchIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(data), 5432), R.string.dialer_not_available);
				return true;
			} else if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				// SMS
				launchChooserIntent(IntentFactory.prepareUri(data, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				// Email
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(data, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				// Map
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(data, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				// Market
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(data, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				// YouTube
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(data, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (useExternalHandler) {
				// Open links outside the WebView
		    	String uri = null;
		    	Uri externalUri = null;
				try {
					if (UriUtils.canLoadInWebView(data)) {
						lastLoadedUrl = urlString;
						return false;
					}
			    	externalUri = IntentFactory.toExternalUri(data);
			    	uri = externalUri.toString();
		    		try {
		    			IntentUtils.openUrl(view.getContext(), uri);
		    		} catch (ActivityNotFoundException e) {
			            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
		    		}
		    		lastLoadedUrl = uri;
		    		return true;
		    	} catch (Exception e) {
		    		if (UriUtils.canLoadInWebView(data)) {
			    		Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(data))), Toast.LENGTH_SHORT).show();
			    		lastLoadedUrl = urlString;
		    		} else if (externalUri != null) {
			    		Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
			    		lastLoadedUrl = uri;
		    		} else {
			    		Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(data)), Toast.LENGTH_SHORT).show();
			    		lastLoadedUrl = urlString;
		    		}
		    		return true;
		    	}
			}

			// Leave the WebView's own asset page to the WebView
			if ("file:///android_asset/webkit/".equals(urlString)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(urlString)) { 
				// About blank is where we land after an app link
				data = Uri.parse(lastLoadedUrl);
				if (data != null) {
					final String lastUrlScheme= data.getScheme();
					boolean isScheme = 
		    			  "andromo".equals(lastUrlScheme)
	    			 	|| "tel".equals(lastUrlScheme)
	    			 	|| "mailto".equals(lastUrlScheme)
	    			 	|| "geo".equals(lastUrlScheme)	    			 	
	    			 	|| "market".equals(lastUrlScheme)	    			 	
	    			 	|| "vnd.youtube".equals(lastUrlScheme) 	
	    			 	|| "sms".equals(lastUrlScheme) 	
	    			 	|| "smsto".equals(lastUrlScheme);
					 
					
					if (isScheme) {
						handleUrlLoading(view, data);
						return true;
					}
				}
				view.loadUrl(lastLoadedUrl);
				return true;
		    }
		    // Ordinary links are recorded and loaded by the WebView.
		    lastLoadedUrl = urlString;
		    return false; 
    	}
    }
      
    protected final void startRefreshIndicator() {
   	 	if (refreshMenuItem != null) {
	        // Expanding the refresh item's action view is what shows the loading indicator.
	        MenuItemCompat.expandActionView(refreshMenuItem);
   	 	}
    }
    
    @Override 
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history first and leaves the activity only when there is
        // none.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView.canGoBack()) {
            this.webView.goBack();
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
        // Inflate the currently selected menu XML resource.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // The menu may be built after onPageStarted has fired, so the indicator is restarted here
        // when a load is already under way.
        refreshMenuItem = menu.findItem(R.id.refresh);
    	if (pageLoading) {
    		startRefreshIndicator();
    	}
    	
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
           case R.id.refresh:
               if (webView != null)  {
            	   // currentUrl is loaded instead of reload() because after an error the WebView
            	   // shows about:blank, and reload() would only reload the blank page.
            	   if (currentUrl != null) {
            		   webView.loadUrl(currentUrl);
            	   } else {
            		   webView.reload();            		   
            	   }
               }
               return true;
        }
         return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	switch (requestCode) {
    	// Code 1 is the geolocation request issued from the chrome client.
    	case 1:
    		if ((pendingGeoCallback != null) && (pendingGeoOrigin != null)) {
    			boolean allowed = true;
    			// Allowed only if every result is granted; an empty result array, as from an
    			// interrupted request, counts as denied.
    			if (grantResults.length > 0)  {
    				for (int result : grantResults)  {
    					if (result != PackageManager.PERMISSION_GRANTED) {
    						allowed = false;
    						break;
    					}
    				}
    			} else {
    				allowed = false;
    			}
    			pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
    			// Cleared so a later result cannot answer an old prompt again.
    			pendingGeoCallback = null;
    			pendingGeoOrigin = null;
    			return;
    		}
    		// Fall-through
    	default:
    		// Reached for other request codes and for code 1 when no prompt is pending.
    		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    	}
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// Pauses the WebView by looking up its no-argument method by name; a missing method or a
    	// failed call is silently skipped.
    	invokeWebViewMethod("onPause");
 		// Cookie syncing stops while paused and restarts in onResume.
 		CookieSyncManager.getInstance().stopSync();
 		resumed = false;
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
		// Loads a fresh content ad into the same container that onCreate used.
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	private void invokeWebViewMethod(final String method) {
		if (webView != null) {
			try {
				// Only public no-argument methods are found, and the call runs on this activity's
				// WebView.
				WebView.class.getMethod(method).invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}
	
}
