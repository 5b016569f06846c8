package com.miretra.mea2.adapters;

import android.content.Context;
import android.view.LayoutInflater;

import com.miretra.mea2.AppState;
import com.miretra.mea2.models.Page;
import com.miretra.mea2.models.configurations.PageListButtonConfig;

import java.util.List;

/**
 * A plain list of pages (the linked pages of an event): the page list adapter with its rows, by
 * title, without headers, filter tabs or chat badges.
 */
public class PageListAdapter extends PageListAdapter1 {

    public PageListAdapter(Context context, List<Page> pages, boolean supportsFavorites,
                           Integer headerTextColor, Integer headerBackgroundColor) {
        super(new PageListItemProvider(context, LayoutInflater.from(context), headerTextColor, headerBackgroundColor,
                        null, supportsFavorites, null, null, 0, false),
                pages, null, PageListButtonConfig.Ordering.ALPHABETICAL, new AppState(context), null, false);
    }
}
