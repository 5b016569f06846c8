/*
 * Shows one remote image in a zoomable view, titled from the launching intent. Callers use the
 * static startActivity, which stores the title and URL under TITLE_KEY and URL_KEY. onCreate reads
 * them back under the same keys, starts the image load with a progress bar, then asks AppState to
 * load app data. While the activity is started it is an AppState listener and starts the
 * DataSynchronizer service; onStop unregisters it.
 */
package com.miretra.mea2.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.DataUpdateResult;
import com.miretra.mea2.models.Festival;
import com.miretra.mea2.services.DataSynchronizer;
import com.miretra.mea2.views.ZoomableImageView;
import com.miretra.util.ImageLoader;

import java.net.URL;

import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

public class ImageDetailsActivity extends ActionBarFragmentActivity implements AppData.AppDataListener {
    public static final String TITLE_KEY = "com.miretra.mea2.activities.ImageDetails.title";
    public static final String URL_KEY = "com.miretra.mea2.activities.ImageDetails.url";

    /**
     * The URL is stored as a Serializable extra, which is why onCreate reads it back with
     * getSerializableExtra and a cast rather than as a string.
     */
    public static final void startActivity(Context fromContext, String title, URL imageURL) {
        Intent startActivityIntent = new Intent(fromContext, ImageDetailsActivity.class);
        startActivityIntent.putExtra(TITLE_KEY, title);
        startActivityIntent.putExtra(URL_KEY, imageURL);
        fromContext.startActivity(startActivityIntent);
    }

    private AppState appState;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        appState = new AppState(this);

        setContentView(R.layout.activity_image_details);
        String title = getIntent().getStringExtra(TITLE_KEY);
        URL url = (URL) getIntent().getSerializableExtra(URL_KEY);

        // Winterlude builds show the custom navigation and title bars; other builds use the action
        // bar with an up arrow, which onOptionsItemSelected handles.
        if (getAppType() == Festival.AppType.WINTERLUDE) {
            initWinterludeNavigationBar();
            setAppTitleBarText(title);
        } else {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(title);
        }

        ZoomableImageView imageView = (ZoomableImageView) findViewById(R.id.image_view);
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        ImageLoader imageLoader = new ImageLoader(this);
        imageLoader.loadInto(url, imageView, progressBar);

        // Load data from AppState
        appState.loadData(this);
    }

    /**
     * Both bars are made visible before initNavigationBar sets them up; then Settings is hidden
     * and Search and Home are shown.
     */
    private void initWinterludeNavigationBar()
    {
        findViewById(R.id.navigation_bar).setVisibility(View.VISIBLE);
        findViewById(R.id.title_bar).setVisibility(View.VISIBLE);
        initNavigationBar();
        hideNavbarButton(NavigationBarActivity.NavigationBarButton.Settings);
        showNavbarButton(NavigationBarActivity.NavigationBarButton.Search);
        showNavbarButton(NavigationBarActivity.NavigationBarButton.Home);
    }

    // ////////////////
    // Activity Lifecycle Methods
    // ///////////////

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // The up arrow just finishes this activity, returning to whatever launched it; every
            // other item goes to the superclass.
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
    public void onStart() {
        super.onStart();
        appState.initLanguage();
        // The listener is added here and removed in onStop, so data-change callbacks arrive only
        // while the activity is started.
        appState.addListener(this);
        this.startService(new Intent(getApplicationContext(), DataSynchronizer.class));
    }

    @Override
    public void onStop() {
        super.onStop();
        appState.removeListener(this);
    }

    // ////////////
    // AppDataListener Implementation
    // /////////////

    @Override
    public void onAppDataChanged(DataUpdateResult updateResult) {

    }
}
