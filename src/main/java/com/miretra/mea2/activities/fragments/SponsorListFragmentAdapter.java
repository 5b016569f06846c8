/*
 * Feeds a view pager with a single "all" tab that lists sponsors sorted by weight. It also saves
 * or refreshes the tab fragments that have already been built. The constructor loads app data
 * synchronously through AppState and builds the tab list at once, so the tab list is filled in
 * before the pager asks for a count. saveTabsState stores each built fragment through the fragment
 * manager under a numbered key, together with a total count.
 */
package com.miretra.mea2.activities.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.adapters.SectionListAdapter;
import com.miretra.mea2.adapters.SponsorListAdapter;
import com.miretra.mea2.models.Sponsor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SponsorListFragmentAdapter extends FragmentPagerAdapter {
    public static final String TAG = SponsorListFragmentAdapter.class.getCanonicalName();

    /**
     * The saved fragment keys are this prefix followed by 0, 1, 2 and so on, and the count key
     * records how many of them exist.
     */
    public static final String BUNDLE_KEY_COUNT_TABS_SAVED = TAG + ".countTabsSaved";
    public static final String BUNDLE_KEY_TAB_SAVED_PREFIX = TAG + ".tab";

    private final List<TabContent> tabs = new ArrayList<TabContent>();
    private FragmentManager fragmentManager;
    private AppState appState;
    private Activity activity;

    public SponsorListFragmentAdapter(FragmentManager fm, Activity activity) {
        super(fm);
        this.fragmentManager = fm;
        this.appState = new AppState(activity);
        this.activity = activity;
        initTabs();
    }

    private void initTabs() {
        // The list is cleared first so that calling this again does not add a second copy of the
        // tab.
        tabs.clear();

        String title = activity.getText(R.string.tab_all_title).toString();
        SectionListAdapter<Sponsor> adapter = createAdapter();
        tabs.add(new SponsorsTabContent(title, adapter));
    }

    private SectionListAdapter<Sponsor> createAdapter() {
        // Sponsors are sorted in place with Sponsor.SORT_WEIGHT before the list adapter wraps
        // them.
        List<Sponsor> sponsors = appState.loadData().getSponsors();
        Collections.sort(sponsors, Sponsor.SORT_WEIGHT);

        SponsorListAdapter sponsorListAdapter = new SponsorListAdapter(activity, sponsors);
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // computeSectionName returns null for every sponsor, so the section adapter is given no
        // section names.
        SectionListAdapter<Sponsor> adapter = new SectionListAdapter<Sponsor>(inflater, sponsorListAdapter) {
            protected String computeSectionName(Sponsor object) {
                return null;
            }
        };
        return adapter;
    }

    @Override
    public Fragment getItem(int position) {
        // The tab builds its fragment on the first call and returns the same fragment on later
        // calls.
        return tabs.get(position).getContent();
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabs.get(position).getTitle();
    }

    public void saveTabsState(Bundle bundle) {
        // The number only advances for tabs whose fragment has been built, so the keys stay
        // continuous from 0. For example, if only the second of two tabs is built, it is saved
        // under prefix+"0" and the count is 1.
        int countTabsSaved = 0;
        for (TabContent eachTab : tabs) {
            if (eachTab.hasContent()) {
                fragmentManager.putFragment(
                        bundle,
                        BUNDLE_KEY_TAB_SAVED_PREFIX + countTabsSaved++,
                        eachTab.getContent()
                );
            }
        }
        bundle.putInt(BUNDLE_KEY_COUNT_TABS_SAVED, countTabsSaved);
    }

    public void refreshContent() {
        for (TabContent eachTab : tabs) {
            // Tabs that have never been built are skipped, so refreshing does not build a fragment
            // too early.
            if (eachTab.hasContent()) {
                eachTab.refreshContent();
            }
        }
    }
}
