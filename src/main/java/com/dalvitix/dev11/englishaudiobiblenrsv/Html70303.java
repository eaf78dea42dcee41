/*
 * Shows HTML content in a WebView and routes the links it follows. onCreate sets up JavaScript,
 * storage, zoom and cookies, then picks a start page from a navigation extra, saved state or a
 * string resource. LinkWebViewClient records the current and last URLs, hands non-web schemes to
 * other apps as intents, and shows a retry dialog when the main page fails. The `loading` flag and
 * `refreshItem` drive the refresh spinner in the menu. ChromeHostClient grows database quotas and
 * answers geolocation prompts, keeping the callback in `geoCallback`/`geoOrigin` until
 * onRequestPermissionsResult completes it.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.annotation.TargetApi;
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

public class Html70303 extends AndromoActivity {

	/**
	 * Static, so all instances share one helper; isAdEnabled asks it with the key "none".
	 */
	private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

	WebView webView;
	MenuItem refreshItem;
	/**
	 * Last URL whose load started, except about:blank. The refresh item and handleError both read
	 * it, so after an error it still names the page that failed.
	 */
	private String currentUrl;
	
    int pendingIndex = -1;
	private int lastIndex = -1;
	
	@Override
	protected final boolean isAdEnabled() {
		return helper.isEnabled(this, "none");
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Html70303_activity_title);
	}
	
	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.webview_main);
	}
	
	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActivityTitle(R.string.Html70303_activity_title);
			
	    // Must run before the CookieSyncManager.getInstance() calls in onPause, onResume and
	    // onPageFinished, because getInstance throws IllegalStateException until an instance has
	    // been created.
	    CookieSyncManager.createInstance(this);
	    webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeHostClient());
	    // Field initializers run before onCreate, so this reads the declared value of
	    // geolocationEnabled.
	    if(geolocationEnabled) {
		    webView.getSettings().setGeolocationEnabled(true);
		}
	    webView.setWebViewClient(new LinkWebViewClient());
	    webView.getSettings().setJavaScriptEnabled(true);
	    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and third-party cookie settings only exist from Lollipop onward,
		// hence the version guard.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// One flag drives all four zoom-related settings. The on-screen zoom buttons stay hidden,
		// so pinch zoom is the only visible control.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// Downloads go to whatever app can view the URL with its MIME type; if none resolves, the
		// URL is opened in a browser instead.
		webView.setDownloadListener(new DownloadListener() {
		    @Override
		    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
		                                long contentLength) {
		        Intent i = new Intent(Intent.ACTION_VIEW); 
		        i.setDataAndType(Uri.parse(url), mimetype); 
		        try {
		        	startActivity(i);
		        } catch (android.content.ActivityNotFoundException anfe) {
		        	ExternalIntents.openInBrowser(webView.getContext(), url);
		        }
		    }
		});

		String sequence = "";

		Intent intent = getIntent();
		if(intent != null) {
			sequence = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.NAVIGATION_PAGE");
		}
		
	    if(sequence != null && !sequence.equals("")) {
	    	String url = "file:///android_asset/Html70303" + sequence;
	    	webView.loadUrl(url);
		} else if(savedInstanceState != null) {
			webView.restoreState(savedInstanceState); 
	    } else {
	    	String home = getString(R.string.Html70303_webview_content);
			webView.loadUrl(home);
		}
	    
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	    // Saves the WebView's back/forward list so that onCreate can restore it when no navigation
	    // extra arrives.
	    webView.saveState(outState);
	}

	/**
	 * True between onResume and onPause; handleError only shows its dialog while this is set.
	 */
	private boolean resumed;
	
	@Override
	protected void onPause() {
		super.onPause();
		// The WebView's own onPause/onResume are called by name through reflection, so a platform
		// without them just skips the call.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	protected void onDestroy() {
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
	public final void reloadAds() {
		super.reloadAds();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	// Calls a no-argument WebView method by reflection, ignoring any failure
	private void invokeWebViewMethod(String method) {
		// webView is assigned in onCreate; the guard covers calls made before that.
		if(webView != null) {
			try {
				Method m = WebView.class.getMethod(method);
				m.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			} 
		}
     }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// A page may start loading before the menu exists, so the `loading` flag lets the spinner
		// catch up here.
		if(loading) {
			startRefresh();
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Reloads currentUrl when it is known. After an error has blanked the view, this reloads
		// the failed page, not about:blank.
		if(itemId == R.id.refresh) {
			if(webView != null) {
				if(currentUrl != null) {
					webView.loadUrl(currentUrl);
				} else {
					webView.reload();
				}
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	// When true, links are opened outside the WebView
	private boolean handleExternally = true;
	/**
	 * Set by onPageStarted and cleared by onPageFinished; read when the menu is built.
	 */
	private boolean loading = false;
	private boolean geolocationEnabled = false;
	
	protected final void startRefresh() {
		if(refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back steps through WebView history first and only leaves the activity when no earlier
	    // page exists.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
	        webView.goBack();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}

	@Override
	protected final String getActivityType() {
		return "HTML Archive";
	}
	
	private final class LinkWebViewClient extends WebViewClient {
		private LinkWebViewClient() {
			super();
		}

		/**
		 * Last URL that handleUrl dealt with. An about:blank navigation replays it in non-external
		 * mode.
		 */
		String lastUrl = "";

		private void handleError(final WebView view, String url) {
			// Only failures of the main page (currentUrl) react; failures of other resources are
			// ignored. Because onPageStarted skips about:blank, currentUrl keeps the failed URL,
			// so Retry reloads the right page.
			if(currentUrl != null && currentUrl.equals(url)) {
				// Stop resource loading
				view.loadUrl("about:blank");
				// Try to show error
				if(resumed) {
					// No dialog is tried while the activity is paused or closing; the error then
					// leaves only the blank page.
					if(!isFinishing()) {
						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html70303.this);
						builder.setTitle("No Internet connection");
						builder.setMessage("Please check your connection and try again.");
						builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(currentUrl != null) {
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
						android.support.v7.app.AlertDialog alert = builder.create();
						alert.show();
					}
				}
			}
		}
			
		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Skipping about:blank keeps currentUrl on the real page after handleError blanks the
			// view.
			if(!url.equals("about:blank")) {
				currentUrl = url;
			}
			loading = true;
			startRefresh();
		}
	
		@Override
		public final void onPageFinished(WebView view, String url) {
			loading = false;
			if(refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			CookieSyncManager.getInstance().sync();
			// Clears the back history once the blank page has loaded, so the back key leaves the
			// activity instead of stepping through old history.
			if(url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public final void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
			// The legacy callback gives the failing URL directly; the request-based overload below
			// takes it from the request. Both end in handleError.
			handleError(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final void onReceivedError(final WebView view, WebResourceRequest req, WebResourceError rerr) {
			rerr.getErrorCode();
			handleError(view, req.getUrl().toString());
		}
		
		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is swallowed (returns true) and stored as lastUrl.
			if(url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			return handleUrl(view, Uri.parse(url));
		}
		
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
			// The request-based overload passes the URI straight on, without the empty-URL check.
			return handleUrl(view, req.getUrl());
		}

		@Override
		public final void onLoadResource(WebView view, String url) {
		}

		/**
		 * Launches an intent with the given action. On any exception it shows textResId, unless
		 * that is 0, and returns false; handleUrl claims the URL either way.
		 */
		private boolean startActivityForScheme(String scheme, Uri uri, int textResId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(scheme, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if(textResId != 0) {
					Toast.makeText(getApplicationContext(), textResId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}
		
		/**
		 * Builds the intent through ExternalIntents.createIntent with the original scheme; on any
		 * failure it shows the generic "no app found" toast.
		 */
		private boolean startIntent(Uri uri, String origScheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = ExternalIntents.createIntent(uri, origScheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		
		/**
		 * Returns true when the URL was dealt with here and the WebView must not load it, false to
		 * let the WebView load it. Checks run in order: app links, then tel, sms/smsto, mailto,
		 * geo, market and vnd.youtube, and finally the external or in-WebView branch.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();
			if(UriUtils.isAppLink(uri)) {
				if(!ExternalIntents.openAppLink(Html70303.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} else if("tel".equals(scheme)) {
				// tel URIs are normalized before rewriting; the other schemes are rewritten as
				// they are.
				startActivityForScheme(Intent.ACTION_DIAL, IntentFactory.rewriteUri(UriUtils.normalize(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if(!handleExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				startIntent(IntentFactory.rewriteUri(uri, 5432), scheme);
				return true;
			} else if("mailto".equals(scheme)) {
				startActivityForScheme(Intent.ACTION_VIEW, IntentFactory.rewriteUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if("geo".equals(scheme)) {
				startActivityForScheme(Intent.ACTION_VIEW, IntentFactory.rewriteUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if("market".equals(scheme)) {
				startActivityForScheme(Intent.ACTION_VIEW, IntentFactory.rewriteUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if("vnd.youtube".equals(scheme)) {
				startActivityForScheme(Intent.ACTION_VIEW, IntentFactory.rewriteUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if(handleExternally) {
				Uri browserUri = null;
				String browserUrl = null;
				try {
					if(UriUtils.isLocalUrl(uri)) {
						lastUrl = url;
						return false;
					} else {
						browserUri = IntentFactory.toExternalUri(uri);
						browserUrl = browserUri.toString();						
						try {
							ExternalIntents.openInBrowser(view.getContext(), browserUrl);
						} catch (android.content.ActivityNotFoundException anfe) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastUrl = browserUrl;
						return true;
					}
				} catch(Exception e) {
					// Exception caught below
				}
				// The toast uses the most specific URI available: the local URL, else the
				// converted browser URI if it was built, else the raw URI.
				if(UriUtils.isLocalUrl(uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
					lastUrl = url;
				} else if(browserUri != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(browserUri)), Toast.LENGTH_SHORT).show();
					lastUrl = browserUrl;
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
					lastUrl = url;
				}
				return true;
			} else {
				// In-WebView mode: the WebView loads ordinary URLs itself.
				if("file:///android_asset/webkit/".equals(url)) {
					// Dealing with a webkit page
					return false;
				} else if("about:blank".equalsIgnoreCase(url)) {
					boolean handled = false;
					Uri lastUri = Uri.parse(lastUrl);
					if(lastUri != null) {
						String lastScheme = lastUri.getScheme();
						if("andromo".equals(lastScheme)
								|| "tel".equals(lastScheme)
								|| "mailto".equals(lastScheme)
								|| "geo".equals(lastScheme)
								|| "market".equals(lastScheme)
								|| "vnd.youtube".equals(lastScheme)
								|| "sms".equals(lastScheme)
								|| "smsto".equals(lastScheme)) {
							handled = true;
						}
					}
					if(handled) {
						handleUrl(view, lastUri);
					} else {
						view.loadUrl(lastUrl);
					}
					return true;
				} else {
					// Any other URL is recorded and left to the WebView.
					lastUrl = url;
					return false;
				}
			}
		}
	}

	/**
	 * Both location permissions are requested together under request code 1, which
	 * onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION };
	/**
	 * Pending geolocation prompt: set when permission must be asked for, and cleared once the
	 * answer is passed on.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	private boolean zoomEnabled = true;

	private final class ChromeHostClient extends WebChromeClient {
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier,
				long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size; for an estimate of 5 MB the new quota is 10 MB.
			quotaUpdater.updateQuota(2 * estimatedSize);
		}

		@Override
		public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback){
			if(geolocationEnabled) {
				// Grant permission if we already have all required permissions
				if(android.support.v4.content.ContextCompat.checkSelfPermission(Html70303.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
				   android.support.v4.content.ContextCompat.checkSelfPermission(Html70303.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					// Grants with retain=false, so the WebView does not remember the grant for
					// this origin.
					callback.invoke(origin, true, false);
				} else {
					// Stored for the dialog listeners and for onRequestPermissionsResult, which
					// answer the prompt later.
					geoCallback = callback;
					geoOrigin = origin;
					// The rationale is shown if either permission needs it. OK requests the
					// permissions; Cancel or dismissing the dialog denies the prompt.
					if(ActivityCompat.shouldShowRequestPermissionRationale(Html70303.this, android.Manifest.permission.ACCESS_FINE_LOCATION) ||
					   ActivityCompat.shouldShowRequestPermissionRationale(Html70303.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html70303.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										geoCallback.invoke(geoOrigin, false, false);
										break;
								}
							}
						};
						DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};
						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html70303.this);
						builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(onCancel);
						android.support.v7.app.AlertDialog dialog = builder.create();
						dialog.show();
					} else {
						// No explanation needed, we can request the permission.
						ActivityCompat.requestPermissions(Html70303.this, locationPermissions, 1);
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		 }
	}

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        switch (requestCode) {
			case 1: {
				// Only handles the result when a prompt is pending; otherwise it falls through to
				// super.
				if(geoCallback != null && geoOrigin != null) {
					// If request is cancelled, the result arrays are empty.
					boolean granted = false;
					// Granted only if the array is not empty and every entry is
					// PERMISSION_GRANTED. For example, [GRANTED, DENIED] gives false, and an empty
					// (cancelled) result also gives false.
					if (grantResults.length > 0) {
						granted = true;
						for(int i : grantResults) {
							if(i != PackageManager.PERMISSION_GRANTED) {
								granted = false;
								break;
							}
						}
					}
					geoCallback.invoke(geoOrigin, granted, false);
					// Cleared so that a later result with code 1 cannot answer the same prompt
					// twice.
					geoCallback = null;
					geoOrigin = null;
					return;
				}
				break;
			}
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
