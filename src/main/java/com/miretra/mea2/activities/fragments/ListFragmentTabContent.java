/*
 * Supplies a tab whose content is a list fragment bound to a given adapter, and passes item clicks
 * to a callback.
 */
package com.miretra.mea2.activities.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ListFragmentTabContent extends TabContent {
    /**
     * A list fragment that reports each item click, with the item taken from its adapter, to an
     * optional ClickListener.
     */
    public static class MyListFragment extends ListFragment {

        private ClickListener clickListener;

        public static MyListFragment newInstance() {
            return new MyListFragment();
        }

        public void setClickListener(ClickListener clickListener) {
            this.clickListener = clickListener;
        }

        @Override
        public void onListItemClick(ListView listView, View view, int position, long itemId) {
            // Clicks are ignored when no listener is set. The item passed on is the adapter's item
            // at the clicked position.
            if (clickListener != null) {
                clickListener.onListItemClicked(position, getListAdapter().getItem(position));
            }
        }
    }

    public interface ClickListener {
        void onListItemClicked(int position, Object item);
    }

    private final ListAdapter listAdapter;
    private final ClickListener clickListener;

    public ListFragmentTabContent(CharSequence title, ListAdapter listAdapter, ClickListener clickListener) {
        super(title);
        this.listAdapter = listAdapter;
        this.clickListener = clickListener;
    }

    /**
     * Called lazily through TabContent.getContent. Every fragment it builds shares the same
     * adapter and listener instances.
     */
    @Override
    public Fragment buildContent() {
        MyListFragment fragment = MyListFragment.newInstance();
        fragment.setClickListener(clickListener);
        fragment.setListAdapter(listAdapter);
        return fragment;
    }

}
