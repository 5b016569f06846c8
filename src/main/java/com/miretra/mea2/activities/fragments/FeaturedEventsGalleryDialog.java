package com.miretra.mea2.activities.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miretra.mea.app.R;
import com.miretra.mea2.adapters.FeaturedEventsImageAdapter;
import com.miretra.mea2.adapters.FeaturedEventsImageAdapterManager;

/**
 * Gallery of the featured events, paged sideways. Its adapter comes from
 * FeaturedEventsImageAdapterManager, where the event list put it before showing the dialog.
 */
public class FeaturedEventsGalleryDialog extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_featured_events, container, false);
        FeaturedEventsImageAdapter adapter = FeaturedEventsImageAdapterManager.getInstance().getAdapter();
        if (adapter == null) {
            // Restored after the list that held the adapter went away: nothing to show.
            dismissAllowingStateLoss();
        } else {
            ((ViewPager) view.findViewById(R.id.featured_events_pager)).setAdapter(adapter);
        }
        return view;
    }
}
