package com.miretra.mea2.adapters;

import android.view.View;
import android.view.ViewGroup;

/**
 * Creates and binds the item and header rows of a FilteredItemListAdapter.
 */
public interface ListItemProvider<T> {
	View createItemView(ViewGroup viewGroup);

	View createHeaderView(ViewGroup viewGroup);

	void updateItemView(ViewGroup viewGroup, View view, T data);

	void updateHeaderView(ViewGroup viewGroup, View view, HeaderData<T> header);
}
