/*
 * Builds the tab list for one sponsor and hands it to TabContentFragmentAdapter, which serves the
 * pages. There is a single tab: a details tab with no icon, whose web view fragment gets the
 * sponsor's title and description, with the other four arguments null.
 */
package com.miretra.mea2.activities.fragments;

import android.app.Activity;
import android.support.v4.app.FragmentManager;

import com.miretra.mea.app.R;
import com.miretra.mea2.models.Sponsor;

import java.util.ArrayList;
import java.util.List;

/**
 * The tabs of one sponsor: its details (the description page).
 */
public class SponsorFragmentAdapter extends TabContentFragmentAdapter {

    public SponsorFragmentAdapter(FragmentManager fm, Activity activity, Sponsor sponsor) {
        super(fm, buildTabs(activity, sponsor));
    }

    private static List<TabContent> buildTabs(Activity activity, Sponsor sponsor) {
        List<TabContent> tabs = new ArrayList<TabContent>();
        // The 0 is the icon resource id, meaning the tab has no icon.
        tabs.add(new TabContent(activity.getText(R.string.tab_details_title), 0,
                WebViewFragment.newFragmentInstance(sponsor.getTitle(), sponsor.getDescription(), null, null, null, null)));
        return tabs;
    }
}
