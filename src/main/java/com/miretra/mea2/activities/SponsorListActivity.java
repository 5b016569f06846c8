package com.miretra.mea2.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.activities.fragments.SponsorListFragmentAdapter;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.DataUpdateResult;
import com.miretra.mea2.services.DataSynchronizer;
import com.miretra.mea2.views.BannerView;
import com.miretra.mea2.views.SlideshowLayout;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TabPageIndicator;

import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

/**
 * Shows sponsor lists in tabs, using a fragment pager.
 *
 * Expects to get the title via intent extra (with key "title")
 */
public class SponsorListActivity extends ActionBarFragmentActivity  implements
        AppData.AppDataListener,
        AppState.OnAppDataLoadedListener {
    private static final String TAG = SponsorListActivity.class.getCanonicalName();
    private ViewPager viewPager;
    private PageIndicator pageIndicator;
    private SponsorListFragmentAdapter sponsorListAdapter;
    private AppState appState;

    private BannerView banners;

    /**
     * Loads all of the fragments/views.
     * Then, calls {@link AppState#loadData} to get data for configuring those views.
     * Then, {@link #onAppDataLoad} will be called once the data is loaded.
     */
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        appState = new AppState(this);

        // On recreation, the fragments the adapter saved are removed before a new adapter is
        // built, so the pager does not start with the restored instances. A missing count defaults
        // to 0, which removes nothing.
        if (savedInstance != null) {
            // Remove all of the fragments we're saving
            int countTabsSaved = savedInstance.getInt(SponsorListFragmentAdapter.BUNDLE_KEY_COUNT_TABS_SAVED, 0);
            Log.d(TAG, "Removing " + countTabsSaved + " fragments");
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            for (int i = 0; i < countTabsSaved; i++) {
                Fragment fragment = getSupportFragmentManager().getFragment(savedInstance, SponsorListFragmentAdapter.BUNDLE_KEY_TAB_SAVED_PREFIX + i);
                // A saved key may map to no fragment; such entries are skipped.
                if (fragment != null) {
                    transaction.remove(fragment);
                }
            }
            transaction.commit();
        }

        // Set the orientation (landscape or portrait) depending on whether or not there's a slideshow
        boolean hasSlideshow = getIntent().getBooleanExtra(SlideshowLayout.BUNDLE_KEY_HAS_SLIDESHOW, false);
        // With a slideshow the system picks the orientation; without one the screen stays in
        // portrait.
        if (hasSlideshow) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_sponsors);

        // Set up banners
        if (this.banners != null) {
            this.banners.stop();
        }
        // The layout may lack a banner view, so every use of banners is null-checked.
        this.banners = (BannerView) findViewById(R.id.banners);
        if (this.banners != null) {
            this.banners.start();
        }

        // The adapter and pager are only built once data loads, so sponsorListAdapter stays null
        // until then.
        appState.loadData(this);
    }

    /**
     * Saves the state of the tabs, so the saved fragments can be removed when the activity is recreated.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Before data has loaded there is no adapter, and no tab state is saved.
        if (sponsorListAdapter != null) {
            sponsorListAdapter.saveTabsState(outState);
        }
    }

    /**
     * Configures the FragmentPagerAdapter, and sets up the view
     */
    @Override
    public void onAppDataLoad(AppData appData) {
        super.onAppDataLoad(appData);

        // Set up the action bar.
        assert getIntent().hasExtra("title");
        setTitle(getIntent().getStringExtra("title"));

        // A new adapter is created each time data loads, bound to the support fragment manager.
        sponsorListAdapter = new SponsorListFragmentAdapter(getSupportFragmentManager(), this);

        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(sponsorListAdapter);

        // Bind the title indicator to the view pager
        pageIndicator = (TabPageIndicator) findViewById(R.id.titles);
        pageIndicator.setViewPager(viewPager);
        // The layout keeps the strip hidden until it is bound: it can't be measured before.
        findViewById(R.id.titles).setVisibility(View.VISIBLE);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    };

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
    public void onStart() {
        super.onStart();
        appState.initLanguage();
        // Data-change callbacks are only received between onStart and onStop.
        appState.addListener(this);
        // Runs on every start; if the synchronizer is already running, this only delivers another
        // start request.
        this.startService(new Intent(this.getApplicationContext(), DataSynchronizer.class));
        // Restarts the banners that onStop stopped.
        if (this.banners != null) {
            this.banners.start();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        appState.removeListener(this);
        if (this.banners != null) {
            this.banners.stop();
        }
    }

    @Override
    public void onAppDataChanged(DataUpdateResult result) {
        // Changes that arrive before the first load are ignored; after that, the existing adapter
        // refreshes its content in place.
        if (this.sponsorListAdapter != null) {
            this.sponsorListAdapter.refreshContent();
        }
    }
}
