/*
 * Lists the app's routes by title; a tap asks the hosting MapDisplayActivity to display only that
 * route. The data comes from the activity through onAppDataLoad, and the routes field keeps the
 * list in row order so that positions map back to routes.
 */
package com.miretra.mea2.activities.fragments;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.miretra.mea2.AppState;
import com.miretra.mea2.activities.MapDisplayActivity;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Route;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The routes tab: the app's routes; a tap draws that route on the map. */
public class RoutesFragment extends ListFragment implements AppState.OnAppDataLoadedListener {

    private List<Route> routes = new ArrayList<>();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((MapDisplayActivity) getActivity()).loadData(this);
    }

    @Override
    public void onAppDataLoad(AppData appData) {
        // Data can arrive after the fragment is detached, and then there is no context for the
        // adapter.
        if (getActivity() == null) {
            return;
        }
        routes = appData.getRoutes();
        List<String> titles = new ArrayList<>();
        for (Route route : routes) {
            titles.add(route.getTitle());
        }
        setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, titles));
    }

    /**
     * Wrapped in a one-element list because displayRoutes takes a list of routes.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        ((MapDisplayActivity) getActivity()).displayRoutes(Collections.singletonList(routes.get(position)));
    }
}
