/*
 * Shows one page in a WebView inside the activity frame and keeps it usable across the activity
 * lifecycle. onCreate sets up the WebView with a PageClient and a ChromeClient, then loads a
 * bundled asset path taken from an intent extra, or else the saved state, or else a page URL held
 * in a string resource. PageClient sets the shared loading flag, which controls the refresh item's
 * spinner, and sends link schemes to dialer, mail, map or store apps, or to the browser.
 * ChromeClient grows database quotas and handles geolocation prompts, which can hand off to a
 * runtime permission request that onRequestPermissionsResult completes.
 */
package cloud.lornevia.quranalzainahmed;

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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Custompage438608 extends AndromoActivity
{
	/**
	 * One shared helper for all instances; isParentReachable uses it to test the active template.
	 */
	private static AndromoActivity.TemplateHelper helper = new AndromoActivity.TemplateHelper();
	WebView webView;
	MenuItem refreshItem;
	/**
	 * Starts at -1 so onCreate resolves the real index from ContentUtils.
	 */
	int navigationIndex = -1;
	private int savedIndex = -1;
	/**
	 * Defaults to true, so shouldOverrideUrlLoading takes the external-browser branch unless this
	 * is changed.
	 */
	private boolean openExternally = true;
	/**
	 * Set by PageClient while a page loads; onCreateOptionsMenu reads it because the menu can be
	 * built after onPageStarted has already run.
	 */
	private boolean loading = false;
	/**
	 * When false, the WebView's geolocation setting stays off and ChromeClient denies every
	 * geolocation prompt.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Holds a pending WebView geolocation prompt until onRequestPermissionsResult answers it with
	 * the stored origin.
	 */
	private GeolocationPermissions.Callback geolocationCallback = null;
	private String geolocationOrigin = null;

	/**
	 * Looks up a public no-argument WebView method by name with reflection and calls it; if the
	 * method is missing or cannot be called, nothing happens and no error reaches the caller.
	 */
	private void invokeWebViewMethod(String methodName)
	{
		if (webView != null)
		{
			try
			{
				java.lang.reflect.Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			}
			catch (NoSuchMethodException e)
			{
				// Silently ignore
			}
			catch (IllegalAccessException e)
			{
				// Silently ignore
			}
			catch (InvocationTargetException e)
			{
				// Silently ignore
			}
		}
	}

	/**
	 * Replaces the refresh item's icon with an indeterminate progress view; when the menu is not
	 * built yet, refreshItem is null and onCreateOptionsMenu shows the indicator later.
	 */
	protected final void showLoadingIndicator()
	{
		if (this.refreshItem != null)
		{
			MenuItemCompat.setActionView(this.refreshItem, R.layout.actionbar_indeterminate_progress);
		}
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Custom Page";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Parent navigation is offered only when the helper matches the "material" template.
		return Custompage438608.helper.matchesTemplate(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// This is always true on a fresh instance, because the field starts at -1.
		if (navigationIndex == -1)
		{
			navigationIndex = ContentUtils.resolveNavigationIndex(this);
		}

		this.setToolbarTitle(R.string.Custompage438608_activity_title);

		// The sync manager must exist before onPause, onResume and onPageFinished call
		// getInstance.
		CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled)
		{
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);
    // Built from the package name; for this package it gives
    // "/data/data/cloud.lornevia.quranalzainahmed/databases/".
    webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
    webView.getSettings().setDomStorageEnabled(true);
		// Plugin state is set only above API 7 (ECLAIR_MR1).
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
		{
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// All four zoom-related settings follow zoomEnabled, and setDisplayZoomControls(false)
		// hides the on-screen buttons while pinch zoom still works.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		webView.setDownloadListener(new DownloadListener()
		{

			@Override
			public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength)
			{
				// Asks another app to open the download by URL and MIME type; if no app accepts
				// it, LinkHelper opens the URL instead.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try
				{
					startActivity(intent);
				}
				catch (ActivityNotFoundException nfe)
				{
					LinkHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		String webViewUrl = "";
		Intent intent = getIntent();
		if (intent != null)
		{
			webViewUrl = intent.getStringExtra("cloud.lornevia.quranalzainahmed.NAVIGATION_PAGE");
		}

		if (webViewUrl != null && !webViewUrl.equals(""))
		{
			// Use url via extra
			String finalUrl = "file:///android_asset/Custompage438608" + webViewUrl;
			webView.loadUrl(finalUrl);
		}
		else
		{
			if (savedInstanceState != null)
			{
				// Restore page from saved state
				webView.restoreState(savedInstanceState);
			}
			else
			{
				// Load regular activity
				webView.loadUrl(this.getString(R.string.Custompage438608_webview_content));
			}
		}

		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdType.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);

		// Kept so the PageClient callbacks can swap the item's action view between spinner and
		// icon.
		this.refreshItem = menu.findItem(R.id.refresh);
		if (this.loading)
		{
			this.showLoadingIndicator();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Check if back key was pressed
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
		{
			// Let the webview go back
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.refresh:
				if (webView != null)
				{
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
		// Reflection pauses WebView work when the method exists; cookie syncing also stops while
		// the activity is not visible.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			// Request code 1 matches the one ChromeClient passes to requestPermissions for fine
			// location.
			case 1:
			{
				if (geolocationCallback != null && geolocationOrigin != null)
				{
					// If request is cancelled, the result arrays are empty.
					boolean permissionGranted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
					geolocationCallback.invoke(geolocationOrigin, permissionGranted, false);
					geolocationCallback = null;
					geolocationOrigin = null;
					break;
				}
			}
			// falls through when no geolocation request is pending
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}

		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Mirrors onPause: resumes the WebView and cookie syncing.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// The WebView's back/forward state goes into the bundle; onCreate passes it to
		// restoreState when no extra URL is supplied.
		webView.saveState(outState);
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
	protected void setContentView()
	{
		this.setContentView(R.layout.webview_main);
	}

	private final class PageClient extends WebViewClient
	{
		/**
		 * The last URL this client loaded or handed off, which lets an about:blank navigation
		 * reload it when pages load internally.
		 */
		String lastUrl = "";

		@Override
		public final void onLoadResource(WebView view, String url)
		{
		}

		@Override
		public final void onPageFinished(WebView view, String url)
		{
			// Clears the loading state and restores the refresh icon by removing the progress
			// view, then writes cookies to storage.
			loading = false;
			if (refreshItem != null)
			{
				MenuItemCompat.setActionView(refreshItem, (View) null);
			}
			CookieSyncManager.getInstance().sync();

		}

		@Override
		public final void onPageStarted(final WebView view, String url, Bitmap favicon)
		{
			loading = true;
			showLoadingIndicator();
		}

		@Override
		@SuppressWarnings("deprecation")
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
		}

		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * Returning true tells the WebView the app handled the URL; returning false lets the
		 * WebView load it itself. LinkHelper gets the first chance, then the tel, mailto, geo,
		 * market and vnd.youtube schemes go to other apps, and other URLs follow openExternally.
		 */
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			boolean external = false;
			if (url != null && !url.equals(""))
			{
				Uri uri = Uri.parse(url);
				String scheme = null;
				if (uri != null)
				{
					scheme = uri.getScheme();
				}
				// If handleSpecialUrl returns false, the URL carries on through the scheme checks
				// below.
				if (LinkHelper.isSpecialUrl(url))
				{
					// Let the link helper handle the url instead of the WebView
					if (LinkHelper.handleSpecialUrl(Custompage438608.this, url))
					{
						return true;
					}
				}
				if (scheme != null)
				{
					// tel links open the dialer with the number filled in; if that fails, a toast
					// is shown and the URL is still reported as handled.
					if (scheme.equals("tel"))
					{
						// Handle tel protocol
						try
						{
							Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
							Custompage438608.this.startActivity(intent);
							lastUrl = url;
							return true;
						}
						catch (Exception e)
						{
							Toast toast = Toast.makeText(Custompage438608.this.getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT);
							toast.show();
							return true;
						}
					}
					else if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market"))
					{
						// Handle mailto, geo and market protocol
						try
						{
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							Custompage438608.this.startActivity(intent);
							lastUrl = url;
							return true;
						}
						catch (Exception e)
						{
							// When no app takes the URL, the WebView tries to load it itself.
							view.loadUrl(url);
							lastUrl = url;
							return true;
						}
					}
					else if (scheme.equals("vnd.youtube"))
					{
						// Handle vnd.youtube protocol
						try
						{
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							Custompage438608.this.startActivity(intent);
							lastUrl = url;
							return true;
						}
						catch (Exception e)
						{
							view.loadUrl(url);
							lastUrl = url;
							return true;
						}
					}
				}
			}

			// Open external URLs in the default browser
			if (Custompage438608.this.openExternally)
			{
				try
				{
					if (!URLUtil.isAssetUrl(url))
					{
						try
						{
							LinkHelper.openUrl(view.getContext(), url);
							lastUrl = url;
							external = true;
						}
						catch (ActivityNotFoundException nfe)
						{
							view.loadUrl(url);
							lastUrl = url;
							external = true;
						}
					}
					else
					{
						// Internal webview-urls
						view.loadUrl(url);
						lastUrl = url;
						external = true;
					}
				}
				catch (Exception e)
				{
					view.loadUrl(url);
					lastUrl = url;
					external = true;
				}
			}
			else
			{
				// Allow page to load internally
				if (!url.equals("file:///android_asset/webkit/"))
				{
					if (!url.equals("about:blank"))
					{
						view.loadUrl(url);
						lastUrl = url;
					}
					else
					{
						view.loadUrl(lastUrl);
					}
					external = true;
				}
			}
			return external;
		}

	}

	private final class ChromeClient extends WebChromeClient
	{
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// New quota is twice the estimated database size
			long newMaxQuota = estimatedSize * 2;
			quotaUpdater.updateQuota(newMaxQuota);
		}

		@TargetApi(Build.VERSION_CODES.M)
		@Override
		public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
		{
			if (geolocationEnabled)
			{
				if (ContextCompat.checkSelfPermission(Custompage438608.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
				{
					// Location permission must be granted first
					geolocationCallback = callback;
					geolocationOrigin = origin;

					if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage438608.this, Manifest.permission.ACCESS_FINE_LOCATION))
					{
						String message = Custompage438608.this.getString(R.string.location_permission_request);
						DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dlg, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										// OK-Button clicked
										ActivityCompat.requestPermissions(Custompage438608.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										// Cancel-Button clicked
										geolocationCallback.invoke(geolocationOrigin, false, false);
										break;

									default:
										// Ignore event
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dlg)
							{
								geolocationCallback.invoke(geolocationOrigin, false, false);
							}
						};
						// OK and Cancel share okListener, which tells them apart by the button
						// code. Dismissing the dialog another way goes to cancelListener, which
						// denies the prompt.
						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage438608.this);
						builder.setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener);
						builder.create().show();
					}
					else
					{
						// The result arrives in onRequestPermissionsResult under request code 1.
						ActivityCompat.requestPermissions(Custompage438608.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
					}
				}
				else
				{
					// Location permission already granted
					callback.invoke(origin, true, false);
				}
			}
			else
			{
				callback.invoke(origin, false, false);
			}
		}
	}

}
