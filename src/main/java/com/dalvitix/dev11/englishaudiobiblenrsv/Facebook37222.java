/*
 * Hosts a WebView screen that starts from a bundled asset page named by an intent extra, else from
 * saved WebView state, else from a URL string resource. The nested chrome client answers page
 * location prompts through runtime permission requests, parking the WebView callback in two fields
 * that onRequestPermissionsResult later answers and clears. The nested view client sends links
 * with special schemes to other apps, lets ordinary links load in place, and swaps a failed page
 * for about:blank with a retry dialog. It also records the URLs that refresh and retry reuse.
 * Lifecycle hooks pause and resume the WebView and cookie syncing, and the refresh menu item stays
 * expanded while a page loads.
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

public class Facebook37222 extends AndromoActivity {
  /**
   * Both location permissions are requested together under request code 1, the code
   * onRequestPermissionsResult matches.
   */
  private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

  private static ActivityHelper helper = new ActivityHelper();

  WebView webView;

  /**
   * Stays null until onCreateOptionsMenu runs, so every use checks it first.
   */
  MenuItem refreshItem;
  int pendingState = -1;

  /**
   * Last URL whose load started, excluding about:blank. Refresh and retry reload it, and it tells
   * a failed page apart from a failed sub-resource.
   */
  private String currentUrl;

  /**
   * True only between onResume and onPause, and the retry dialog is shown only while it is set.
   */
  private boolean resumed;

  private int pendingCounter = -1;

  /**
   * When false, sms links go to a chooser and every other plain link loads in the WebView. When
   * true, non-local links open in the browser instead.
   */
  private boolean externalLinks = false;

  /**
   * Set by onPageStarted and cleared by onPageFinished, so a menu built in the middle of a load
   * can still show the expanded refresh item.
   */
  private boolean pageLoading = false;

  /**
   * While false, geolocation stays off in the WebView settings and every page location prompt is
   * denied.
   */
  private boolean geolocationEnabled = false;

  /**
   * Drives five settings at once: built-in zoom, zoom support, overview mode and wide viewport.
   */
  private boolean zoomEnabled = true;

  /**
   * Holds the WebView's callback while a runtime permission request is outstanding. It and the
   * origin below are answered and cleared together in onRequestPermissionsResult.
   */
  private GeolocationPermissions.Callback pendingGeoCallback = null;

  private String pendingGeoOrigin = null;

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
    return getString(R.string.Facebook37222_activity_title);
  }

  @Override
  protected final void setContentLayout() {
    setContentView(R.layout.webview_main);
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setActivityTitle(R.string.Facebook37222_activity_title);

    // Set up the webview
    CookieSyncManager.createInstance(this);

    this.webView = (WebView)findViewById(R.id.webView1);

    this.webView.setWebChromeClient(new LocationChromeClient());
    // The chrome client is set whatever the flag is, so prompts are still answered (with a denial)
    // when geolocation is off.
    if (geolocationEnabled) {
      this.webView.getSettings().setGeolocationEnabled(true);
    }
    this.webView.setWebViewClient(new LinkWebViewClient());

    this.webView.getSettings().setJavaScriptEnabled(true);
    this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    this.webView.getSettings().setLightTouchEnabled(true);
    this.webView.getSettings().setDatabaseEnabled(true);
    // For a package named p this gives "/data/data/p/databases/".
    this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    this.webView.getSettings().setDomStorageEnabled(true);

    // From Lollipop on, mixed content runs in compatibility mode and this WebView accepts
    // third-party cookies.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

      CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
    }

    if (Build.VERSION.SDK_INT > 7) {
      this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }

    this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
    // Pinch zoom works when zoomEnabled is set, but the on-screen zoom buttons are always hidden.
    this.webView.getSettings().setDisplayZoomControls(false);
    this.webView.getSettings().setSupportZoom(this.zoomEnabled);
    this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
    this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);

    this.webView.setDownloadListener(new DownloadListener() {

      @Override
      public final void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), mimetype);
        try {
          startActivity(intent);
        }
        catch (final ActivityNotFoundException ex) {
          ExternalIntents.openInBrowser(webView.getContext(), url);
        }
      }
    });

    // getStringExtra returns null when the extra is absent, so both null and "" are treated as "no
    // page" below.
    String navigationPage = "";
    final Intent intent = getIntent();
    if (intent != null) {
      navigationPage = intent.getStringExtra("com.dalvitix.dev11.englishaudiobiblenrsv.NAVIGATION_PAGE");
    }

    if (navigationPage != null && !navigationPage.equals("")) {
      final String assetUrl = "file:///android_asset/Facebook37222" + navigationPage;
      this.webView.loadUrl(assetUrl);
    }
    else {
      // Saved WebView state is used only when no page extra was given, and the resource URL only
      // on a fresh start.
      if (savedInstanceState != null) {
        this.webView.restoreState(savedInstanceState);
      }
      else {
        // Load the url.
        this.webView.loadUrl(getString(R.string.Facebook37222_webview_content));
      }
    }

    // Banner ad.
    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
  }

  /**
   * Only the WebView's own state goes into the bundle, and onCreate restores it when no navigation
   * page extra is given.
   */
  @Override
  public void onSaveInstanceState(final Bundle outState) {
    this.webView.saveState(outState);
  }

  @Override
  public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
    // Results with any other request code, or arriving when no location prompt is pending, go to
    // the superclass.
    if (requestCode == 1 && this.pendingGeoCallback != null && this.pendingGeoOrigin != null) {
      boolean allowed = true;
      // Access is allowed only if every result is granted, so [GRANTED, DENIED] denies. An empty
      // array, as from a cancelled request, also denies.
      if (grantResults.length > 0) {
        for (final int result : grantResults) {
          if (result != PackageManager.PERMISSION_GRANTED) {
            allowed = false;
            break;
          }
        }
      }
      else {
        allowed = false;
      }

      // The last argument false means the answer is not remembered, so the page is asked about
      // again next time.
      this.pendingGeoCallback.invoke(this.pendingGeoOrigin, allowed, false);
      this.pendingGeoCallback = null;
      this.pendingGeoOrigin = null;
    }
    else {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  /**
   * Chrome client that answers storage quota and location prompts from the page.
   */
  private final class LocationChromeClient extends WebChromeClient {
    @Override
    public final void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long currentQuota, final long estimatedSize, final long totalUsedQuota, final WebStorage.QuotaUpdater quotaUpdater) {
      // Grants twice the size the page estimates it needs, e.g. an estimate of 5 MB gets a 10 MB
      // quota.
      quotaUpdater.updateQuota(estimatedSize * 2);
    }

    @Override
    public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
      if (Facebook37222.this.geolocationEnabled) {
        if (ContextCompat.checkSelfPermission(Facebook37222.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(Facebook37222.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
          // Both permissions are already held, so the origin is allowed without asking the user.
          callback.invoke(origin, true, false);
        }
        else {
          // Stored before any request is made so the permission result, or the dialog below, can
          // answer this prompt.
          Facebook37222.this.pendingGeoCallback = callback;
          Facebook37222.this.pendingGeoOrigin = origin;

          // With no rationale needed for either permission, the system request is made at once.
          // Otherwise an explanation dialog comes first: OK makes the request, while Cancel or
          // dismissing it denies the origin.
          if (!ActivityCompat.shouldShowRequestPermissionRationale(Facebook37222.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
              !ActivityCompat.shouldShowRequestPermissionRationale(Facebook37222.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            ActivityCompat.requestPermissions(Facebook37222.this, locationPermissions, 1);
          }
          else {
            final String message = getString(R.string.location_permission_request);

            final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  ActivityCompat.requestPermissions(Facebook37222.this, locationPermissions, 1);
                  break;

                case DialogInterface.BUTTON_NEGATIVE:
                  Facebook37222.this.pendingGeoCallback.invoke(Facebook37222.this.pendingGeoOrigin, false, false);
                  break;
                }
              }
            };

            new android.support.v7.app.AlertDialog.Builder(Facebook37222.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public final void onCancel(final DialogInterface dialog) {
                    Facebook37222.this.pendingGeoCallback.invoke(Facebook37222.this.pendingGeoOrigin, false, false);
                  }
                })
                .create().show();
          }
        }
      }
      else {
        // Geolocation is switched off for this screen, so every origin is refused.
        callback.invoke(origin, false, false);
      }
    }
  }

  /**
   * View client that starts and stops the refresh indicator, swaps failed pages for a blank page
   * with a retry prompt, and decides for each clicked link whether the WebView loads it or another
   * app does.
   */
  private final class LinkWebViewClient extends WebViewClient {
    /**
     * Last URL handled by link routing, whether loaded in place or sent to an app. An about:blank
     * navigation replays it.
     */
    String lastUrl = "";

    // Called when page load starts.
    @Override
    public final void onPageStarted(final WebView webView, final String url, final Bitmap favicon) {
      // Remember the current url, except about:blank.
      if (!url.equals("about:blank")) {
        // about:blank is skipped because the error path loads it, and currentUrl must keep the
        // page that failed so Retry and refresh can reload it.
        currentUrl = url;
      }

      pageLoading = true;
      startRefreshAnimation();
    }

    // Called when page load finishes.
    @Override
    public final void onPageFinished(final WebView view, final String url) {
      pageLoading = false;
      if (refreshItem != null) {
        android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      }
      // Cookies are flushed to storage after every finished load.
      CookieSyncManager.getInstance().sync();

      // After the blank page replaces a failed one, canGoBack becomes false, so the back key
      // leaves the activity rather than stepping through history.
      if (url.equals("about:blank")) {
        // Clear history.
        view.clearHistory();
      }
    }

    @Override
    public final void onLoadResource(final WebView view, final String url) {
    }

    // Called when a load fails.
    @SuppressWarnings("deprecation")
    @Override
    public final void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
      // Both error callbacks route to the same dialog; this older form supplies the failing URL
      // directly.
      showRetryDialog(view, failingUrl);
    }

    // Called when a load fails.
    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public final void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
      error.getErrorCode();
      // The newer form takes the failing URL from the request.
      showRetryDialog(view, request.getUrl().toString());
    }

    /**
     * A failing sub-resource has a URL other than currentUrl, so it is ignored. The dialog appears
     * only while the activity is resumed and not finishing; otherwise only the blank page is left.
     */
    private void showRetryDialog(final WebView view, final String failingUrl) {
      // Don't care about resource failures, only page failures.
      if (currentUrl != null && currentUrl.equals(failingUrl)) {
        // Show a blank page instead of the error page.
        view.loadUrl("about:blank");
        if (resumed && !isFinishing()) {
          final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Facebook37222.this);
          builder.setTitle("No Internet connection");
          builder.setMessage("Please check your connection and try again.");
          builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
              // currentUrl still holds the failed page here because onPageStarted did not
              // overwrite it for about:blank.
              if (currentUrl != null) {
                view.loadUrl(currentUrl);
              }
            }
          });
          builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
              dialog.dismiss();
            }
          });
          builder.create().show();
        }
      }
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
      return super.shouldInterceptRequest(view, url);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(final WebView webView, final String url) {
      // A null or empty URL is consumed so the WebView does not try to load it.
      if (url == null || url.equals("")) {
        this.lastUrl = url;
        return true;
      }

      return handleUrlOverride(webView, Uri.parse(url));
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public final boolean shouldOverrideUrlLoading(final WebView webView, final WebResourceRequest request) {
      // This newer form skips the empty check and always routes the request's URI.
      return handleUrlOverride(webView, request.getUrl());
    }

    /**
     * Records the URI as lastUrl before trying. Any exception becomes a toast, unless messageId is
     * 0, and a false result, though callers consume the link either way.
     */
    private boolean startActivityForUri(final String action, final Uri uri, final int messageId) {
      this.lastUrl = uri.toString();
      try {
        final Intent intent = new Intent(action, uri);
        startActivity(intent);
        return true;
      }
      catch (final Exception e) {
        if (messageId != 0) {
          Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
        }
        return false;
      }
    }

    /**
     * Any failure to build or start the intent shows the generic "no app found" toast.
     */
    private boolean startChooserIntent(final Uri uri, final String exceptProtocol) {
      this.lastUrl = uri.toString();
      try {
        final Intent intent = ExternalIntents.createIntent(uri, exceptProtocol);
        startActivity(intent);
        return true;
      }
      catch (final Exception e) {
        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
        return false;
      }
    }

    /**
     * Returns true when the WebView must not load the URI itself and false when it should. Checks
     * run in order: app links, then tel, sms and smsto (only when externalLinks is off), mailto,
     * geo, market, vnd.youtube, then the externalLinks rule, the webkit asset URL, about:blank,
     * and finally plain loading.
     */
    private boolean handleUrlOverride(final WebView webView, final Uri uri) {
      final String scheme = uri.getScheme();
      final String url = uri.toString();

      // Check for custom scheme urls.
      if (UriUtils.isAppLink(uri)) {
        if (!ExternalIntents.openAppLink(Facebook37222.this, uri)) {
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
        }
        this.lastUrl = uri.toString();
        return true;
      }

      else if ("tel".equals(scheme)) {
        // Phone links are normalized and open the dialer (ACTION_DIAL), which shows the number
        // without calling.
        final Uri targetUri = IntentFactory.rewriteUri(UriUtils.normalize(uri), 5432);
        startActivityForUri(Intent.ACTION_DIAL, targetUri, R.string.dialer_not_available);
        return true;
      }

      else if (!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
        final Uri targetUri = IntentFactory.rewriteUri(uri, 5432);
        startChooserIntent(targetUri, scheme);
        return true;
      }

      else if ("mailto".equals(scheme)) {
        final Uri targetUri = IntentFactory.rewriteUri(uri, 5418);
        startActivityForUri(Intent.ACTION_VIEW, targetUri, R.string.no_email_clients_configured);
        return true;
      }

      else if ("geo".equals(scheme)) {
        final Uri targetUri = IntentFactory.rewriteUri(uri, 5418);
        startActivityForUri(Intent.ACTION_VIEW, targetUri, R.string.no_app_found_to_open_map_location);
        return true;
      }

      else if ("market".equals(scheme)) {
        final Uri targetUri = IntentFactory.rewriteUri(uri, 5432);
        startActivityForUri(Intent.ACTION_VIEW, targetUri, R.string.no_app_found_to_open_market_link);
        return true;
      }

      else if ("vnd.youtube".equals(scheme)) {
        final Uri targetUri = IntentFactory.rewriteUri(uri, 5383);
        startActivityForUri(Intent.ACTION_VIEW, targetUri, R.string.no_app_found_to_open_url);
        return true;
      }

      else if (externalLinks) {
        Uri intentUri = null;
        String intentUrl = null;
        try {
          if (UriUtils.isLocalUrl(uri)) {
            this.lastUrl = url;
            return false;
          }

          intentUri = IntentFactory.toExternalUri(uri);
          intentUrl = intentUri.toString();
          try {
            ExternalIntents.openInBrowser(webView.getContext(), intentUrl);
          }
          catch (final ActivityNotFoundException anfe) {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }
          this.lastUrl = intentUrl;
          return true;
        }
        catch (final Exception e) {
          // Proceed below.
        }

        // Picks the URL shown in the failure toast: the original when local, the converted one
        // when conversion got that far, else the original.
        if (UriUtils.isLocalUrl(uri)) {
          // Url was a web url and failed.
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
          this.lastUrl = url;
        }
        else {
          // Url was converted to intent url format and failed.
          if (intentUri != null) {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(intentUri)), Toast.LENGTH_SHORT).show();
            this.lastUrl = intentUrl;
          }
          // Url could not be converted.
          else {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
            this.lastUrl = url;
          }
        }

        return true;
      }
      else if ("file:///android_asset/webkit/".equals(url)) {
        return false;
      }
      else if ("about:blank".equalsIgnoreCase(url)) {
        // Load the last known url instead.
        final Uri lastUri = Uri.parse(this.lastUrl);
        // If the last URL used a scheme that opens another app, such as a mailto link, routing
        // runs again and reopens that app. Any other last URL is simply loaded again.
        boolean lastUrlIsProtocol = false;
        if (lastUri != null) {
          final String lastScheme = lastUri.getScheme();
          if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) ||
               "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
            lastUrlIsProtocol = true;
          }
        }
        if (lastUrlIsProtocol) {
          handleUrlOverride(webView, lastUri);
        }
        else {
          webView.loadUrl(this.lastUrl);
        }
        return true;
      }
      else {
        // Every remaining URL loads in the WebView and becomes the URL an about:blank navigation
        // returns to.
        this.lastUrl = url;
        return false;
      }
    }
  }

  // Updates the refresh item while a page loads.
  protected final void startRefreshAnimation() {
    // Expanding the item's action view marks loading; onPageFinished collapses it.
    if (this.refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
    }
  }

  @Override
  public boolean onKeyDown(final int keyCode, final KeyEvent event) {
    // Go back in the web view history on the back key.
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
  public boolean onCreateOptionsMenu(final Menu menu) {
    getMenuInflater().inflate(R.menu.webview_options_menu, menu);

    // The menu can be built after a load has started, so the pending loading state is applied
    // here.
    this.refreshItem = menu.findItem(R.id.refresh);
    if (this.pageLoading) {
      startRefreshAnimation();
    }

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    switch (item.getItemId()) {

      case R.id.refresh:
        // currentUrl is preferred because after a failure the WebView shows about:blank, and
        // reload() would only reload that.
        if (this.webView != null) {
          // Reload the current url if known.
          if (this.currentUrl != null) {
            this.webView.loadUrl(this.currentUrl);
          }
          else {
            this.webView.reload();
          }
        }
        return true;

      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Pauses the WebView, then stops cookie syncing; onResume reverses both in the opposite order.
    invokeWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
    // Cleared so that errors arriving while paused leave only the blank page and show no dialog.
    this.resumed = false;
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
    this.resumed = true;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public final void reloadAds() {
    super.reloadAds();
    // Reloads the content banner into the same layout onCreate uses.
    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
  }

  // Calls a no-argument WebView method by name, ignoring failures.
  private void invokeWebViewMethod(final String name) {
    // Looks up a public no-argument WebView method with this name and calls it on the current
    // view. A missing method, denied access or an exception thrown inside it is ignored, and a
    // null view does nothing.
    if (this.webView != null) {
      try {
        WebView.class.getMethod(name).invoke(this.webView);
      }
      catch (NoSuchMethodException | IllegalAccessException e) {
      }
      catch (final InvocationTargetException e) {
        return;
      }
    }
  }

  @Override
  protected final String getActivityType() {
    return "Website";
  }

}
