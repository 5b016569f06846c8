package com.miretra.mea2.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A list of items, sorted by the item comparator and narrowed by a main filter (ids), a sub-filter
 * (tags), a custom filter (such as FILTER_FAVORITE) and a search text. With grouping on, the items
 * are listed under their headers, ordered by the header comparator. Rows are built by the
 * ListItemProvider; getItem returns an item or its HeaderData.
 */
public abstract class FilteredItemListAdapter<T> extends BaseAdapter {
	public static final Object FILTER_FAVORITE = new Object();

	private static final int VIEW_TYPE_ITEM = 0;
	private static final int VIEW_TYPE_HEADER = 1;

	private final ListItemProvider<T> itemProvider;
	private final List<T> data = new ArrayList<T>();
	private final List<Object> rows = new ArrayList<Object>();
	private boolean groupItems;
	private Comparator<T> itemComparator;
	private Comparator<HeaderData<T>> headerDataComparator;
	private long[] filter;
	private long[] subfilter;
	private Object customFilter;
	private String searchString;

	protected FilteredItemListAdapter(ListItemProvider<T> itemProvider) {
		this.itemProvider = itemProvider;
	}

	protected abstract boolean isItemMatchesCustomFilter(T item, Object filterTag);

	protected abstract boolean itemMatchesSearch(T item, String searchString);

	protected abstract boolean itemMatchesFilter(T item, long[] filterTags);

	protected abstract boolean itemMatchesSubFilter(T item, long[] filterTags);

	protected abstract HeaderData<T> getItemHeaderData(T item);

	protected void setGroupItems(boolean groupItems) {
		this.groupItems = groupItems;
	}

	protected void setItemComparator(Comparator<T> itemComparator) {
		this.itemComparator = itemComparator;
	}

	protected void setHeaderDataComparator(Comparator<HeaderData<T>> headerDataComparator) {
		this.headerDataComparator = headerDataComparator;
	}

	protected void setData(List<T> data, long[] initialFilter) {
		this.filter = initialFilter;
		setData(data);
	}

	public void setData(List<T> newData) {
		data.clear();
		if (newData != null)
			data.addAll(newData);
		if (itemComparator != null)
			Collections.sort(data, itemComparator);
		refresh();
	}

	/** Main filter (ids); clears the custom filter. Null accepts every item. */
	public void filter(long[] filterIds) {
		this.filter = filterIds;
		this.customFilter = null;
		refresh();
	}

	/** Sub-filter (tags); null accepts every item. */
	public void subfilter(long[] filterTags) {
		this.subfilter = filterTags;
		refresh();
	}

	public void filterFavorites() {
		applyCustomFilter(FILTER_FAVORITE);
	}

	/** Shows only the items the subclass matches with this tag, in place of the (sub-)filter. */
	public void applyCustomFilter(Object filterTag) {
		this.customFilter = filterTag;
		this.filter = null;
		this.subfilter = null;
		refresh();
	}

	/** Null clears the search. */
	public void search(String searchString) {
		this.searchString = searchString;
		refresh();
	}

	/** Runs the filters again on the current data and redraws. */
	public void refresh() {
		rows.clear();
		List<T> matching = new ArrayList<T>();
		for (T item : data) {
			if (matches(item))
				matching.add(item);
		}
		if (groupItems) {
			Map<HeaderData<T>, List<T>> groups = new LinkedHashMap<HeaderData<T>, List<T>>();
			for (T item : matching) {
				HeaderData<T> header = getItemHeaderData(item);
				List<T> group = groups.get(header);
				if (group == null) {
					group = new ArrayList<T>();
					groups.put(header, group);
				}
				group.add(item);
			}
			List<HeaderData<T>> headers = new ArrayList<HeaderData<T>>(groups.keySet());
			if (headerDataComparator != null)
				Collections.sort(headers, headerDataComparator);
			for (HeaderData<T> header : headers) {
				if (header != null)
					rows.add(header);
				rows.addAll(groups.get(header));
			}
		} else
			rows.addAll(matching);
		notifyDataSetChanged();
	}

	private boolean matches(T item) {
		boolean res;
		if (customFilter != null)
			res = isItemMatchesCustomFilter(item, customFilter);
		else
			res = itemMatchesFilter(item, filter) && itemMatchesSubFilter(item, subfilter);
		return res && (searchString == null || itemMatchesSearch(item, searchString));
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Object getItem(int position) {
		return rows.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return rows.get(position) instanceof HeaderData ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) == VIEW_TYPE_ITEM;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object row = rows.get(position);
		View view = convertView;
		if (row instanceof HeaderData) {
			if (view == null)
				view = itemProvider.createHeaderView(parent);
			itemProvider.updateHeaderView(parent, view, (HeaderData<T>) row);
		} else {
			if (view == null)
				view = itemProvider.createItemView(parent);
			itemProvider.updateItemView(parent, view, (T) row);
		}
		return view;
	}
}
