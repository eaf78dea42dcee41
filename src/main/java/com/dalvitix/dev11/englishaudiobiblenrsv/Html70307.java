/*
 * Shows web content inside a WebView screen. The first page comes from a navigation extra pointing
 * into bundled assets, from saved WebView state, or from a default URL in resources. WebClient
 * tracks the current and last URLs, blanks the page and offers a retry dialog when the main page
 * fails, and sends each link click through handleUrl, which passes special schemes, and non-local
 * pages when handleExternally is set, to other apps. ChromeClient answers storage quota and
 * geolocation prompts. A geolocation prompt that needs a runtime permission is parked in
 * geoCallback and geoOrigin until onRequestPermissionsResult answers it under request code 1. The
 * lifecycle methods pause and resume the WebView and cookie syncing, and the loading flag and
 * refreshItem keep the refresh action view in step with page loads.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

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

public class Html70307 extends AndromoActivity {
    int refreshMenuIndex = -1;
    /**
     * The refresh menu entry, null until onCreateOptionsMenu runs; the page callbacks expand and
     * collapse its action view as a loading indicator.
     */
    MenuItem refreshItem;
    private int lastMenuIndex = -1;
    /**
     * The last URL other than about:blank whose load started; Refresh reloads it, and
     * showRetryDialog uses it to tell a failed main page from other failures.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause; the retry dialog is only built while it is true, so no
     * dialog is shown for a screen in the background.
     */
    private boolean resumed;
    @Override protected final boolean isAdEnabled() {
        return helper.isEnabled(this, "none");
    }
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
    
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override protected final String getActivityTitle() {
        return getString(R.string.Html70307_activity_title);
    }
    @Override protected final void setContentLayout() {
        setContentView(R.layout.webview_main);
    }
    /**
     * When true, handleUrl keeps local URLs in the WebView and hands others to a browser, and
     * sms/smsto links skip the chooser branch and reach that external branch instead.
     */
    private boolean handleExternally = true;
	WebView webView;
	/**
	 * True from onPageStarted until onPageFinished; lets onCreateOptionsMenu show the indicator
	 * when the menu is built in the middle of a load.
	 */
	private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting and the prompt handler; while false, every page
     * request for location is denied at once.
     */
    private boolean geolocationEnabled = false;
    private static String[] locationPermissions = new String[]{
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    };
    private boolean zoomEnabled = true;
    /**
     * Together with geoOrigin, holds a pending location prompt across the asynchronous permission
     * request; both are cleared once onRequestPermissionsResult answers it.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    
    @Override public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Html70307_activity_title);
        CookieSyncManager.createInstance(this);
    	webView = (WebView)findViewById(R.id.webView1);
    	webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
		webView.setWebViewClient(new WebClient());
    	webView.getSettings().setJavaScriptEnabled(true);
    	webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    	webView.getSettings().setLightTouchEnabled(true);
    	webView.getSettings().setDatabaseEnabled(true);
    	// The database directory is built from the package name, e.g. a package "a.b" gives
    	// "/data/data/a.b/databases/".
    	String databaseFilePath = "/data/data/" + getPackageName() + "/databases/";
    	webView.getSettings().setDatabasePath(databaseFilePath);
        webView.getSettings().setDomStorageEnabled(true);
        
        // The mixed-content and third-party cookie settings are only available from API 21, so
        // they are applied only on those versions.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        
        // zoomEnabled drives all four zoom and viewport settings together, while the on-screen
        // zoom buttons stay hidden so pinch zoom works without them.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        
    	webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                    String contentDisposition, String mimetype,
                    long contentLength) {
                // A download is offered to any app that views its URL and MIME type; if no
                // activity accepts it, the URL opens in a browser instead.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                	startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                	ExternalIntents.openInBrowser(webView.getContext(), url);
                }
           }
    	});
    	
    	String url = "";
    	final Intent navigationIntent = getIntent();
    	if (navigationIntent != null) {
			url = navigationIntent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.NAVIGATION_PAGE");
	    }

		// getStringExtra gives null when the extra is missing, so null and "" both fall through to
		// the restore or default branch.
		if (url != null && !url.equals("")) {
			url = "file:///android_asset/Html70307" + url;
			webView.loadUrl(url);
		} else {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Html70307_webview_content));
			}
		}
		
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
		
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	// Stores the WebView back/forward state so onCreate can restore it when no navigation
    	// extra is supplied.
    	webView.saveState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 is the one ChromeClient uses; any other code, or a result with no pending
        // prompt, goes to the base class.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
            boolean permissionsGranted = false;
            // Permission counts as granted only if at least one result came back and every result
            // is granted; an empty result array is treated as a denial.
            if (grantResults.length > 0) {
                permissionsGranted = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        permissionsGranted = false;
                        break;
                    }
                }
            }
            // Passing false for retain means the answer is not remembered, so the page's next
            // location request asks again; clearing the fields afterwards stops a second answer to
            // the same prompt.
            geoCallback.invoke(geoOrigin, permissionsGranted, false);
            geoCallback = null;
            geoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Expanding the refresh item's action view shows the loading indicator; before the menu exists
     * this does nothing, and onCreateOptionsMenu catches up later.
     */
    protected final void showRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }        
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        // Back first steps through the WebView's history; only when there is nothing to go back to
        // does the activity handle the key.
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
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // onPageStarted may fire before the menu exists, so a load already under way shows the
        // indicator as soon as the item is found.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
        	showRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }
	
    @Override public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case R.id.refresh:
	        if (webView != null) {
	        	// currentUrl is loaded rather than calling reload() because after an error the
	        	// WebView holds about:blank; loading currentUrl brings the failed page back.
	        	// reload() is used only when no page has started yet.
	        	if (currentUrl != null) {
	        		webView.loadUrl(currentUrl);
	        	} else {
	        		webView.reload();
	        	}
	        }
	        return true;
	    default:
	    	return super.onOptionsItemSelected(item);
	    }
    }
    
    /**
     * WebView.onPause()
     */
    @Override protected void onPause() {
    	super.onPause();
    	// The WebView's pause and resume methods are called reflectively so a missing method is
    	// skipped; cookie syncing stops while paused, and resumed goes false so no dialog opens in
    	// the background.
    	invokeWebViewMethod("onPause");
    	CookieSyncManager.getInstance().stopSync();
    	resumed = false;
    }
    
    @Override protected void onDestroy() {
    	super.onDestroy();
    }
    
    @Override protected void onResume() {
    	super.onResume();
    	invokeWebViewMethod("onResume");
    	CookieSyncManager.getInstance().startSync();
    	resumed = true;
    }
    
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    }
    
    @Override public final void reloadAds() {
		super.reloadAds();
		// Reloads the content ad into the same layout slot that onCreate fills.
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

    private final class WebClient extends WebViewClient {
		/**
		 * The last URL handled by a link click or launch; in the non-external branch a request for
		 * about:blank is replaced by a new attempt at this URL.
		 */
		String lastUrl = "";
		
		private void showRetryDialog(final WebView view, String failingUrl) {
			// Only a failure of the main page counts, so a failing subresource does not blank the
			// page; the page is swapped for about:blank before the dialog, and Retry reads
			// currentUrl when it is clicked.
			if (currentUrl != null && currentUrl.equals(failingUrl)) {
				view.loadUrl("about:blank");
				if (resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html70307.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int which) { 
							if (currentUrl != null) {
								view.loadUrl(currentUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					
					android.support.v7.app.AlertDialog dialog = builder.create();
					dialog.show();
				}
			}
		}
		
	    @Override public final void onPageStarted(WebView view, String url, Bitmap favicon) {
	    	// about:blank is skipped so the blank page loaded after an error leaves currentUrl
	    	// pointing at the failed page for Retry and Refresh.
	    	if (!url.equals("about:blank")) {
	    		currentUrl = url;
	    	}
	    	loading = true;
	    	showRefreshItem();
	    }
	    
	    @Override public final void onPageFinished(WebView view, String url) {
	    	loading = false;
	        if (refreshItem != null) {
	            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
	        }
	        // Cookies are flushed after every finished page; when the blank page left by an error
	        // finishes, the back/forward list is cleared.
	        CookieSyncManager.getInstance().sync();
	        if (url.equals("about:blank")) {
	        	view.clearHistory();
	        }
	    }
	    
	    @Override public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	    	// Both error callback forms feed the same retry logic with the failing URL.
	    	showRetryDialog(view, failingUrl);
	    }

        @TargetApi(Build.VERSION_CODES.N)
        @Override public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
	    	error.getErrorCode();
		    showRetryDialog(view, request.getUrl().toString());
	    }
	    
	    @Override public final void onLoadResource(WebView view, String url) {
	    }
	    
	    
	    @Override public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
	    	return super.shouldInterceptRequest(view, url);
	    }
	    
	    @Override public final boolean shouldOverrideUrlLoading(WebView view, String url) {
	        // A null or empty URL is recorded and its load is cancelled by returning true.
	        if (url == null || url.equals("")) {
	            lastUrl = url;
	            return true;
	        }
	        final Uri uri = Uri.parse(url);
	        return handleUrl(view, uri);
	    }

	    @TargetApi(Build.VERSION_CODES.N)
        @Override public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
            // The request-based form routes through the same handleUrl as the string form.
            Uri uri = req.getUrl();
            return handleUrl(view, uri);
        }

        /**
         * Records the URI as lastUrl before trying it. Any failure to start the activity shows the
         * given message, unless it is 0, and returns false. The callers in handleUrl return true
         * whether it succeeds or not.
         */
        private boolean launchIntent(String action, Uri uri, int errorMessage) {
            lastUrl = uri.toString();
            try {
                final Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                if (errorMessage != 0) {
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Like launchIntent, but the intent comes from ExternalIntents.createIntent for the
         * scheme, and a failure always shows the generic message.
         */
        private boolean launchChooserIntent(Uri uri, String schemeName) {
            lastUrl = uri.toString();
            try {
                final Intent intent = ExternalIntents.createIntent(uri, schemeName);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the WebView must not load the URI and false to let it load. Checks run
         * in a fixed order: app links, then the special schemes, then either the external branch
         * or the in-WebView branch, chosen by handleExternally.
         */
        private boolean handleUrl(final WebView view, final Uri uri) {
            final String schemeName = uri.getScheme();
            final String url = uri.toString();

            if (UriUtils.isAppLink(uri)) {
                if (!ExternalIntents.openAppLink(Html70307.this, uri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                            Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            // Each special scheme is rewritten by IntentFactory before launch; tel uses
            // ACTION_DIAL, so the number is put in the dialer rather than called. Every one of
            // these returns true even when the launch fails.
            if ("tel".equals(schemeName)) {
                launchIntent(Intent.ACTION_DIAL, IntentFactory.rewriteUri(UriUtils.normalize(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!handleExternally && ("sms".equals(schemeName) || "smsto".equals(schemeName))) {
                launchChooserIntent(IntentFactory.rewriteUri(uri, 5432), schemeName);
                return true;
            } else if ("mailto".equals(schemeName)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.rewriteUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(schemeName)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.rewriteUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(schemeName)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.rewriteUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(schemeName)) {
                launchIntent(Intent.ACTION_VIEW, IntentFactory.rewriteUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (handleExternally) {
                Uri externalUri = null;
                String externalUrl = null;
                try {
                    if (UriUtils.isLocalUrl(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    externalUri = IntentFactory.toExternalUri(uri);
                    externalUrl = externalUri.toString();
                    try {
                        ExternalIntents.openInBrowser(view.getContext(), externalUrl);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(),
                                R.string.no_app_found_to_open_url,
                                Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = externalUrl;
                    return true;
                } catch (Exception ex) {
                    // On any exception the toast names the most useful form available: the local
                    // URL, the converted URL if conversion succeeded, or the original. The load is
                    // still cancelled.
                    if (UriUtils.isLocalUrl(uri)) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), 
                                Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    } else if (externalUri != null) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), 
                                Toast.LENGTH_SHORT).show();
                        lastUrl = externalUrl;
                    } else {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), 
                                Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    }
                    return true;
                }
            } else {
                // This asset URL loads directly and leaves lastUrl unchanged.
                if ("file:///android_asset/webkit/".equals(url)) {
                    return false;
                } else if ("about:blank".equalsIgnoreCase(url)) {
                    // A request for about:blank is replaced. If lastUrl used an external scheme it
                    // is handed to handleUrl again, so a mailto: lastUrl reopens the mail app;
                    // otherwise lastUrl is loaded in the WebView.
                    boolean isExternal = false;

                    final Uri lastUri = Uri.parse(lastUrl);
                    if (lastUri != null) {
                        final String scheme = lastUri.getScheme();
                        if ("andromo".equals(scheme) || "tel".equals(scheme) ||
                                "mailto".equals(scheme) || "geo".equals(scheme) ||
                                "market".equals(scheme) || "vnd.youtube".equals(scheme) ||
                                "sms".equals(scheme) || "smsto".equals(scheme)) {
                            isExternal = true;
                        }
                    }

                    if (isExternal) {
                        handleUrl(view, lastUri);
                    } else {
                        view.loadUrl(lastUrl);
                    }
                    return true;
                }
                // Any other URL is recorded and loaded by the WebView itself.
                lastUrl = url;
                return false;
            }
        }
	}

    // Calls a no-argument WebView method by reflection, ignoring failures
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Class<WebView> webViewClass = WebView.class;
                // getMethod finds only public methods, including inherited ones; each failure type
                // is swallowed so the lifecycle callback carries on.
                Method method = webViewClass.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException ex) {
            } catch (IllegalAccessException ex) {
            } catch (InvocationTargetException ex) {
            }
        }
    }
    
	private final class ChromeClient extends WebChromeClient {
	    @Override public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
	        // Grants twice the estimated size each time the quota is exceeded, e.g. an estimate of
	        // 5 MB asks for 10 MB.
	        quotaUpdater.updateQuota(estimatedSize * 2);
	    }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // With both location permissions already held, the origin is allowed at once,
                // without retaining the choice.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html70307.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        android.support.v4.content.ContextCompat.checkSelfPermission(Html70307.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // The prompt is parked so onRequestPermissionsResult, or the dialog below, can
                    // answer it later.
                    geoCallback = callback;
                    geoOrigin = origin;
                    // If neither permission needs a rationale, the system request goes out
                    // directly; otherwise an explanation dialog comes first.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Html70307.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(Html70307.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Html70307.this, locationPermissions, 1);
                    } else {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // OK makes the same system request, answered later in
                                // onRequestPermissionsResult; Cancel, or dismissing the dialog,
                                // denies the origin at once.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html70307.this, locationPermissions, 1);
                                        break;
                                }
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Html70307.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        geoCallback.invoke(geoOrigin, false, false);
                                    }
                                }).create().show();
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
	}

    @Override
    protected final String getActivityType() {
        // Fixed activity type string returned to the base class.
        return "HTML Archive";
    }}
