/*
 * Loads the page given by the URL_KEY extra, typically a video, into a WebView with JavaScript and
 * built-in zoom, and takes its title from the TITLE_KEY extra. Load progress drives the window
 * progress bar, load errors show as toasts, and every link stays inside the WebView. An AppState
 * is created and asked to load data in onCreate. It is registered as a listener only between
 * onStart and onStop, the DataSynchronizer service is started on each onStart, and data-change
 * notifications are ignored.
 */
package com.miretra.mea2.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.DataUpdateResult;
import com.miretra.mea2.services.DataSynchronizer;

import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

/**
 * Just shows video, using a webview.
 */
public class VideoDetailsActivity extends ActionBarFragmentActivity implements
        AppData.AppDataListener {
    private static final String TAG = VideoDetailsActivity.class.getCanonicalName();
    /**
     * Extra keys read in onCreate: URL_KEY gives the page passed to loadUrl and TITLE_KEY the
     * action bar title.
     */
    public static final String URL_KEY = "com.miretra.mea2.activities.VideoDetailsActivity.url";
    public static final String TITLE_KEY = "com.miretra.mea2.activities.VideoDetailsActivity.title";
    private AppState appState;

    @SuppressLint("SetJavaScriptEnabled") @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        appState = new AppState(this);

        // Window features must be requested before setContentView, so the progress feature is set
        // up first and its bar reset to the start value.
        requestSupportWindowFeature(Window.FEATURE_PROGRESS);
        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_START);

        setContentView(R.layout.activity_video_details);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();

        String title = intent.getStringExtra(TITLE_KEY);
        setTitle(title);

        WebView webView = (WebView) findViewById(R.id.video_web_view);

        WebSettings settings = webView.getSettings();

        settings.setBuiltInZoomControls(true);
        settings.setJavaScriptEnabled(true );

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // WebView reports progress from 0 to 100 while the window bar runs from 0 to
                // 10000, so 45 percent becomes 4500 and 100 fills the bar.
                setProgress(newProgress * 100);
            }
            @Override
            public boolean onConsoleMessage(ConsoleMessage m) {
                Log.i(TAG, m.message() + " from " + m.sourceId()  + " line " + m.lineNumber());
                // Returning true marks the message as handled once it has been logged with its
                // source and line.
                return true;
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError (WebView view, int errCode, String description, String failingUrl) {
                Toast.makeText(getApplicationContext(), description, Toast.LENGTH_SHORT).show();
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load every link itself instead of handing it to
                // another app.
                return false;
            }
        });

        String url = intent.getStringExtra(URL_KEY);
        webView.loadUrl(url);

        appState.loadData(this);
    }

    /**
     * Registration is paired with removal in onStop, so data changes reach the activity only while
     * it is started.
     */
    @Override public void onStart() {
        super.onStart();
        appState.initLanguage();
        appState.addListener(this);
        startService(new Intent(this.getApplicationContext(), DataSynchronizer.class));
    }

    @Override public void onStop() {
        super.onStop();
        appState.removeListener(this);
    }

    /**
     * Handles the Home/Up button by finishing the activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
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
    public void onAppDataChanged(DataUpdateResult result) {
        // Nothing to do
    }
}
