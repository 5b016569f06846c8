/*
 * Keeps a flat row table over a linked adapter. Each entry is either a header name (a String) or
 * an Integer position in the linked adapter, and every adapter method maps a position through that
 * table before delegating. The table is built in the constructor and rebuilt whenever the linked
 * adapter reports a change, and that notification is then passed on to this adapter's own
 * observers. Headers use one extra view type and are never enabled.
 */
package com.miretra.mea2.adapters;

import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.miretra.mea.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a list adapter and puts a header row before each run of items with the same section name.
 * Items whose section name is null get no header.
 */
public abstract class SectionListAdapter<T> extends BaseAdapter {
    private final LayoutInflater inflater;
    private final ListAdapter linkedAdapter;
    /** One entry per row: the header's name, or the position of the row in the linked adapter. */
    private final List<Object> rows = new ArrayList<Object>();

    public SectionListAdapter(LayoutInflater inflater, ListAdapter linkedAdapter) {
        this.inflater = inflater;
        this.linkedAdapter = linkedAdapter;
        // The observer rebuilds the rows before notifying, so the list reads counts and positions
        // that already match the linked adapter's new data.
        linkedAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                updateRows();
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                updateRows();
                notifyDataSetInvalidated();
            }
        });
        updateRows();
    }

    protected abstract String computeSectionName(T object);

    @SuppressWarnings("unchecked")
    private void updateRows() {
        rows.clear();
        String currentSection = null;
        for (int i = 0; i < linkedAdapter.getCount(); i++) {
            String section = computeSectionName((T) linkedAdapter.getItem(i));
            // A header is added only when the name differs from the previous item's. A null name
            // never gets a header and also ends the run. For example, items named A, null, A give
            // the rows "A", 0, 1, "A", 2.
            if (section != null && !section.equals(currentSection)) {
                rows.add(section);
            }
            currentSection = section;
            rows.add(i);
        }
    }

    private boolean isSection(int position) {
        return rows.get(position) instanceof String;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return isSection(position) ? rows.get(position) : linkedAdapter.getItem((Integer) rows.get(position));
    }

    @Override
    public long getItemId(int position) {
        return isSection(position) ? -1 : linkedAdapter.getItemId((Integer) rows.get(position));
    }

    @Override
    public int getViewTypeCount() {
        // Header rows take the type number just past the linked adapter's types. With 2 item
        // types, headers get type 2 of 3, so header views and item views are never recycled into
        // each other.
        return linkedAdapter.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return isSection(position) ? linkedAdapter.getViewTypeCount() : linkedAdapter.getItemViewType((Integer) rows.get(position));
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isSection(position) && linkedAdapter.isEnabled((Integer) rows.get(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (!isSection(position)) {
            return linkedAdapter.getView((Integer) rows.get(position), convertView, parent);
        }
        // Because headers have their own view type, a recycled view reaching this line is a header
        // TextView.
        TextView header = (TextView) (convertView != null ? convertView : inflater.inflate(R.layout.section_list_header, parent, false));
        header.setText((String) rows.get(position));
        return header;
    }
}
