/*
 * Shows bundled or remote HTML pages in a WebView inside an ad-capable activity, with fields for
 * the current URL, the loading flag and a pending location request that are shared with two inner
 * clients. onCreate configures the WebView, then picks the first page from an intent extra naming
 * a path under the app's asset folder, from saved state, or from a string resource, in that order.
 * The chrome client answers database-quota and geolocation prompts, handing the latter to
 * onRequestPermissionsResult when runtime permission is missing. The view client tracks currentUrl
 * and loading for the refresh menu item, replaces a failed current page with about:blank plus a
 * retry dialog, and sends special link schemes to other apps through intents.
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

public class Html70306 extends AndromoActivity
{
	/**
	 * Assigned in onCreate; the refresh handler and invokeWebViewMethod still check it for null
	 * before use.
	 */
	WebView webView;
	/**
	 * Null until onCreateOptionsMenu runs, so every use checks it first.
	 */
	MenuItem refreshMenuItem;
	int pendingIndex = -1;
	/**
	 * True between onResume and onPause; the connection error dialog is only shown while it is
	 * true.
	 */
	private boolean resumed;
	private int lastPosition = -1;
	/**
	 * Initialised to false and not reassigned in this class, so in handleUrl the sms branch
	 * applies and the external-browser branch is skipped.
	 */
	private boolean openLinksExternally = false;
	/**
	 * Set when a page starts and cleared when it finishes; read in onCreateOptionsMenu so a menu
	 * built mid-load still shows the refresh item expanded.
	 */
	private boolean loading = false;
	/**
	 * Gates both the WebView geolocation setting and the chrome client prompt handler; while false
	 * every site's location request is answered with a denial.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Holds the WebView's geolocation request while a permission dialog is up; set together with
	 * pendingGeoOrigin and answered later in onRequestPermissionsResult.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	
	/**
	 * Both location permissions are requested together under the LOCATION_PERMISSION request code.
	 */
	private static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
	private String currentUrl;
	private static final int LOCATION_PERMISSION = 1;
	/**
	 * URL that handleUrl lets the WebView load directly, without recording it in lastUrl.
	 */
	private static final String attributionExceptions = "file:///android_asset/webkit/";

	@Override
	protected final boolean isAdEnabled()
	{
		return helper.isEnabled(this, "none");
	}
	
	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected final String getActivityType()
	{
		return "HTML Archive";
	}
	
	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Html70306_activity_title);
	}
	
	@Override
	protected final void setContentLayout()
	{
		this.setContentView(R.layout.webview_main);
	}
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);
		
		setActivityTitle(R.string.Html70306_activity_title);
		
		// The CookieSyncManager instance must exist before onResume, onPause and onPageFinished
		// call getInstance on it.
		CookieSyncManager.createInstance(this);

		webView = (WebView)findViewById(R.id.webView1);
		
		webView.setWebChromeClient(new ArchiveChromeClient());
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient( new ArchiveWebViewClient() );
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		
		webView.getSettings().setLightTouchEnabled(true); 

		// Configure database options for JavaScript
		webView.getSettings().setDatabaseEnabled(true);
		// Places JavaScript databases in the app's private data directory, built from the package
		// name.
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");

		// Configure HTML5 options
		webView.getSettings().setDomStorageEnabled(true);

		// Mixed-content mode and the third-party cookie switch only exist from Lollipop on, so
		// older devices skip both calls.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);

		// The single zoomEnabled flag turns built-in zoom, zoom support, overview mode and wide
		// viewport on or off together; on-screen zoom buttons stay hidden, leaving pinch zoom
		// only.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are not saved by the WebView; they are handed to another app as a view intent
		// carrying the reported MIME type, falling back to the browser when no app accepts that
		// type.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent myIntent = new Intent(Intent.ACTION_VIEW);
				myIntent.setDataAndType(Uri.parse(url), mimetype);

				try {
					startActivity(myIntent);
				}
				catch(ActivityNotFoundException e) {
					ExternalIntents.openInBrowser(webView.getContext(), url);
				}
			}
		});
		
		String loadDynamic = "";
		if(getIntent() != null)
			loadDynamic = getIntent().getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.NAVIGATION_PAGE");

		if(loadDynamic != null && !loadDynamic.equals("")) {
			String absUrl = "file:///android_asset/Html70306" + loadDynamic;
			webView.loadUrl(absUrl);
		} else if(savedInstanceState != null)
			webView.restoreState(savedInstanceState);
		else
			webView.loadUrl(getString(R.string.Html70306_webview_content));

		LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, contentLayout, AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Stores the WebView's back/forward history so onCreate can rebuild it with restoreState
		// when no navigation extra is given.
		webView.saveState(savedInstanceState);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {

		// Only a location request with a callback still waiting is handled here; anything else
		// goes to the superclass.
		if(requestCode == LOCATION_PERMISSION && pendingGeoCallback != null && pendingGeoOrigin != null) {
			boolean allowed = false;

			// An empty result array, as when the request is interrupted, counts as denied, and
			// every entry must be granted: fine granted but coarse denied gives false.
			if(grantResults.length > 0) {
				allowed = true;
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						allowed = false;
						break;
					}
				}
			}

			// The third argument false tells the WebView not to remember the decision, so the
			// origin is asked again next time.
			pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);
			// Clearing both fields stops a later permission result from answering the same
			// callback twice.
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		} else
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	protected final void showRefreshItem()
	{
		// Expanding the item's action view marks a load in progress; onPageFinished collapses it
		// again.
		if (refreshMenuItem != null)
			MenuItemCompat.expandActionView(refreshMenuItem);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // The back key first walks back through WebView history, and only when there is none does
	    // the activity handle it.
	    if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
	        webView.goBack();
	        return true;
	    }

	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
	}
	
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		this.getMenuInflater().inflate( R.menu.webview_options_menu, menu );

		refreshMenuItem = menu.findItem(R.id.refresh);

		// A page can start loading before the menu exists, so the expanded state is applied here
		// once the item is found.
		if (loading)
			showRefreshItem();

	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		int id = item.getItemId();
		switch(id)
		{
		case R.id.refresh:
			if (webView != null) {
				// Reloading currentUrl rather than calling reload matters after a load error: the
				// view then shows about:blank, while currentUrl still holds the failed page
				// because onPageStarted never records about:blank.
				if (currentUrl != null) {
					webView.loadUrl(currentUrl);
				} else
					webView.reload();
			}
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Pauses the WebView through reflection, so a missing or failing method is ignored rather
		// than stopping the lifecycle call.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		// Marks the activity as backgrounded so load errors arriving now do not open a dialog.
		resumed = false;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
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
	public final void reloadAds()
	{
		super.reloadAds();
		
		// Loads a fresh content ad into the same layout used in onCreate.
		LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, contentLayout, AdConfig.AdPlacement.CONTENT);
	}
	
	// Calls a no-argument WebView method by name, ignoring failures
	private void invokeWebViewMethod(String name)
	{
		if(webView != null)
		{
			try 
			{
				// getMethod finds only public methods with no parameters; a missing method, an
				// access error or an exception thrown inside the call are all swallowed.
				Method method = WebView.class.getMethod(name);
				method.invoke(webView);
			} 
			catch (NoSuchMethodException e) { } 
			catch (IllegalAccessException e) { }
			catch (InvocationTargetException e) { }
		}
	}

	private final class ArchiveChromeClient extends WebChromeClient
	{
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// Grants twice the estimated size, so a database estimated at 5 MB gets a 10 MB quota.
			quotaUpdater.updateQuota(2 * estimatedSize);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if(geolocationEnabled) {
				// Missing either permission triggers a request; with both already granted, the
				// origin is allowed straight away below.
				if (ContextCompat.checkSelfPermission(Html70306.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
						ContextCompat.checkSelfPermission(Html70306.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;

					// When the system says an explanation is due, a dialog comes first: OK
					// requests the permissions, with the answer arriving in
					// onRequestPermissionsResult, while Cancel or dismissing it denies the origin
					// at once.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html70306.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Html70306.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

						String message = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html70306.this, locationPermissions, LOCATION_PERMISSION);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};

						new AlertDialog.Builder(Html70306.this)
								.setMessage(message)
								.setPositiveButton(android.R.string.ok, buttonListener)
								.setNegativeButton(android.R.string.cancel, buttonListener)
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
									}
								}).create().show();

						// Returning here leaves the callback unanswered for now; it is answered by
						// the dialog buttons or by the permission result.
						return;
					} else {
						ActivityCompat.requestPermissions(Html70306.this, locationPermissions, LOCATION_PERMISSION);
						return;
					}
				}

				callback.invoke(origin, true, false);
			} else
				callback.invoke(origin, false, false);
		}
	}

	/**
	 * lastUrl holds the most recent URL this client routed, which lets an about:blank navigation
	 * replay the previous intent or page.
	 */
	private final class ArchiveWebViewClient extends WebViewClient
	{

		String lastUrl = "";
		
		@Override
		public void onReceivedError(WebView view, int code, String message, String url)
		{
			// The older and the request-based error callbacks both lead to the same dialog logic.
			showConnectionErrorDialog(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			showConnectionErrorDialog(view, request.getUrl().toString());
		}

		private void showConnectionErrorDialog(final WebView view, String url) {

			// Only an error for the page currently shown counts; failures of subresources with
			// other URLs are ignored. Loading about:blank replaces the error page, and
			// onPageFinished then clears history so back does not return to it.
			if (currentUrl != null && currentUrl.equals(url)) {
				view.loadUrl("about:blank");
				// The dialog is only built while the activity is resumed and not finishing; the
				// blank page is loaded either way.
				if (resumed && !isFinishing()) {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Html70306.this);

					alertDialogBuilder.setTitle("No Internet connection");
					alertDialogBuilder.setMessage("Please check your connection and try again.");

					alertDialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// Retry reloads currentUrl, which still names the failed page because
							// about:blank is never stored there.
							if (currentUrl != null) {
								view.loadUrl(currentUrl);
							}
						}
					});
					alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});

					alertDialogBuilder.create().show();
				}
			}
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// Remember the URL unless we're loading "about:blank", then show the refresh icon
			if (!url.equals("about:blank"))
				currentUrl = url;
			// Marks the load as started so a menu created later still shows the refresh item
			// expanded.
			loading = true;
			showRefreshItem();
		}
		
		@Override
		public void onPageFinished(WebView view, String url)
		{
			loading = false;
			if (refreshMenuItem != null)
				MenuItemCompat.collapseActionView(refreshMenuItem);

			// Flushes cookies to storage after every finished page.
			CookieSyncManager.getInstance().sync();

			// Clear the back stack if we loaded "about:blank"
			if (url.equals("about:blank"))
				view.clearHistory();
		}

		
		@Override
		public void onLoadResource(WebView view, String url)
		{

		}
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// A null or empty URL is consumed without loading anything.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}

			// Both shouldOverrideUrlLoading variants hand the parsed URI to handleUrl, which
			// decides between an external intent and an in-view load.
			return handleUrl(view, Uri.parse(url));
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}

		/**
		 * Records the URI in lastUrl before starting, so the about:blank path can repeat it; any
		 * exception shows the given message unless the id is 0, and returns false.
		 */
		private boolean launchIntent(String action, Uri uri, int errorMessageResId) {
			lastUrl = uri.toString();

			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception ex) {
				if (errorMessageResId != 0) {
					Toast.makeText(getApplicationContext(), errorMessageResId, Toast.LENGTH_SHORT).show();
				}
			}
			return false;
		}

		/**
		 * Like launchIntent, but the intent comes from ExternalIntents for the given scheme, and a
		 * failure always shows the generic no-app message.
		 */
		private boolean launchIntentForScheme(Uri uri, String scheme) {
			lastUrl = uri.toString();

			try {
				Intent intent = ExternalIntents.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception ex) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		@SuppressWarnings("deprecation")
		private boolean handleUrl(WebView view, Uri uri) {
			// Check for scheme-dependent behavior
			String scheme = uri.getScheme();
			String urlString = uri.toString();

			// App links go to ExternalIntents; success or failure, the link is consumed and the
			// WebView loads nothing.
			if(UriUtils.isAppLink(uri)) {
				if (!ExternalIntents.openAppLink(Html70306.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}

				lastUrl = uri.toString();
				return true;
			} else if("tel".equals(scheme)) {
				// Phone links are normalised and rewritten, then open the dialer rather than
				// placing a call.
				uri = IntentFactory.rewriteUri(UriUtils.normalize(uri), 5432);

				launchIntent(Intent.ACTION_DIAL, uri, R.string.dialer_not_available);
				return true;
			} else if(!openLinksExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				uri = IntentFactory.rewriteUri(uri, 5432);
				launchIntentForScheme(uri, scheme);
				return true;
			} else if("mailto".equals(scheme)) {
				uri = IntentFactory.rewriteUri(uri, 5418);

				launchIntent(Intent.ACTION_VIEW, uri, R.string.no_email_clients_configured);
				return true;
			} else if("geo".equals(scheme)) {
				uri = IntentFactory.rewriteUri(uri, 5418);

				launchIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_map_location);
				return true;
			} else if("market".equals(scheme)) {
				uri = IntentFactory.rewriteUri(uri, 5432);

				launchIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_market_link);
				return true;
			} else if("vnd.youtube".equals(scheme)) {
				uri = IntentFactory.rewriteUri(uri, 5383);

				launchIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_url);
				return true;
			} else if(openLinksExternally) {
				// Open other links in an external app unless they should stay in the web view
				String finalLinkString = null;
				Uri finalUri = null;

				try
				{
					// Local URLs stay in the WebView even when links open externally.
					if(UriUtils.isLocalUrl(uri)) {
						lastUrl = urlString;
						return false;
					}

					// Other links are converted and opened in the browser; a missing browser only
					// shows a toast inside, while other exceptions reach the outer catch.
					finalUri = IntentFactory.toExternalUri(uri);
					finalLinkString = finalUri.toString();

					try
					{
						ExternalIntents.openInBrowser(view.getContext(), finalLinkString);
					}
					catch(ActivityNotFoundException anfe)
					{
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					lastUrl = finalLinkString;

					return true;
				}
				catch(Exception e)
				{
					// The error text uses the original URI if it is local, the converted URI if
					// conversion succeeded, and otherwise the original URI.
					if(UriUtils.isLocalUrl(uri))
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = urlString;
					}
					else if(finalUri != null)
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(finalUri)), Toast.LENGTH_SHORT).show();
						lastUrl = finalLinkString;
					}
					else
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
						lastUrl = urlString;
					}

					return true;
				}
			}

			// For this one URL the method returns false at once, so lastUrl keeps its previous
			// value.
			if (!attributionExceptions.equals(urlString)) {
				// A navigation to about:blank is replaced by the last routed URL: schemes that
				// launch apps are routed again, so after a mailto link the mail app reopens, and
				// anything else is loaded in the view.
				if ("about:blank".equalsIgnoreCase(urlString)) {
					// Catch-all that re-launches the last intent URL instead of loading "about:blank"
					Uri lastUri = Uri.parse(lastUrl);
					boolean invokeUriAgain = false;
					if (lastUri != null) {
						scheme = lastUri.getScheme();
						invokeUriAgain = "andromo".equals(scheme) ||
								"tel".equals(scheme) ||
								"mailto".equals(scheme) ||
								"geo".equals(scheme) ||
								"market".equals(scheme) ||
								"vnd.youtube".equals(scheme) ||
								"sms".equals(scheme) ||
								"smsto".equals(scheme);
					}

					if (invokeUriAgain) {
						handleUrl(view, lastUri);
					} else
						view.loadUrl(lastUrl);
					return true;
				}

				// Ordinary URLs are recorded and returned as false, so the WebView loads them
				// itself.
				lastUrl = urlString;
				return false;
			} else
				return false;

		}
		
	}
}
