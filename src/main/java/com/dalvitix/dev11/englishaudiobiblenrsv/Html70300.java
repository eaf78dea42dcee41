/*
 * Shows a web page in a WebView inside an ad-capable activity. It loads a bundled asset page named
 * by an intent extra, restores saved WebView state, or loads a default URL from resources.
 * PageClient routes each navigation: tel, sms, mailto, geo and similar schemes go to other apps
 * through intents, ordinary pages load in place, and a failed load of the current page blanks the
 * view and offers a retry dialog. ChromeClient answers web geolocation prompts, keeping the
 * WebView callback in fields until the runtime permission result arrives. Lifecycle methods pause
 * and resume the WebView and cookie syncing, and the refresh item shows progress while a page
 * loads.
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

public class Html70300 extends AndromoActivity {
  /**
   * Set in onCreate and used by every callback below; webView is null only before onCreate finds
   * it, and refreshItem stays null until onCreateOptionsMenu runs.
   */
  WebView webView;
  MenuItem refreshItem;

  /**
   * Static, so one helper serves every instance of this activity; isAdEnabled passes it this
   * activity and the literal "none".
   */
  final static private AndromoActivity.ActivityHelper sharedHelper = new AndromoActivity.ActivityHelper();

  @Override
  protected final boolean isAdEnabled() {
    return sharedHelper.isEnabled(this, "none");
  }

  @Override
  public final String[] getActivityClasses() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected final String getActivityTitle() {
    return getString(R.string.Html70300_activity_title);
  }

  @Override
  protected final void setContentLayout() {
    setContentView(R.layout.webview_main);
  }

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setActivityTitle(R.string.Html70300_activity_title);
    // Must run before the CookieSyncManager.getInstance calls in onPause, onResume and
    // onPageFinished, since getInstance throws IllegalStateException when no instance has been
    // created.
    CookieSyncManager.createInstance(this);
    webView = (WebView)findViewById(R.id.webView1);
    webView.setWebChromeClient(new ChromeClient());
    // geolocationEnabled is a field initialised to false before onCreate runs, so with the shown
    // value this stays off and ChromeClient refuses location prompts.
    if (geolocationEnabled) {
      webView.getSettings().setGeolocationEnabled(true);
    }
    webView.setWebViewClient(new PageClient());
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true); // Do we really want this?
    webView.getSettings().setDatabaseEnabled(true);
    // The path is built from the package name, giving
    // "/data/data/com.dalvitix.dev11.englishaudiobiblenrsv/databases/".
    webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    webView.getSettings().setDomStorageEnabled(true);
    // Mixed content mode and the third-party cookie setting only exist from API 21, so older
    // devices skip both calls.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }
    // With zoomEnabled true, pinch zoom works but the on-screen zoom buttons stay hidden, and
    // overview mode and the wide viewport follow the same flag.
    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setSupportZoom(zoomEnabled);
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);
    // The WebView does not save downloads itself; each one is handed to an ACTION_VIEW intent with
    // its URL and MIME type, and if no app accepts it the URL opens in a browser instead.
    webView.setDownloadListener(new DownloadListener() {
      @Override
      public final void onDownloadStart(String url, String userAgent,
          String contentDisposition, String mimetype,
          long contentLength) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse(url), mimetype);
        try {
          startActivity(i);
        } catch (ActivityNotFoundException e) {
          // No activity found to open the download.
          ExternalIntents.openInBrowser(webView.getContext(), url);
        }
      }
    });
    // A missing extra yields null, so null and "" both mean no navigation page was requested.
    String navPage = "";
    Intent intent = getIntent();
    if (intent != null) {
      navPage = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.NAVIGATION_PAGE");
    }
    String url;
    if (navPage == null || navPage.equals("")) {
      // With no requested page, saved state wins over the default URL so back/forward history
      // survives recreation.
      if (savedInstanceState != null) {
        webView.restoreState(savedInstanceState);
      } else {
        url = getString(R.string.Html70300_webview_content);
        webView.loadUrl(url);
      }
    } else {
      url = "file:///android_asset/Html70300" + navPage;
      webView.loadUrl(url);
    }
    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    // Stores the WebView history so onCreate can restore it when the relaunch intent names no
    // page.
    webView.saveState(outState);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    // Only the location request code is handled here, and only while a prompt is pending; other
    // codes go to the base class.
    if (requestCode == PERMISSION_REQUEST_CODE_LOCATION && pendingGeoCallback != null && pendingGeoOrigin != null) {
      boolean granted = false;
      // granted ends true only if every result is 0 (granted): {0, 0} gives true and {0, -1} gives
      // false. An empty array, as when the request is interrupted, leaves it false.
      if (grantResults.length > 0) {
        for (int result : grantResults) {
          if (result != 0/*PackageManager.PERMISSION_GRANTED*/) {
            granted = false;
            break;
          }
          granted = true;
        }
      }
      // The last argument false tells the WebView not to remember the answer. The pending fields
      // are then cleared so a later result cannot answer the same prompt again.
      pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
      pendingGeoCallback = null;
      pendingGeoOrigin = null;
    } else {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  int pendingRequest = -1;
  /**
   * Expanding the refresh item's action view shows the loading state. This does nothing until the
   * menu exists, which is why onCreateOptionsMenu calls it again.
   */
  protected final void applyRefreshItem() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Check if the key event was the Back button and if there's history
    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
      webView.goBack();
      return true;
    }
    // Otherwise defer to system default behavior.
    return super.onKeyDown(keyCode, event);
  }

  private int unusedState = -1;

  /**
   * While false, sms and smsto links go to launchSchemeIntent and other web links load in the
   * view. When true, non-local links open in a browser and sms links reach that branch too.
   */
  private boolean openExternally = false;

  /**
   * Written by PageClient when a page starts and finishes, and read when the menu is built.
   */
  private boolean pageLoading = false;
  private static final int PERMISSION_REQUEST_CODE_LOCATION = 1;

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
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.webview_options_menu, menu);
    refreshItem = menu.findItem(R.id.refresh);
    // The menu can be created after a page has already started loading, so the loading state is
    // applied again here.
    if (pageLoading) applyRefreshItem();
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.refresh) {
      if (webView != null) {
        // currentUrl is reloaded instead of calling reload(): after an error the view shows
        // about:blank, and currentUrl still holds the page that failed. reload() is used only when
        // no page has started yet.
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
  protected void onPause() {
    super.onPause();
    // Called by name through reflection, so a WebView that lacks the method is simply not paused.
    // resumed is cleared so the error dialog is not shown while the activity is not in front.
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
    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
  }

  // Calls a no-argument WebView method by name via reflection
  private void invokeWebViewMethod(String methodName) {
    // Any exception the invoked method throws arrives wrapped in InvocationTargetException and is
    // ignored, as is a missing or inaccessible method.
    if (webView == null) return;
    try {
      WebView.class.getMethod(methodName).invoke(webView);
    } catch (NoSuchMethodException e) {
      // Ignore
    } catch (IllegalAccessException e) {
      // Ignore
    } catch (InvocationTargetException e) {
      // Ignore
    }
  }

  /**
   * Last URL whose load started, never about:blank. Used for refresh, for retry, and to decide
   * whether an error concerns the main page.
   */
  private String currentUrl;
  /**
   * Hold the WebView prompt between requestPermissions and onRequestPermissionsResult or the
   * rationale dialog's answer.
   */
  private GeolocationPermissions.Callback pendingGeoCallback = null;
  private String pendingGeoOrigin = null;
  private boolean geolocationEnabled = false;
  private boolean zoomEnabled = true;
  private boolean resumed;

  /**
   * Fine and coarse location are requested together, and the prompt is only granted if both are.
   */
  private static String[] locationPermissions = new String[] {
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION,
  };

  private final class PageClient extends WebViewClient {
    /**
     * Last URL routed by handleUrlScheme. It starts empty, and when an about:blank navigation
     * arrives it is replayed.
     */
    String lastLoadedUrl = "";

    private void showNetworkErrorDialog(final WebView view, String url) {
      // Only a failure of currentUrl counts, so errors for other URLs are ignored. The view is
      // blanked first, and the dialog is shown only while the activity is resumed and not
      // finishing.
      if (currentUrl != null && currentUrl.equals(url)) {
        view.loadUrl("about:blank");
        if (resumed && !isFinishing()) {
          android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html70300.this);
          builder.setTitle("No Internet connection");
          builder.setMessage("Please check your connection and try again.");
          builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                  // Retry works because onPageStarted never lets about:blank overwrite currentUrl.
                  if (currentUrl != null) view.loadUrl(currentUrl);
                }
              });
          builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
                }
              });
          android.support.v7.app.AlertDialog networkDialog = builder.create();
          networkDialog.show();
        }
      }
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
      // Skipping about:blank keeps the failed page as the URL that retry and refresh will load.
      if (!url.equals("about:blank")) {
        currentUrl = url;
      }
      pageLoading = true;
      applyRefreshItem();
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
      pageLoading = false;
      if (refreshItem != null) {
        android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      }
      // Cookies are flushed to storage after every finished page.
      CookieSyncManager.getInstance().sync();
      if (url.equals("about:blank")) {
        // Wiping history once the blank page finishes stops Back from landing on the blank page or
        // on the failed page behind it.
        view.clearHistory();
      }
    }

    @Override
    public final void onLoadResource(WebView view, String url) {}

    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      // Older error callback; it shares the error dialog with the request-based overload below.
      showNetworkErrorDialog(view, failingUrl);
    }

    @TargetApi(24)
    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      error.getErrorCode();
      // The request URL is converted to a string so it can be compared with currentUrl.
      showNetworkErrorDialog(view, request.getUrl().toString());
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      return super.shouldInterceptRequest(view, url);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
      // A null or empty URL is consumed (true) so the WebView loads nothing, and it is recorded as
      // lastLoadedUrl.
      if (url != null && !url.equals("")) {
        return handleUrlScheme(view, Uri.parse(url));
      } else {
        lastLoadedUrl = url;
        return true;
      }
    }

    @TargetApi(24)
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      Uri newUrl = request.getUrl();
      return handleUrlScheme(view, newUrl);
    }

    /**
     * Returns false and shows the toast for the given string resource if starting the activity
     * throws; a resource id of 0 suppresses the toast. lastLoadedUrl is set before the attempt so
     * an about:blank replay can try it again.
     */
    private boolean startIntentWithFallback(String action, Uri uri, int resourceIdForFallbackMessage) {
      boolean result;
      lastLoadedUrl = uri.toString();
      try {
        result = true;
        Intent intent = new Intent(action, uri);
        startActivity(intent);
      } catch (Exception ex) {
        result = false;
        if (resourceIdForFallbackMessage != 0) {
          Toast.makeText(getApplicationContext(), resourceIdForFallbackMessage, Toast.LENGTH_SHORT).show();
        }
      }
      return result;
    }

    /**
     * Failure in building the intent or in starting it gives the same "no app found" toast and a
     * false result.
     */
    private boolean launchSchemeIntent(Uri uri, String schemeName) {
      boolean result;
      lastLoadedUrl = uri.toString();
      try {
        Intent intent = ExternalIntents.createIntent(uri, schemeName);
        result = true;
        startActivity(intent);
      } catch (Exception ex) {
        result = false;
        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
      }
      return result;
    }

    /**
     * Returning true tells the WebView the URL was handled elsewhere, and false lets it load the
     * URL itself. Checks run in order: app links, fixed schemes, openExternally, the webkit asset
     * page, about:blank, and finally the default of loading in place.
     */
    private boolean handleUrlScheme(WebView view, Uri uri) {
      String scheme = uri.getScheme();
      boolean result;

      // App links are handled before any scheme test and are always consumed, with a toast if they
      // cannot be opened.
      if (UriUtils.isAppLink(uri)) {
        if (!ExternalIntents.openAppLink(Html70300.this, uri)) {
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
        }
        lastLoadedUrl = uri.toString();
        return true;
      }

      if ("tel".equals(scheme)) {
        // ACTION_DIAL only fills in the dialer; no call is placed. The branch reports true even
        // when no dialer exists, so the WebView never tries to load a tel URL.
        startIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.rewriteUri(UriUtils.normalize(uri), 5432), R.string.dialer_not_available);
        result = true;
      }
      else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
        launchSchemeIntent(IntentFactory.rewriteUri(uri, 5432), scheme);
        result = true;
      }
      else if ("mailto".equals(scheme)) {
        startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.rewriteUri(uri, 5418), R.string.no_email_clients_configured);
        result = true;
      }
      else if ("geo".equals(scheme)) {
        startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.rewriteUri(uri, 5418), R.string.no_app_found_to_open_map_location);
        result = true;
      }
      else if ("market".equals(scheme)) {
        startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.rewriteUri(uri, 5432), R.string.no_app_found_to_open_market_link);
        result = true;
      }
      else if ("vnd.youtube".equals(scheme)) {
        startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.rewriteUri(uri, 5383), R.string.no_app_found_to_open_url);
        result = true;
      }
      else if (openExternally) {
        Uri newUri = null;
        String url = null;
        try {
          // Local URLs still load in the WebView; all others are converted and sent to a browser.
          // A missing browser only shows a toast, and the URL is still recorded.
          if (UriUtils.isLocalUrl(uri)) {
            result = false;
            lastLoadedUrl = uri.toString();
          } else {
            newUri = IntentFactory.toExternalUri(uri);
            url = newUri.toString();
            try {
              ExternalIntents.openInBrowser(view.getContext(), url);
            } catch (ActivityNotFoundException e) {
              Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            lastLoadedUrl = url;
            result = true;
          }
        } catch (Exception e) {
          // The toast names the most specific form available: the local URI, the converted URI if
          // conversion worked, or else the original. The link is consumed either way.
          if (UriUtils.isLocalUrl(uri)) {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
            lastLoadedUrl = uri.toString();
          } else if (newUri != null) {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(newUri)), Toast.LENGTH_SHORT).show();
            lastLoadedUrl = url;
          } else {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
            lastLoadedUrl = uri.toString();
          }
          result = true;
        }
      }
      else if ("file:///android_asset/webkit/".equals(uri.toString())) {
        result = false; // Let the WebView load this URL itself.
      }
      else if ("about:blank".equalsIgnoreCase(uri.toString())) {
        // Replays the link recorded before the blank page. For example, a last link of
        // "mailto:a@b" reopens the mail app through handleUrlScheme, while an https link is loaded
        // into the view again.
        Uri lastLoadedUri = Uri.parse(lastLoadedUrl);

        if (lastLoadedUri != null) {
          String lastScheme = lastLoadedUri.getScheme();
          boolean isPhoneUrl = ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme)
              || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
              || "sms".equals(lastScheme) || "smsto".equals(lastScheme));

          if (isPhoneUrl) {
            handleUrlScheme(view, lastLoadedUri);
            result = true;
          } else {
            view.loadUrl(lastLoadedUrl);
            result = true;
          }
        } else {
          view.loadUrl(lastLoadedUrl);
          result = true;
        }
      }
      else {
        // Ordinary links load in place and are recorded for replay.
        lastLoadedUrl = uri.toString();
        result = false;
      }

      return result;
    }
  }


  private final class ChromeClient extends WebChromeClient {
    @Override
    public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
        long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
      // Grants twice the estimated size, so a database estimated at 5 MB may grow to 10 MB.
      quotaUpdater.updateQuota(estimatedSize * 2);
    }

    @Override
    public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
      if (geolocationEnabled) {
        // Missing either location permission triggers a request; the callback is parked in the
        // pending fields for the result.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(Html70300.this  ,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                android.support.v4.content.ContextCompat.checkSelfPermission(Html70300.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
          // We don't have permission to use location so ask first
          pendingGeoCallback = callback;
          pendingGeoOrigin = origin;
          // When the system asks for an explanation for either permission, a dialog comes first.
          // OK requests the permissions, while Cancel or dismissing the dialog denies the prompt.
          if (!ActivityCompat.shouldShowRequestPermissionRationale(Html70300.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                  !ActivityCompat.shouldShowRequestPermissionRationale(Html70300.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            ActivityCompat.requestPermissions(Html70300.this, locationPermissions, PERMISSION_REQUEST_CODE_LOCATION);
          } else {
            // Need to explain to the user before we can ask for permission to access location
            String message = getString(R.string.location_permission_request);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_NEGATIVE :
                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                    break;
                  case DialogInterface.BUTTON_POSITIVE :
                    ActivityCompat.requestPermissions(Html70300.this, locationPermissions, PERMISSION_REQUEST_CODE_LOCATION);
                    break;
                }
              }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
              }
            };
            new android.support.v7.app.AlertDialog.Builder(Html70300.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
          }
        } else {
          // Location permission is already granted
          callback.invoke(origin, true, false);
        }
      } else {
        // With geolocation off, every prompt is refused and not remembered.
        callback.invoke(origin, false, false);
      }
    }
  }

  @Override
  protected final String getActivityType() {
      // Fixed type label returned to the base activity.
      return "HTML Archive";
    }
}
