/*
 * Lists the app's places by title and, on a tap, asks the hosting MapDisplayActivity to show that
 * place. The activity supplies the data through onAppDataLoad. That method reads the optional
 * "ordering" argument, fetches the last known location, sorts the places with order, and keeps the
 * sorted list so that list positions map back to places. order is static: it picks one comparator
 * from the ordering and the location, and reverses it for descending orderings.
 */
package com.miretra.mea2.activities.fragments;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.miretra.mea2.AppState;
import com.miretra.mea2.activities.MapDisplayActivity;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Place;
import com.miretra.mea2.models.configurations.MapButtonConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The places tab: the places that have a position, in the map button's ordering (alphabetical when
 * none is given; by distance from the device's last known location when it has one); a tap shows
 * the place on the map.
 */
public class PlacesFragment extends ListFragment implements AppState.OnAppDataLoadedListener {

    /**
     * Same order as the list rows; onListItemClick indexes into it.
     */
    private List<Place> places = new ArrayList<>();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((MapDisplayActivity) getActivity()).loadData(this);
    }

    @Override
    public void onAppDataLoad(AppData appData) {
        // The fragment may have been detached by the time the data arrives; without an activity
        // there is no context to build the adapter.
        if (getActivity() == null) {
            return;
        }
        MapButtonConfig.Ordering ordering = getArguments() == null ? null : (MapButtonConfig.Ordering) getArguments().getSerializable("ordering");
        places = order(appData.getPlaces(true), ordering, lastKnownLocation());
        List<String> titles = new ArrayList<>();
        for (Place place : places) {
            titles.add(place.getTitle());
        }
        setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, titles));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        ((MapDisplayActivity) getActivity()).displayPlace(places.get(position));
    }

    private Location lastKnownLocation() {
        // Without coarse location permission there is no location, and a DISTANCE ordering falls
        // back to title order.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        Location location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        // The network fix is preferred; the GPS fix is used only when the network one is absent,
        // and both may be null.
        return location != null ? location : manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    /** The places sorted by the ordering and its direction; by distance only when here is known. */
    static List<Place> order(List<Place> places, MapButtonConfig.Ordering ordering, final Location here) {
        Comparator<Place> comparator;
        // DISTANCE with a null location fails this test and also the WEIGHT test, so the places
        // end up in title order.
        if (ordering == MapButtonConfig.Ordering.DISTANCE && here != null) {
            comparator = new Comparator<Place>() {
                @Override
                public int compare(Place a, Place b) {
                    return Float.compare(distance(here, a), distance(here, b));
                }
            };
        } else if (ordering == MapButtonConfig.Ordering.WEIGHT) {
            comparator = new Comparator<Place>() {
                @Override
                public int compare(Place a, Place b) {
                    // In ascending order lower weights come first: weights 5 and 2 give 3, which
                    // puts the weight-2 place first.
                    return a.getWeight() - b.getWeight();
                }
            };
        } else {
            comparator = new Comparator<Place>() {
                @Override
                public int compare(Place a, Place b) {
                    // String.valueOf turns a null title into "null", so such a place sorts as that
                    // word instead of throwing.
                    return String.valueOf(a.getTitle()).compareToIgnoreCase(String.valueOf(b.getTitle()));
                }
            };
        }
        // Sorts a copy, so the caller's list keeps its own order.
        List<Place> sorted = new ArrayList<>(places);
        // A null ordering sorts ascending; a descending DISTANCE ordering puts the farthest place
        // first.
        Collections.sort(sorted, ordering == null || ordering.isAscending() ? comparator : Collections.reverseOrder(comparator));
        return sorted;
    }

    private static float distance(Location here, Place place) {
        // distanceBetween writes the distance in meters into the first element of this array.
        float[] result = new float[1];
        Location.distanceBetween(here.getLatitude(), here.getLongitude(), place.getLatitude(), place.getLongitude(), result);
        return result[0];
    }
}
