/*
 * Shows either a web page given by URL_KEY or an HTML string given by HTML_KEY in a WebView, with
 * an optional text size and optional buttons for calling or buying tickets. The WebViewClient
 * sorts each clicked link. Mailto and callto links open other apps, and http and https links stay
 * in the view, except document files, which are routed through the Google Docs viewer. Any other
 * scheme goes to an external app. htmlPage is kept so back navigation can restore the HTML, and
 * the Winterlude app type swaps the action bar Up button for an in-layout navigation bar.
 */
package com.miretra.mea2.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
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
import com.miretra.mea2.models.Counter;
import com.miretra.mea2.models.DataUpdateResult;
import com.miretra.mea2.models.Festival;
import com.miretra.mea2.services.DataSynchronizer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

/**
 * Displays a URL or HTML content, using a webview.
 */
public class WebBrowserActivity extends ActionBarFragmentActivity implements
        AppData.AppDataListener {
    private static final String TAG = WebBrowserActivity.class.getCanonicalName();

    // Keys for extras you can pass in to this activity
    public static final String URL_KEY = "com.miretra.mea2.activities.WebBrowserActivity.url";
    /**
     * URL_KEY is checked first in onCreate, so when both extras are given the HTML_KEY content is
     * ignored.
     */
    public static final String HTML_KEY = "com.miretra.mea2.activities.WebBrowserActivity.html";

    // Params for the html view
    public static final String TEXT_SIZE_KEY = "com.miretra.mea2.activities.WebBrowserActivity.text_size";

    // Params for the Tickets button
    public static final String TICKET_PHONE_KEY = "com.miretra.mea2.activities.WebBrowserActivity.ticket_phone";
    /**
     * Each ticket button is shown only when its extra is present and hidden otherwise; the phone
     * value gets "tel:" prepended, while the URL is opened as given.
     */
    public static final String TICKET_URL_KEY = "com.miretra.mea2.activities.WebBrowserActivity.ticket_url";

    // Constants and static helper methods for Google Docs Viewer
    private static final String GOOGLE_DOCS_VIEWER_URL_PREFIX = "http://docs.google.com/viewer?url=";
    private static final String GOOGLE_DOCS_VIEWER_URL_SUFFIX = "&embedded=true";
    /**
     * Matches only a lower-case suffix of the whole string, so "a.PDF" or "a.pdf?x=1" are not
     * treated as documents and load normally.
     */
    public static boolean isGoogleDocsViewerUrl(String url) {
        // TODO: Make this more advanced, e.g. uses a list of supported extensions
        return url.endsWith(".pdf")
                || url.endsWith(".doc")
                || url.endsWith(".docx")
                || url.endsWith(".xls")
                || url.endsWith(".xlsx")
                || url.endsWith(".ppt")
                || url.endsWith(".pptx");
    }
    public static String buildGoogleDocsViewerUrl(String url) {
        String ret = null;
        try {
            String encodedUrl = URLEncoder.encode(url, "utf-8");
            ret = GOOGLE_DOCS_VIEWER_URL_PREFIX + encodedUrl + GOOGLE_DOCS_VIEWER_URL_SUFFIX;
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Could not encode " + url, e);
            Crashlytics.logException(e);
        }
        return ret;
    }

    // Launch helpers
    public static final void startActivityForUrl(Activity parent, String title, String url) {
        // Both helpers pass the title under the plain "title" key read in onCreate and use request
        // code 0; the second also passes a TextSize enum, which travels as a Serializable extra.
        Intent intent = new Intent(parent, WebBrowserActivity.class);
        intent.putExtra("title", title);
        intent.putExtra(URL_KEY, url);
        parent.startActivityForResult(intent, 0);
    }
    public static final void startActivityForUrl(Activity parent, String title, String url, WebSettings.TextSize textSize) {
        Intent intent = new Intent(parent, WebBrowserActivity.class);
        intent.putExtra("title", title);
        intent.putExtra(URL_KEY, url);
        intent.putExtra(TEXT_SIZE_KEY, textSize);
        parent.startActivityForResult(intent, 0);
    }

    private WebView webView;
    /**
     * Non-null only when the page came from HTML_KEY; onBackPressed uses it to reload that HTML.
     */
    private String htmlPage = null;
    private AppState appState;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        appState = new AppState(this);
        // The progress feature has to be requested before setContentView is called.
        requestSupportWindowFeature(Window.FEATURE_PROGRESS);
        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_START);

        setContentView(R.layout.activity_web_browser);

        Intent intent = getIntent();

        String title = intent.getStringExtra("title");
        // For the Winterlude app type the title goes to the in-layout title bar and no Up button
        // is enabled; other types use the action bar.
        if (getAppType() == Festival.AppType.WINTERLUDE) {
            initWinterludeNavigationBar();
            setAppTitleBarText(title);}
        else {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(title);
        }

        webView = (WebView) findViewById(R.id.infoWebView);

        WebSettings webSettings = webView.getSettings();

        webSettings.setBuiltInZoomControls(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // Geolocation permission data is stored under the app's own data directory.
        webSettings.setGeolocationDatabasePath(getApplicationInfo().dataDir);
        webSettings.setDefaultTextEncodingName("utf-8");

        // Null when the extra is absent, as with the three-argument launcher, in which case the
        // WebView's default size stays.
        WebSettings.TextSize textSize = (WebSettings.TextSize) intent.getSerializableExtra(TEXT_SIZE_KEY);
        if (textSize != null) {
            webSettings.setTextSize(textSize);
        }

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress from 0 to 100 is scaled to the window bar's 0 to 10000 range, so 45
                // becomes 4500.
                setProgress(newProgress * 100);
            }
            @Override
            public boolean onConsoleMessage(ConsoleMessage m) {
                Log.i(TAG, m.message() + " from " + m.sourceId()  + " line " + m.lineNumber());
                return true;
            }
            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                // Asks the user about each location request from a page; OK grants it, while
                // Cancel or dismissing the dialog denies it, so the callback is answered in every
                // case.
                new AlertDialog.Builder(WebBrowserActivity.this)
                        .setMessage("Allow " + origin + " to access your location?")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The third argument false means the choice is not retained, so
                                // the same origin is asked again next time.
                                callback.invoke(origin, true, false);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.invoke(origin, false, false);
                            }
                        })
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
            @Override
            public void onReceivedError (WebView view, int errCode, String description, String failingUrl) {
                Toast.makeText(getApplicationContext(), description, Toast.LENGTH_SHORT).show();
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A return of true means the activity consumed the link and the WebView must not
                // load it; false lets the WebView load it.
                Intent intent;
                boolean ret;
                // Mailto links open an email composer through ACTION_SENDTO; if no app handles it,
                // only a warning is logged and the link is still consumed.
                if (MailTo.isMailTo(url)) {
                    intent = new Intent(Intent.ACTION_SENDTO);
                    Uri uri = Uri.parse(url);
                    intent.setData(uri);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.w(TAG, "Could not find an app that handles email intents");
                    }
                    ret = true;
                }
                else if (url.startsWith("callto:")) { // "callto:" links are dialed as "tel:" links
                    // Devices without telephony do nothing here, yet the link is still consumed so
                    // the WebView never tries to load it.
                    if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                        // For example, "callto:123" becomes "tel:123" and is opened with
                        // ACTION_VIEW.
                        String tel = url.replace("callto:", "tel:");
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tel));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Log.w(TAG, "Could not find an app that handles telephone intents");
                        }
                    }
                    ret = true;
                }
                else if (url.startsWith("http:") || url.startsWith("https:")) {
                    // Ordinary web links load in the view unless they end in a document extension.
                    ret = false;

                    if (isGoogleDocsViewerUrl(url)) { // TODO: Add setting whether we want to do this, or just open the PDF/doc/etc
                        String docsViewerUrl = buildGoogleDocsViewerUrl(url);
                        // If the viewer URL for this link equals the URL the current page was
                        // first requested with, the document is already in the viewer, so it goes
                        // to an external app instead of being reloaded; otherwise the viewer loads
                        // it here.
                        if (docsViewerUrl.equals(webView.getOriginalUrl())) {
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(docsViewerUrl));
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                Log.w(TAG, "Could not find an app that handles URL: " + docsViewerUrl);
                            }
                            ret = true;
                        }
                        else {
                            webView.loadUrl(buildGoogleDocsViewerUrl(url));
                            ret = true;
                        }
                    }
                }
                else { // this is a different protocol, e.g. "market://" or "twitter://"
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.w(TAG, "Could not find an app that handles URL: " + url);
                    }
                    ret = true;
                }
                return ret;
            }
        });

        View phoneButton = findViewById(R.id.ticket_phone_button);
        if (intent.hasExtra(TICKET_PHONE_KEY)) {
            phoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                        // The admission-call counter is bumped before the call; ACTION_CALL places
                        // the call directly instead of opening the dialer, and devices without
                        // telephony ignore the tap.
                        appState.getStats().getCounter(Counter.Type.ADMISSION_CALL).increment();
                        String tel = "tel:" + getIntent().getStringExtra(TICKET_PHONE_KEY);
                        Intent intent = new Intent(Intent.ACTION_CALL);
                        intent.setData(Uri.parse(tel));
                        startActivity(intent);
                    }
                }
            });
        }
        else {
            phoneButton.setVisibility(View.GONE);
        }

        View buyOnlineButton = findViewById(R.id.ticket_url_button);
        if (intent.hasExtra(TICKET_URL_KEY)) {
            buyOnlineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Counts the tap first, then opens the ticket URL in whichever app handles it.
                    appState.getStats().getCounter(Counter.Type.ADMISSION_BUY_ONLINE).increment();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getIntent().getStringExtra(TICKET_URL_KEY)));
                    startActivity(intent);
                }
            });
        }
        else {
            buyOnlineButton.setVisibility(View.GONE);
        }

        if (intent.hasExtra(URL_KEY)){
            // Use a wide viewport and fit the content to the screen width
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);

            String url = intent.getStringExtra(URL_KEY);
            // Document URLs go through the viewer on this first load as well as on later link
            // clicks.
            if (isGoogleDocsViewerUrl(url)) {
                url = buildGoogleDocsViewerUrl(url);
            }
            webView.loadUrl(url);
        }
        else if (intent.hasExtra(HTML_KEY)) {
            // Kept in htmlPage so onBackPressed can load the same HTML again.
            htmlPage = intent.getStringExtra(HTML_KEY);
            webView.loadDataWithBaseURL(null, htmlPage, "text/html", "utf-8", null);
        }
        else {
            // With neither extra, the WebView stays empty and only an error is logged.
            Log.e(TAG, "Insufficient params for WebBrowserActivity");
        }

        appState.loadData(this);
    }

    /**
     * Shows the navigation and title bars from the layout, then sets the navbar to offer Search
     * and Home but not Settings.
     */
    private void initWinterludeNavigationBar() {
        findViewById(R.id.navigation_bar).setVisibility(View.VISIBLE);
        findViewById(R.id.title_bar).setVisibility(View.VISIBLE);
        initNavigationBar();
        hideNavbarButton(NavigationBarActivity.NavigationBarButton.Settings);
        showNavbarButton(NavigationBarActivity.NavigationBarButton.Search);
        showNavbarButton(NavigationBarActivity.NavigationBarButton.Home);
    }

    /**
     * Handles the Home/Up button by finishing the activity.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
          case android.R.id.home:
            // This ID represents the Home or Up button.
            finish();
            ret = true;
            break;
          default:
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView history and only closes the activity once the view has
        // nothing to go back to.
        if (webView.canGoBack()) {
            // canGoBack true with canGoBackOrForward(-2) false means exactly one earlier entry,
            // the initial HTML page, so that HTML is reloaded and the history cleared instead of
            // stepping back.
            if (htmlPage != null && (!webView.canGoBackOrForward(-2))) {
                // Going back from the first linked page reloads the original HTML page
                webView.loadDataWithBaseURL(null, htmlPage, "text/html", "utf-8", null);
                webView.clearHistory();
            }
            else {
                webView.goBack();
            }
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public void onStart() {
        // Registration here is paired with removal in onStop, and the DataSynchronizer service is
        // started again on every start.
        super.onStart();
        appState.initLanguage();
        appState.addListener(this);
        this.startService(new Intent(this.getApplicationContext(), DataSynchronizer.class));
    }

    @Override
    public void onStop() {
        super.onStop();
        appState.removeListener(this);
    }

    /**
     * Data changes leave the displayed page as it is.
     */
    @Override
    public void onAppDataChanged(DataUpdateResult result) {
        // Nothing to do here
    }
}
