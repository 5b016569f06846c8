/*
 * Lists information items for the most recently chosen button, sorted by weight, and opens a
 * detail screen when an item is tapped. onCreateView inflates the layout and asks a new AppState
 * to load data, which delivers the data to onAppDataLoad. onStart and onStop add and remove this
 * fragment as a change listener, but onAppDataChanged does nothing. onAppDataLoad filters the
 * items by the button's tag ids and binds them to the adapter. Each tap counts a statistic keyed
 * by the item type and the item id.
 */
package com.miretra.mea2.activities.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.activities.InfoItemActivity;
import com.miretra.mea2.activities.LandingActivity;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Button;
import com.miretra.mea2.models.Counter;
import com.miretra.mea2.models.Criteria;
import com.miretra.mea2.models.DataUpdateResult;
import com.miretra.mea2.models.InformationItem;
import com.miretra.mea2.models.InformationLink;
import com.miretra.mea2.models.InformationPage;
import com.miretra.mea2.models.configurations.MoreButtonConfig;

import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class InfoItemsFragment extends Fragment implements AppData.AppDataListener, AppState.OnAppDataLoadedListener {
    /**
     * list and emptyMessage are looked up in onCreateView before loadData is called, because
     * onAppDataLoad binds to both of them.
     */
    private ListView list;
    private AppState appState;
    private TextView emptyMessage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentLayout = inflater.inflate(R.layout.fragment_list, null);
        list = (ListView) fragmentLayout.findViewById(R.id.listView1);
        emptyMessage = (TextView) fragmentLayout.findViewById(R.id.empty_message);
        // A new AppState is created each time the view is created. onStart and onStop use it to
        // register and unregister this fragment.
        appState = new AppState(getActivity());
        appState.loadData(this);
        return fragmentLayout;
    }

    @Override
    public void onStart() {
        super.onStart();
        appState.addListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        appState.removeListener(this);
    }

    @Override
    public void onAppDataChanged(DataUpdateResult result) {
    }

    @Override
    public void onAppDataLoad(AppData appData) {
        // When no button matches the last button id, the host activity is closed and nothing is
        // bound.
        long buttonId = AppState.getLastButtonId();
        Button button = appData.findButton(buttonId);
        if (button == null) {
            getActivity().finish();
            return;
        }

        MoreButtonConfig config = button.getMoreButtonConfig();
        // tagIds is null when the button has no more-button config. A null or empty array shows
        // every information item, with no filtering.
        final long[] tagIds = config != null ? config.getTagIds() : null;
        List<InformationItem> informationItems;
        if (tagIds == null || tagIds.length == 0) {
            informationItems = appData.getInformationItems();
        } else {
            informationItems = appData.findInformationItems(new Criteria<InformationItem>() {
                @Override
                public boolean matches(InformationItem candidate) {
                    // An item is kept only if it is non-null and hasTags accepts the button's tag
                    // ids.
                    return (candidate != null) && candidate.hasTags(tagIds);
                }
            }, null);
        }

        // Sorts ascending by weight. Collections.sort is stable, so items with equal weight keep
        // their relative order. For example, weights 3, 1, 3 become 1, 3, 3, with the two weight-3
        // items in their original order.
        Collections.sort(informationItems, new Comparator<InformationItem>() {
            public int compare(InformationItem lhs, InformationItem rhs) {
                return (lhs.getWeight() < rhs.getWeight()) ? -1 : (lhs.getWeight() > rhs.getWeight()) ? 1 : 0;
            }
        });

        InformationItemAdapter adapter = new InformationItemAdapter(getActivity().getApplicationContext(), R.layout.info_list_item, informationItems);
        list.setAdapter(adapter);
        // The empty view replaces the list whenever the adapter has no items.
        list.setEmptyView(emptyMessage);
    }

    /**
     * Binds each item's title to a row, and opens InfoItemActivity with the item's data when the
     * row is tapped.
     */
    private class InformationItemAdapter extends ArrayAdapter<InformationItem> {

        public InformationItemAdapter(Context context, int textViewResourceId, List<InformationItem> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as it is, and only a new row is inflated.
            if(convertView == null){
                convertView = View.inflate(getContext(), R.layout.info_list_item, null);
            }

            TextView itemText = (TextView) convertView.findViewById(R.id.text1);
            itemText.setText(getItem(position).getTitle());

            // The click listener is set again on every bind so that a recycled row uses its
            // current position and not the one it was first built for.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InformationItem informationItem = getItem(position);
                    Intent intent = new Intent(getActivity(), InfoItemActivity.class);
                    intent.putExtra(InfoItemActivity.INFO_ITEM_TITLE_KEY, informationItem.getTitle());
                    // A link adds its URL and counts a MORE_URL hit only when the URL is non-null.
                    // A page adds its body and counts INFO_MORE. Any other item type sends only
                    // its title.
                    if (informationItem instanceof InformationLink) {
                        InformationLink link = (InformationLink) informationItem;
                        URL url = link.getURL();
                        if (url != null) {
                            intent.putExtra(InfoItemActivity.INFO_ITEM_LINK_KEY, url.toString());
                            appState.getStats().getCounter(Counter.Type.MORE_URL, informationItem.getId()).increment();
                        }
                    } else if (informationItem instanceof InformationPage){
                        InformationPage page = (InformationPage) informationItem;
                        intent.putExtra(InfoItemActivity.INFO_ITEM_PAGE_KEY, page.getBody());
                        appState.getStats().getCounter(Counter.Type.INFO_MORE, informationItem.getId()).increment();
                    }
                    // Because startActivityForResult is called on the fragment, the result comes
                    // back to this fragment.
                    startActivityForResult(intent, LandingActivity.REQUEST_SHOW_ACTIVITY);
                }
            });

            return convertView;
        }
    }
}
