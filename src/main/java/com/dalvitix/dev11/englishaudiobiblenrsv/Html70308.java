package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

/**
 * Activity that shows HTML content in a WebView, hands special-scheme links to other apps, and
 * answers page geolocation prompts through runtime permissions.
 */
public class Html70308
extends AndromoActivity
{
	/**
	 * Both permissions are requested together with request code 1, and the page gets location only
	 * if every one of them is granted.
	 */
	private static String[] locationPermissions={"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

	/**
	 * An ActivityHelper instance that can be used to perform Andromo-specific
	 * functions within this activity.
	 */
	private static AndromoActivity.ActivityHelper sharedHelper = new AndromoActivity.ActivityHelper();

	/** The internal WebView instance used by this activity. */
	WebView webView;

	/** The refresh item in the action bar. */
	MenuItem refreshItem;

	/** The page currently being displayed within the WebView. */
	private String currentUrl;

	/** True if the activity is currently resumed. */
	private boolean resumed;

	/**
	 * The index that uniquely identifies this activity within the
	 * application.
	 */
	int activityIndex = -1;
	
	/** Saved index of this activity (currently unused). */
	private int savedIndex = -1;

	/** True if this WebView should use the native URL handlers. */
	private boolean useNativeHandlers = false;

	/** True if the WebView is currently loading */
	private boolean loading = false;

	/** True if the GeoLocation is enabled. */
	private boolean geolocationEnabled = false;

	/** Location callback pending a permission grant. */
	private GeolocationPermissions.Callback pendingGeoCallback = null;

	/** The origin for the pending location callback. */
	private String pendingGeoOrigin = null;

	/** True if ability to zoom is enabled. */
	private boolean zoomEnabled=true;

	/** {@inheritDoc} */
	@Override
	protected final boolean isAdEnabled()
	{
		return sharedHelper.isEnabled(this,"none");
	}

	/** {@inheritDoc} */
	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/** {@inheritDoc} */
	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Html70308_activity_title);
	}

	/** {@inheritDoc} */
	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.webview_main);
	}

	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The lookup runs only while the index is unset. It matches the full class name against
		// the package name plus each array entry, so an entry "Html70308" matches this class. If
		// nothing matches, the index stays -1.
		if(activityIndex==-1)
		{
			final String[] classes=getResources().getStringArray(R.array.activity_000_classes);
			final String klass=getClass().getName();
			final String kPrefix=getPackageName()+".";

			activityIndex=-1;

			final int length=classes.length;

			for(int i=0; i<length; i++)
			{
				if(klass.equals(kPrefix+classes[i]))
				{
					activityIndex=i;
					break;
				}
			}
		}

		setActivityTitle(R.string.Html70308_activity_title);

		// This must run before any CookieSyncManager.getInstance() call in onPause, onResume or
		// onPageFinished, because getInstance() fails without a created instance.
		CookieSyncManager.createInstance(this);

		// Initialize the WebView instance
		webView=(WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		// The chrome client also rejects every prompt while this flag is false, so both places
		// follow the same flag.
		if(geolocationEnabled)
		{
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new NavigationClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/"+getPackageName()+"/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed content mode and third-party cookie control exist only from Lollipop on.
		if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
			{webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		    CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		// setPluginState is available only above API level 7.
		if(Build.VERSION.SDK_INT>7)
		{
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
	    // All zoom settings follow one flag. On-screen zoom buttons stay hidden even when pinch
	    // zoom is on.
	    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
	    webView.getSettings().setDisplayZoomControls(false);
	    webView.getSettings().setSupportZoom(zoomEnabled);
	    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
	    webView.getSettings().setUseWideViewPort(zoomEnabled);

	    // Downloads go to an app that can view the MIME type. If no such app exists, the URL is
	    // opened externally instead.
	    webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try
				{
					startActivity(intent);
				}
				catch(ActivityNotFoundException e)
				{
					ExternalIntents.openInBrowser(webView.getContext(), url);
				}
			}
		});

		// Load link from Intent?
		String currentPage="";
		final Intent intent=getIntent();
		if(intent!=null)
		{
			currentPage=intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.NAVIGATION_PAGE");
		}
		if(currentPage!=null && ! currentPage.equals(""))
		{
			final String url="file:///android_asset/Html70308"+currentPage;
			webView.loadUrl(url);
		}
		else
		{
			// Restore saved state, if any.
			if(savedInstanceState!=null)
			{
				webView.restoreState(savedInstanceState);
			}

			// Load the home page
			else
			{
				webView.loadUrl(getString(R.string.Html70308_webview_content));
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onSaveInstanceState(Bundle outstate)
	{
		webView.saveState(outstate);
	}

	/** {@inheritDoc} */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Only request code 1 with a pending callback is handled here; everything else goes to the
		// superclass. An empty result array, as from an interrupted request, counts as denied. The
		// callback is cleared afterwards so it is answered at most once.
		if(requestCode==1 && pendingGeoCallback!=null && pendingGeoOrigin!=null)
		{
			final boolean granted;

			if(grantResults.length>0)
			{
				boolean allGranted=true;

				for(int permission : grantResults)
				{
					if(permission!=PackageManager.PERMISSION_GRANTED)
					{
						allGranted=false;
						break;
					}
				}

				granted=allGranted;
			}
			else
			{
				granted=false;
			}

			pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
			pendingGeoCallback=null;
			pendingGeoOrigin=null;
		}
		else
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/** Show the loading indicator (in the action bar). */
	protected final void showLoadingIndicator()
	{
		// The item is null until the options menu exists. onCreateOptionsMenu shows the indicator
		// again if a load is already running.
		if(refreshItem!=null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event)
	{
		// Back steps through WebView history first. The activity handles it only when there is no
		// page to go back to.
		if((keyCode==KeyEvent.KEYCODE_BACK) && webView.canGoBack())
		{
			webView.goBack();
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void onStart()
	{
		super.onStart();
	}

	/** {@inheritDoc} */
	@Override
	protected void onStop()
	{
		super.onStop();
	}

	/** {@inheritDoc} */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);

		refreshItem=menu.findItem(R.id.refresh);

		if(loading)
		{
			showLoadingIndicator();
		}

		return super.onCreateOptionsMenu(menu);
	}

	/** {@inheritDoc} */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId()==R.id.refresh)
		{
			if(webView!=null)
			{
				// currentUrl is loaded instead of calling reload(). After a failed load the
				// WebView shows about:blank, while currentUrl still holds the failed page.
				if(currentUrl!=null)
				{
					webView.loadUrl(currentUrl);
				}
				else
				{
					webView.reload();
				}
			}

			return true;
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void onPause()
	{
		super.onPause();

		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		// The failure dialog is shown only while this is true.
		resumed=false;
	}

	/** {@inheritDoc} */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	/** {@inheritDoc} */
	@Override
	protected void onResume()
	{
		super.onResume();

		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed=true;
	}

	/** {@inheritDoc} */
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/** {@inheritDoc} */
	@Override
	public final void reloadAds()
	{
		super.reloadAds();
	}

	/**
	 * Invokes the specified no-arg method using reflection, which allows
	 * WebViews to be paused/resumed in platforms that support it.
	 *
	 * @param methodName
	 *            the name of the WebView method to invoke.
	 */
	private void invokeWebViewMethod(String methodName)
	{
		// A WebView method missing on this platform, or failing when called, is silently skipped.
		if(webView!=null)
		{
			try
			{
				final java.lang.reflect.Method method=
				WebView.class.getMethod(methodName);

				method.invoke(webView);
			}
			catch(NoSuchMethodException e)
			{
			}
			catch(IllegalAccessException e)
			{
			}
			catch(InvocationTargetException e)
			{
			}
		}
	}

	/**
	 * Client class used to handle WebView navigation events.
	 */
	private final class NavigationClient extends WebViewClient
	{
		/** The last URL that was requested in this WebView. */
		String lastUrl="";

		/**
		 * Handles a failed URL load attempt.
		 *
		 * @param view
		 *            the WebView in which the error has occurred.
		 * @param failingUrl
		 *            the URL that generated the error.
		 */
		private void handleFailedLoad(final WebView view, final String failingUrl)
		{
			// If it was the failing URL that created the error, then show
			// an alert that allows the user to try to load the URL again.
			if(currentUrl!=null && currentUrl.equals(failingUrl))
			{
				// Stop the flow by replacing the URL
				view.loadUrl("about:blank");

				// If the activity is still running, then show the failure
				// alert.
				if(resumed && ! isFinishing())
				{
					final android.support.v7.app.AlertDialog.Builder builder=new android.support.v7.app.AlertDialog.Builder(Html70308.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int id)
						{
							if(currentUrl!=null)
							{
								view.loadUrl(currentUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int id)
						{
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}
		}

		/** {@inheritDoc} */
		@Override
		public final void onPageStarted(final WebView view, final String url, Bitmap favicon)
		{
			// about:blank is not recorded, so retry and refresh still target the page that failed.
			if(! url.equals("about:blank"))
			{
				currentUrl=url;
			}

			// Show + activate the loading indicator
			loading=true;
			showLoadingIndicator();
		}

		/** {@inheritDoc} */
		@Override
		public final void onPageFinished(WebView view, String url)
		{
			// Remove loading indicator
			loading=false;
			if(refreshItem!=null)
			{
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}

			// Cookies are persisted after every finished page.
			CookieSyncManager.getInstance().sync();

			// History is cleared on about:blank so that Back cannot return to the replaced error
			// page.
			if(url.equals("about:blank"))
			{
				view.clearHistory();
			}
		}

		/** {@inheritDoc} */
		@Override
		public final void onLoadResource(final WebView view, final String url)
		{
		}

		/** {@inheritDoc} */
		@SuppressWarnings("deprecation")
		@Override
		public final void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl)
		{
			handleFailedLoad(view, failingUrl);
		}

		/** {@inheritDoc} */
		@Override
		@TargetApi(24)
		public final void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error)
		{
			error.getErrorCode();
			final Uri url=request.getUrl();
			handleFailedLoad(view, url.toString());
		}

		/** {@inheritDoc} */
		@SuppressWarnings("deprecation")
		@Override
		public final WebResourceResponse shouldInterceptRequest(final WebView view, final String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

		/** {@inheritDoc} */
		@SuppressWarnings("deprecation")
		@Override
		public final boolean shouldOverrideUrlLoading(final WebView view, final String url)
		{
			// If no URL, then stop loading
			if(url==null || url.equals(""))
			{
				// A null or empty URL is never loaded. lastUrl takes that value as is.
				lastUrl=url;
				return true;
			}

			// Parse the URL
			final Uri uri=Uri.parse(url);

			// Handle URL
			return handleUrl(view, uri);
		}

		/** {@inheritDoc} */
		@Override
		@TargetApi(24)
		public final boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request)
		{
			final Uri url=request.getUrl();
			return handleUrl(view, url);
		}

		/**
		 * Attempts to open an intent with the URL specified by the string.
		 *
		 * @param intentName
		 *            the name of the intent to create.
		 * @param uri
		 *            the URI on which the intent should be created.
		 * @param errorMessage
		 *            the string resource ID for the error message that
		 *            should be displayed if the intent failed.
		 * @return <code>true</code> if the intent succeeded.
		 */
		private boolean launchIntent(String intentName, Uri uri, int errorMessage)
		{
			// Update the lastUrl field
			lastUrl=uri.toString();

			// Attempt to create the specified intent
			try
			{
				final Intent intent=new Intent(intentName, uri);
				startActivity(intent);
				return true;
			}
			catch(Exception e)
			{
				// An errorMessage of 0 means the failure is silent. The callers in handleUrl
				// ignore the result and block the load either way.
				if(errorMessage!=0)
				{
					android.widget.Toast.makeText(getApplicationContext(), errorMessage, android.widget.Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * Attempts to open an intent with the URL specified by the string.
		 *
		 * @param uri
		 *            the URI on which the intent should be created.
		 * @param scheme
		 *            the scheme of the URL being intercepted by the intent.
		 * @return <code>true</code> if the intent succeeded.
		 */
		private boolean launchIntentFromUri(Uri uri, String scheme)
		{
			// Update the lastUrl field
			lastUrl=uri.toString();

			// Attempt to create specified intent
			try
			{
				// Send the intent
				final Intent intent=ExternalIntents.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			}
			catch(Exception e)
			{
				android.widget.Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, android.widget.Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Handles loading URLs that may contain special links requiring the
		 * Android intent system.
		 *
		 * @param view
		 *            the view with which the URL is associated.
		 * @param uri
		 *            the parsed URI that is being loaded by the WebView.
		 * @return <code>true</code> to prevent the URL from being loaded.
		 */
		private boolean handleUrl(final WebView view, final Uri uri)
		{
			// Returning true keeps the URL out of this WebView. Built-in URIs are checked before
			// any scheme, and each scheme branch blocks the load whether or not an app was found.
			final String scheme=uri.getScheme();
			final String url=uri.toString();

			// Is this a built-in URL handler?
			if(UriUtils.isAppLink(uri))
			{
				// Reformat the URI for displaying the action in the error
				// message (if the intent failed).
				if(! ExternalIntents.openAppLink( Html70308.this, uri))
				{
					final Context context=getApplicationContext();
					final CharSequence text=getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri));
					Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
				}

				// Set the last URL processed
				lastUrl=uri.toString();

				// Stop loading in this WebView
				return true;
			}

			// Handle dialer, SMS, email, and browser links specially
			if("tel".equals(scheme))
			{
				final Uri dialUri=IntentFactory.rewriteUri(UriUtils.normalize(uri), 5432);
				launchIntent(Intent.ACTION_DIAL, dialUri, R.string.dialer_not_available);
				return true;
			}
			else if(! useNativeHandlers && ("sms".equals(scheme) || "smsto".equals(scheme)))
			{
				Uri smsUri=IntentFactory.rewriteUri(uri,5432);
				launchIntentFromUri(smsUri,scheme);
				return true;
			}
			else if("mailto".equals(scheme))
			{
				final Uri emailUri=IntentFactory.rewriteUri(uri, 5418);
				launchIntent(Intent.ACTION_VIEW, emailUri, R.string.no_email_clients_configured);
				return true;
			}
			else if("geo".equals(scheme))
			{
				final Uri mapUri=IntentFactory.rewriteUri(uri, 5418);
				launchIntent(Intent.ACTION_VIEW, mapUri, R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if("market".equals(scheme))
			{
				final Uri marketUri=IntentFactory.rewriteUri(uri, 5432);
				launchIntent(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if("vnd.youtube".equals(scheme))
			{
				final Uri youtubeUri=IntentFactory.rewriteUri(uri, 5383);
				launchIntent(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
				return true;
			}

			// Check for the app scheme (only if native handling is enabled)
			else if(useNativeHandlers)
			{
				// Only ActivityNotFoundException is caught around the launch. Any other failure
				// from mapping or launching reaches the outer catch, which picks the URI to show
				// in the message.
				Uri newUri=null;
				String newUrl=null;
				try
				{
					// Can this URL be loaded by the WebView itself?
					if(UriUtils.isLocalUrl(uri))
					{
						// Set the URL to avoid loop scenario
						lastUrl=url;
	
						// Allow this WebView to load the URL
						return false;
					}
	
					// Map this intent against another application
					newUri=IntentFactory.toExternalUri(uri);
					newUrl=newUri.toString();
	
					// Try to launch another browser
					try
					{
						ExternalIntents.openInBrowser(view.getContext(), newUrl);
					}
					catch(ActivityNotFoundException e)
					{
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl=newUrl;
					return true;
				}
				catch(Exception e)
				{
					// Was this a URL the WebView could load?
					if(UriUtils.isLocalUrl(uri))
					{
						// Generate alert and don't load the page
						final Context context=getApplicationContext();
						final CharSequence text=getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri)));
						Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
						lastUrl=url;
						return true;
					}

					// Otherwise, report the mapped URI if one was created
					else if(newUri!=null)
					{
						final Context context=getApplicationContext();
						final CharSequence text=getString(R.string.failed_to_open_url, UriUtils.toDisplayString(newUri));
						Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
						lastUrl=newUrl;
						return true;
					}

					// Otherwise, report the original URI
					else
					{
						final Context context=getApplicationContext();
						final CharSequence text=getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri));
						Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
						lastUrl=url;
						return true;
					}
				}
			}
			else
			{
				// Pass the request up the chain
				if("file:///android_asset/webkit/".equals(url))
				{
					return false;
				}

				// Blank page: return to the last requested URL
				else if("about:blank".equalsIgnoreCase(url))
				{
					// Is this the result of an external link?
					final Uri lastUri=Uri.parse(lastUrl);
					boolean externalReturn=false;
					if(lastUri!=null)
					{
						final String lastScheme=lastUri.getScheme();
						if("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme))
						{
							externalReturn=true;
						}
					}
					if(externalReturn)
					{
						handleUrl(view, lastUri);
					}
					else
					{
						view.loadUrl(lastUrl);
					}

					// Stop loading in this WebView
					return true;
				}

				// Ordinary URLs are recorded and then loaded by the WebView itself.
				lastUrl=url;
				return false;
			}
		}
	} // End of NavigationClient

	/**
	 * WebChromeClient used to handle database quota and geolocation requests.
	 */
	private final class ChromeClient
	extends WebChromeClient
	{
		/** {@inheritDoc} */
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// The quota grows to twice the estimate: an estimate of 5 MB asks for 10 MB.
			quotaUpdater.updateQuota(estimatedSize*2);
		}

		/** {@inheritDoc} */
		@Override
		public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
		{
			// If disabled, then reject the request
			if(! geolocationEnabled)
			{
				// The last argument, false, keeps the WebView from remembering the decision, so
				// each prompt is decided again.
				callback.invoke(origin, false, false);
				return;
			}

			// If permissions already granted, then allow the request
			if(ContextCompat.checkSelfPermission(Html70308.this, "android.permission.ACCESS_FINE_LOCATION")==PackageManager.PERMISSION_GRANTED &&
				ContextCompat.checkSelfPermission(Html70308.this, "android.permission.ACCESS_COARSE_LOCATION")==PackageManager.PERMISSION_GRANTED)
			{
				callback.invoke(origin, true, false);
				return;
			}

			// Store callback and origin
			pendingGeoCallback=callback;
			pendingGeoOrigin=origin;

			// Should a rationale be shown first?
			if(ActivityCompat.shouldShowRequestPermissionRationale(Html70308.this, "android.permission.ACCESS_FINE_LOCATION") ||
			   ActivityCompat.shouldShowRequestPermissionRationale(Html70308.this, "android.permission.ACCESS_COARSE_LOCATION"))
			{
				// Display a dialog with rationale
				final String message=getString(R.string.location_permission_request);
				DialogInterface.OnClickListener clickListener=new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int id)
					{
						// The positive button starts the system request, and the negative button
						// denies the page. Other button IDs do nothing.
						switch(id)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Html70308.this, locationPermissions, 1);
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener=new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
					}
				};
				final android.support.v7.app.AlertDialog.Builder builder=new android.support.v7.app.AlertDialog.Builder(Html70308.this);
				builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
			}
			else
			{
				// Request permission immediately
				ActivityCompat.requestPermissions(Html70308.this, locationPermissions, 1);
			}
		}
	} // End of ChromeClient

	@Override
	protected final String getActivityType()
	{
		return "HTML Archive";
	}
}
