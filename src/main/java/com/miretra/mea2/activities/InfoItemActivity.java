package com.miretra.mea2.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.DataUpdateResult;
import com.miretra.mea2.models.Festival;
import com.miretra.mea2.services.DataSynchronizer;
import com.miretra.util.IOUtils;

import java.io.IOException;

import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

/**
 * Loads the web content of an info item into the WebView.
 */
public class InfoItemActivity extends ActionBarFragmentActivity implements AppData.AppDataListener
{

	/**
	 * Activity Tag
	 */
	private static final String TAG = InfoItemActivity.class.getCanonicalName();

	/**
	 * Application State
	 */
	private AppState appState;

	/**
	 * Info Item Title Key
	 * Type : String
	 */
	public final static String INFO_ITEM_TITLE_KEY = TAG + ".infoItemTitle";

	/**
	 * Info Item Link ID Key
	 * Type : String
	 */
	public final static String INFO_ITEM_LINK_KEY = TAG + ".infoItemLink";

	/**
	 * Info Item Page ID Key
	 * Type : String
	 */
	public final static String INFO_ITEM_PAGE_KEY = TAG + ".infoItemPage";

	/**
	 * Web View
	 */
	private WebView webView;

    private String htmlPage = null;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstance)
	{
		super.onCreate(savedInstance);

		// Load AppState
		appState = new AppState(this);

		// Enable and show Progressbar 
		requestSupportWindowFeature(Window.FEATURE_PROGRESS);
		// requestSupportWindowFeature must run before setContentView, because window features
		// cannot be requested once content has been added.
		getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_START);

		// Set content view
		this.setContentView(R.layout.activity_info_item);

		// Get extras from Intent
		Intent intent = getIntent();
		final String title = intent.getStringExtra(INFO_ITEM_TITLE_KEY);

		if (getAppType() == Festival.AppType.WINTERLUDE) {
			initWinterludeNavigationBar();
			setAppTitleBarText(title);
		} else {
			// Setup action bar
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

			setTitle(title);
		}

		// Configure Web View
		webView = (WebView) findViewById(R.id.infoWebView);

		// Set Web View Settings
		WebSettings webSettings = webView.getSettings();
		webSettings.setBuiltInZoomControls(true);
		webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);

		webView.setWebChromeClient(new WebChromeClient() {

			/**
			 * On Progress Changed
			 * Display Progess to user as progress changes 
			 */
			@Override
			public void onProgressChanged(WebView view, int progress)
			{
				// WebView reports progress from 0 to 100, while Activity.setProgress expects 0 to
				// 10000. For example, 50 becomes 5000.
				InfoItemActivity.this.setProgress(progress * 100); // set progress
			}

			/**
			 * When a message is published to the javascript console, log it for development debugging.
			 */
			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage)
			{
				Log.i(TAG,
						consoleMessage.message() + " from " + consoleMessage.sourceId() + " line "
								+ consoleMessage.lineNumber());
				// Returning true marks the console message as handled after it has been logged.
				return true;
			}

            /**
             * Asks the user before a page uses geo-location
             */
            @Override
			public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
				// With retain = false the answer is not remembered, so this prompt runs again on
				// later requests.
				DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.invoke(origin, which == DialogInterface.BUTTON_POSITIVE, false);
					}
				};
				new AlertDialog.Builder(InfoItemActivity.this)
						.setMessage("Allow " + origin + " to access your location?")
						.setPositiveButton(android.R.string.ok, answer)
						.setNegativeButton(android.R.string.cancel, answer)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								callback.invoke(origin, false, false);
							}
						})
						.show();
			}
		});

		webView.setWebViewClient(new WebViewClient() {

            /**
             * Handle Error occurred loading page
             */
            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl) {
                // Show toast in case of failure
                int toastLength = Toast.LENGTH_SHORT;
                Context context = getApplicationContext();

                Toast.makeText(context, description, toastLength).show();
            }

            /**
             * Handle any custom urls before loading the page
             */
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Initialize result declaration
				boolean result = true;

				// A true result stops the WebView from loading the URL. Only http/https links that
				// are not Google Docs viewer links return false.
				if (MailTo.isMailTo(url)) {
					// Open e-mail on external client
					Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
					Uri emailUri = Uri.parse(url);
					emailIntent.setData(emailUri);
					try {
						startActivity(emailIntent);
					}
					catch (ActivityNotFoundException e) {
						Log.w(TAG, "Could not find an app that handles email intents");
					}
				} else if (url.startsWith("callto:")) {
					// Open phone call on external client
					if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
						// callto: links are rewritten to tel: so the system dialer can handle
						// them. Without telephony the tap does nothing, because result stays true.
						String uri = url.replace("callto:", "tel:");
						Intent phoneIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
						try {
							startActivity(phoneIntent);
						}
						catch (ActivityNotFoundException e) {
							Log.w(TAG, "Could not find an app that handles telephone intents");
						}
					}
				} else if (url.startsWith("http:") || url.startsWith("https:")) {
                    // Load in this WebView, except Google Docs viewer links
                    if (WebBrowserActivity.isGoogleDocsViewerUrl(url)) {
                        // Handle Google docs viewer links
                        String googleDocsUrl = WebBrowserActivity.buildGoogleDocsViewerUrl(url);
                        WebBrowserActivity.startActivityForUrl(InfoItemActivity.this, title, googleDocsUrl);

                    } else {
						// Returning false lets this WebView load the page itself.
						result = false;
					}
				} else {
					// Open any other URL scheme in an external app
					Intent openWebPageIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					try {
						startActivity(openWebPageIntent);
					}
					catch (ActivityNotFoundException e) {
						Log.w(TAG, "Could not find an app that handles URL: " + url);
					}
				}
				return result;
			} // End shouldOverrideUrlLoading
		}); // End setWebViewClient

		// When both extras are present, the link wins and the inline page is ignored.
		if (intent.hasExtra(INFO_ITEM_LINK_KEY)) {
			String url = intent.getStringExtra(INFO_ITEM_LINK_KEY);
			webSettings.setUseWideViewPort(true);
			webSettings.setLoadWithOverviewMode(true);
			webView.loadUrl(url);
		} else if (intent.hasExtra(INFO_ITEM_PAGE_KEY)) {
            htmlPage = intent.getStringExtra(INFO_ITEM_PAGE_KEY);
			webSettings.setDefaultTextEncodingName("utf-8");
			String htmlPageWithScripts = buildHTMLContent(htmlPage);
			if (htmlPageWithScripts != null) {
				webView.loadDataWithBaseURL(null, htmlPageWithScripts, "text/html", "utf-8", null);
			} else {
                // Reached when buildHTMLContent returns null, i.e. a page with "<body>" but no
                // "</body>". The page is then shown without zepto or the suffix.
                webView.loadDataWithBaseURL(null, htmlPage, "text/html", "utf-8", null);
			}
		}

		// Load data from AppState
		appState.loadData(this);
	}

	private void initWinterludeNavigationBar()
	{
		findViewById(R.id.navigation_bar).setVisibility(View.VISIBLE);
		findViewById(R.id.title_bar).setVisibility(View.VISIBLE);
		initNavigationBar();
		hideNavbarButton(NavigationBarActivity.NavigationBarButton.Settings);
		showNavbarButton(NavigationBarActivity.NavigationBarButton.Search);
		showNavbarButton(NavigationBarActivity.NavigationBarButton.Home);
	}

	protected static final String BODY = "<body>";

	protected static final int BODY_LEN = BODY.length();

	private String buildHTMLContent(String pageBody)
	{
		String result = null;

		if (pageBody != null) {
			StringBuilder resultPage = new StringBuilder();

			// See if page body starts with <BODY>
			int bodyPos = pageBody.indexOf(BODY);
			// indexOf is case-sensitive and exact, so "<BODY>" or "<body class=x>" counts as
			// absent. In that case the whole string is wrapped in a placeholder page.
			if (bodyPos == -1) {
				resultPage.append("<html><head><title></title></head><body>"); // dummy HTML page start
			} else {
				// Keeps everything up to and including "<body>", e.g.
				// "<html><head>…</head><body>", so the original head survives.
				resultPage.append(pageBody.substring(0, bodyPos + BODY_LEN)); // prolog up to and including "<body>"
			}

			// Append zepto.min.js
			resultPage.append("<script type=\"text/javascript\">\n"); // zepto.min.js (minimized)
			try {
				// new String(byte[]) decodes with the platform default charset.
				resultPage.append(new String(IOUtils.readFullBytes(getAssets().open("zepto.min.js"))));
			}
			catch (IOException e) {
				// If the asset fails to load, the script element is left empty and the page is
				// still built.
				Log.e(TAG, "Unable to load zepto.");
				Crashlytics.logException(e);
			}
			resultPage.append("</script>");

			// Append page body
			if (bodyPos == -1) {
				resultPage.append(pageBody);
			} else {
				int bodyEnd = pageBody.indexOf("</body>", bodyPos);
				if (bodyEnd == -1) {
					Log.e(TAG, "Failed to build HTML content, can't find </body> tag in the page body: " + pageBody);
					// result is still null here, which makes onCreate fall back to the raw page.
					return result;
				}
				// Only the inner body is kept. Anything after "</body>" is dropped, and a fresh
				// closing tag is appended at the end.
				resultPage.append(pageBody.substring(bodyPos + BODY_LEN, bodyEnd)); // inner body code

			}
			// Append suffix.html
			try {
				resultPage.append(new String(IOUtils.readFullBytes(getAssets().open("suffix.html"))));
			}
			catch (IOException e) {
				Log.e(TAG, "Unable to load page append code.");
				Crashlytics.logException(e);
			}
			// Append dummy page end
			resultPage.append("</body></html>"); // dummy HTML page end

			result = resultPage.toString();
		}

		return result;
	} // End buildHTMLContent

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

    @Override
    public void onBackPressed()
    {
        if (webView.canGoBack()) {
            // When the entry behind is the initial inline page, it is rebuilt from htmlPage as
            // onCreate built it, with zepto and the suffix, and history is cleared instead of
            // calling goBack().
            if (htmlPage != null && !webView.canGoBackOrForward(-2)) {
                // Only the initial page is behind: reload it from the HTML string
                String htmlPageWithScripts = buildHTMLContent(htmlPage);
                webView.loadDataWithBaseURL(null, htmlPageWithScripts != null ? htmlPageWithScripts : htmlPage, "text/html", "utf-8", null);
                webView.clearHistory();
            } else {
                webView.goBack();
            }
        } else {
            // With no WebView history left, Back leaves the activity.
            super.onBackPressed();
        }
    }

    @Override
	public void onStart() // OVERRIDE
	{
		super.onStart();
		appState.initLanguage();
		appState.addListener(this);
		this.startService(new Intent(getApplicationContext(), DataSynchronizer.class));
	}

	@Override
	public void onStop() // OVERRIDE
	{
		super.onStop();
		appState.removeListener(this);
	} // End onStop


	// ///////////////////////////////
	// AppDataListener Implementation
	// ///////////////////////////////


	@Override
	public void onAppDataChanged(DataUpdateResult dataUpdateResult)
	{
		//
		// DO:- nothing
		// ------------

	}
}
