/*
 * Provides the tab that shows sponsors in a SponsorsFragment. Once the fragment starts, the tab
 * attaches the section adapter to it and keeps the scroll position.
 */
package com.miretra.mea2.activities.fragments;

import android.support.v4.app.Fragment;

import com.miretra.mea2.adapters.SectionListAdapter;
import com.miretra.mea2.models.Sponsor;

public class SponsorsTabContent extends TabContent {
    private final SectionListAdapter<Sponsor> sectionsAdapter;

    /**
     * This constructor leaves the adapter null, and refreshContent uses the adapter.
     */
    public SponsorsTabContent() {
        super(null);
        sectionsAdapter = null;
    }

    public SponsorsTabContent(CharSequence title, SectionListAdapter<Sponsor> adapter) {
        super(title);
        this.sectionsAdapter = adapter;
    }

    @Override
    public Fragment buildContent() {
        SponsorsFragment sponsorsFragment = new SponsorsFragment();
        // refreshContent runs each time the fragment starts, so the adapter is attached once the
        // fragment is running.
        sponsorsFragment.setSponsorsFragmentListener(new SponsorsFragment.SponsorsFragmentListener() {
            @Override
            public void onStart() {
                refreshContent();
            }
        });
        return sponsorsFragment;
    }

    @Override
    public void refreshContent() {
        SponsorsFragment sponsorsFragment = (SponsorsFragment) getContent();
        // The current position is read before the adapter is replaced, so it can be restored
        // afterwards.
        int currentScrollTo = sponsorsFragment.getListPosition(0);
        sponsorsFragment.setListAdapter(sectionsAdapter);
        if (sponsorsFragment.isListLoaded()) {
            // The position is clamped to the last row when the list got shorter. For example,
            // position 10 with 5 rows becomes 4.
            if (currentScrollTo >= sectionsAdapter.getCount()) {
                sponsorsFragment.setListPosition(sectionsAdapter.getCount() - 1);
            } else {
                sponsorsFragment.setListPosition(currentScrollTo);
            }
        }
    }
}
