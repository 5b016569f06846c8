/*
 * Shows one sponsor: its title, an optional logo header that opens a full-size image view, and a
 * tabbed pager of details from SponsorFragmentAdapter. onCreate sets the layout and asks AppState
 * to load data; onAppDataLoad looks up the sponsor from the "sponsorId" intent extra and builds
 * the screen, or finishes if it isn't found. The listener and the DataSynchronizer service are
 * started in onStart, and the listener is removed in onStop. Data changes are ignored, so the
 * screen keeps the data it was built with.
 */
package com.miretra.mea2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.activities.fragments.SponsorFragmentAdapter;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.DataUpdateResult;
import com.miretra.mea2.models.Sponsor;
import com.miretra.mea2.services.DataSynchronizer;
import com.miretra.util.ImageLoader;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TabPageIndicator;

import java.net.URL;

import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

public class SponsorActivity extends ActionBarFragmentActivity  implements
  AppData.AppDataListener, AppState.OnAppDataLoadedListener{

    private Sponsor sponsor = null;
    private ImageView headerImage = null;
    private ImageLoader loader = null;
    
	private SponsorFragmentAdapter detailsAdapter;
    private ViewPager pager;
    private PageIndicator pageTabIndicator;

	private AppState appState;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        appState = new AppState(this);
        
        // Ensure the viewpager and pagertabview indicator exist
        setContentView(R.layout.activity_calendar_details);
        
        appState.loadData(this);
    }
    
    @Override
    public void onAppDataLoad(AppData appData) {
        super.onAppDataLoad(appData);        
        
        loader = new ImageLoader(this, true);

        assert getIntent() != null && getIntent().hasExtra("sponsorId");
        
        // A missing extra gives -1, which is then looked up like any other id.
        long id = getIntent().getLongExtra("sponsorId", -1);
        sponsor = appData.findSponsorById(id);
        // A sponsor that is not in the data (removed by a sync, or no id passed) closes the screen.
        if (sponsor == null) {
            finish();
            return;
        }
        
        setTitle(sponsor.getTitle());

        headerImage = (ImageView) findViewById(R.id.image_header);
        // The header is optional in the layout, so a missing view is skipped.
        if (headerImage != null) {
            if (sponsor.getLogo() != null) {
                // Captured as final so the click listener and the loader use the same URL.
                final URL logoUrl = sponsor.getLogo().getSafeURL();
                headerImage.setVisibility(View.VISIBLE);
                headerImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ImageDetailsActivity.startActivity(SponsorActivity.this, getString(R.string.header_image_title), logoUrl);
                    }
                });
                loader.loadInto(logoUrl, headerImage);
            } else {
                headerImage.setVisibility(View.GONE);
            } 
        }
        
        detailsAdapter = new SponsorFragmentAdapter(getSupportFragmentManager(), this, sponsor);
        if (detailsAdapter != null) {
            // Set the adapter for the viewpager
            pager = (ViewPager)findViewById(R.id.pager);
            pager.setAdapter(detailsAdapter);
            // Bind the pagertabview to the viewpager
            pageTabIndicator = (TabPageIndicator) findViewById(R.id.titles);
            // Binding gives the tab strip its titles from the adapter set on the pager.
            pageTabIndicator.setViewPager(pager);
            // The layout keeps the strip hidden until it is bound: it can't be measured before.
            findViewById(R.id.titles).setVisibility(View.VISIBLE);
        }

        // The up arrow is handled in onOptionsItemSelected, which finishes this activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    
    /**
     * Left empty: a sync does not rebuild this screen.
     */
    @Override
    public void onAppDataChanged(DataUpdateResult result) {

    }
    
    @Override
    public void onStart() {
        super.onStart();
        
        // in the onStart() call, after a pause or destroy the language
        // should be reset to the one that was last set previously
        appState.initLanguage();

        // Added here and removed in onStop, so callbacks arrive only while the screen is started.
        appState.addListener(this);
        
        startService(new Intent(getApplicationContext(), 
                DataSynchronizer.class)); 
    }

    @Override
    public void onStop() {
        super.onStop();
        
        appState.removeListener(this);
    }

}
