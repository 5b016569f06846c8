package com.miretra.mea2.activities.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.viewpagerindicator.IconPagerAdapter;

import java.util.List;

/**
 * Pager adapter over a list of tabs: each page is the tab's fragment, titled by the tab, with the
 * tab's icon (0 = none) for the TabPageIndicator.
 */
public class TabContentFragmentAdapter extends FragmentPagerAdapter implements IconPagerAdapter {
    private final List<TabContent> tabs;

    public TabContentFragmentAdapter(FragmentManager fm, List<TabContent> tabs) {
        super(fm);
        this.tabs = tabs;
    }

    @Override
    public Fragment getItem(int position) {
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

    @Override
    public int getIconResId(int index) {
        return tabs.get(index).getIconResId();
    }
}
