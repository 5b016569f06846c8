/*
 * Draws the app's places as markers on a MapView, with the highlighted place and an optional
 * friend in their own colors and the chosen routes as lines. The app data arrives through
 * onAppDataLoad. The setters and the loader each store state and then call showOnMap, which
 * redraws everything from scratch once both the view and the data exist. A place id from the
 * arguments is turned into a Place on the first data load only.
 */
package com.miretra.mea2.activities.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miretra.mea2.AppState;
import com.miretra.mea2.activities.MapDisplayActivity;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Place;
import com.miretra.mea2.models.Route;
import com.miretra.mea2.models.checkin.CheckinInfo;
import com.miretra.standin.MapView;

import java.util.List;

/**
 * The map tab: the app's places as markers, the highlighted place (from the arguments, else the
 * closest place, until the activity highlights another) or friend marked out, and the chosen routes
 * as lines. Google's map renderer cannot run here, so it draws on the stand-in map view.
 */
public class GoogleMapFragment extends Fragment implements AppState.OnAppDataLoadedListener {

    /**
     * Argument key; the value is a place id, with -1 meaning none.
     */
    public static final String KEY_HIGHLIGHTED_PLACE_ID = GoogleMapFragment.class.getCanonicalName() + ".highlightedPlaceId";

    public static final int PLACE_COLOR = Color.rgb(0x33, 0x66, 0xCC);
    public static final int HIGHLIGHTED_COLOR = Color.rgb(0xDD, 0x22, 0x22);
    public static final int FRIEND_COLOR = Color.rgb(0x22, 0x99, 0x33);

    private MapView mapView;
    private AppData appData;
    /**
     * Place id waiting for the data to load; -1 once it has been resolved or when none was given.
     */
    private long highlightedPlaceId = -1;
    private Place highlightedPlace;
    private CheckinInfo highlightedFriend;
    private List<Route> routes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // The explicit key wins; without it the "EXTRA_CLOSEST_PLACE_ID" value is used, and
            // with neither the id stays -1.
            highlightedPlaceId = args.getLong(KEY_HIGHLIGHTED_PLACE_ID, args.getLong("EXTRA_CLOSEST_PLACE_ID", -1));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = new MapView(getActivity());
        return mapView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((MapDisplayActivity) getActivity()).loadData(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With the view gone, showOnMap does nothing until a new view is created; the highlight
        // and routes are kept for the next draw.
        mapView = null;
    }

    @Override
    public void onAppDataLoad(AppData appData) {
        this.appData = appData;
        if (highlightedPlaceId > -1) {
            highlightedPlace = appData.getPlace(highlightedPlaceId);
            // Reset so that a later data reload cannot replace a place chosen through
            // setHighlightedPlace.
            highlightedPlaceId = -1;
        }
        showOnMap();
    }

    public void setHighlightedPlace(Place place) {
        highlightedPlace = place;
        highlightedPlaceId = -1;
        showOnMap();
    }

    public void setHighlightedFriend(CheckinInfo friend) {
        highlightedFriend = friend;
        showOnMap();
    }

    public void setRoutes(List<Route> routes) {
        this.routes = routes;
        showOnMap();
    }

    private void showOnMap() {
        // Setters may run before the view or the data exist; their state is kept and drawn by the
        // next call that finds both.
        if (mapView == null || appData == null) {
            return;
        }
        // Every call rebuilds the whole map, so a highlight or route that was replaced simply
        // stops being drawn.
        mapView.clear();
        if (routes != null) {
            for (Route route : routes) {
                mapView.addLine(route.getPoints());
            }
        }
        for (Place place : appData.getPlaces(true)) {
            // Compared by id, so a Place object from another load of the data still matches.
            boolean highlighted = highlightedPlace != null && highlightedPlace.getId() == place.getId();
            mapView.addMarker(place.getLatitude(), place.getLongitude(), place.getTitle(), highlighted ? HIGHLIGHTED_COLOR : PLACE_COLOR);
        }
        if (highlightedFriend != null) {
            mapView.addMarker(highlightedFriend.getLatitude(), highlightedFriend.getLongitude(), highlightedFriend.getName(), FRIEND_COLOR);
        }
    }
}
