package com.miretra.mea2.activities.fragments;

import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.miretra.mea2.activities.SponsorActivity;
import com.miretra.mea2.models.Sponsor;

/**
 * The list of sponsors in a tab. Its listener hands it the adapter when it starts; a tap on a
 * sponsor opens that sponsor's screen.
 */
public class SponsorsFragment extends ListFragment {

    public interface SponsorsFragmentListener {
        void onStart();
    }

    private SponsorsFragmentListener sponsorsFragmentListener;

    public void setSponsorsFragmentListener(SponsorsFragmentListener listener) {
        this.sponsorsFragmentListener = listener;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (sponsorsFragmentListener != null) {
            sponsorsFragmentListener.onStart();
        }
    }

    /**
     * True once the list view exists.
     */
    public boolean isListLoaded() {
        return getView() != null;
    }

    /**
     * The first visible row, or the given default before the list exists.
     */
    public int getListPosition(int defaultPosition) {
        return isListLoaded() ? getListView().getFirstVisiblePosition() : defaultPosition;
    }

    public void setListPosition(int position) {
        getListView().setSelection(position);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        Object item = getListAdapter().getItem(position);
        if (item instanceof Sponsor) {
            Intent intent = new Intent(getActivity(), SponsorActivity.class);
            intent.putExtra("sponsorId", ((Sponsor) item).getId());
            startActivity(intent);
        }
    }
}
