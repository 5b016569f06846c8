/*
 * Robolectric tests drive the map screens: the landing's Map button, the map landing screen with
 * its directions, thumbnail and map buttons, the tabbed map display with its places, friends and
 * routes lists, and the paged illustrated map. Before each test, freshData grants permissions and
 * reloads the app data. The list helper switches tabs and waits for the tab's adapter. The mapView
 * and marked helpers read the map fragment's MapView, so assertions compare the titles of markers
 * drawn in a given color. The open, intent, started and settle calls are inherited from
 * ServedScreens, and each tap is followed by started() to read the intent it launched.
 */
package com.miretra.mea2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.activities.fragments.GoogleMapFragment;
import com.miretra.mea2.models.configurations.MapButtonConfig;
import com.miretra.mea2.views.ZoomableImageView;
import com.miretra.standin.MapView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Map landing, the map with its tabs, the illustrated map; then the map's highlight and routes. */
@RunWith(RobolectricTestRunner.class)
public class MapsTest extends ServedScreens {

    @Before
    public void freshData() throws Exception {
        // Grants these permissions on the shadowed application, so the screens' checks for them
        // pass without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_CALENDAR);
        // Runs refresh(true) on the app data before every test, so each test reads the served
        // data.
        new AppState(RuntimeEnvironment.getApplication()).refresh(true);
    }

    /** Taps the landing button that bears the title. */
    static void tapLandingButton(View view, String title) {
        // The search covers the whole view tree, so a button nested at any depth in the decor view
        // is found.
        View button = find(view, title);
        assertNotNull("No landing button " + title, button);
        button.performClick();
    }

    private static View find(View view, String description) {
        // String.valueOf turns a missing description into "null", so views without one never match
        // a real title. A view also needs a click listener to count, so a label that only repeats
        // the title is skipped.
        if (description.equals(String.valueOf(view.getContentDescription())) && view.hasOnClickListeners()) {
            return view;
        }
        // The instanceof test sits in the loop condition, so a leaf view ends the loop at once.
        // The search is depth-first and returns the first match in child order, or null after
        // every branch has failed.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), description);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void mapButtonOpensLandingWithDirectionsThumbnailAndMap() throws Exception {
        LandingActivity home = open(LandingActivity.class, intent(LandingActivity.class));
        tapLandingButton(home.getWindow().getDecorView(), "Map");
        Intent opened = started();
        assertEquals(MapLandingActivity.class.getName(), opened.getComponent().getClassName());

        MapLandingActivity landing = open(MapLandingActivity.class, opened);
        assertEquals("Map", landing.getTitle());
        // The directions WebView's last loaded HTML must mention the bus line.
        assertTrue(shadowOf((WebView) landing.findViewById(R.id.map_directions)).getLastLoadDataWithBaseURL().data.contains("bus 95"));
        ImageView thumbnail = (ImageView) landing.findViewById(R.id.graphical_map_button);
        assertNotNull(thumbnail.getDrawable());
        thumbnail.performClick();
        // The thumbnail opens the illustrated map, and the map button below opens the tabbed map
        // display.
        assertEquals(IllustratedMapActivity.class.getName(), started().getComponent().getClassName());
        landing.findViewById(R.id.google_map_button).performClick();
        Intent map = started();
        assertEquals(MapDisplayActivity.class.getName(), map.getComponent().getClassName());
        // The map button passes its list ordering as a serializable extra.
        assertEquals(MapButtonConfig.Ordering.ALPHABETICAL, map.getSerializableExtra("ordering"));
    }

    @Test
    public void mapListsPlacesAndFriendsAndShowsTheChosenOne() throws Exception {
        AppState appState = new AppState(RuntimeEnvironment.getApplication());
        // Sets the checked-in source to 2 before the map opens. The test sets it back to 0 at its
        // end.
        appState.setCheckedInSource(2);
        MapDisplayActivity map = open(MapDisplayActivity.class, intent(MapDisplayActivity.class));
        FragmentTabHost host = (FragmentTabHost) map.findViewById(android.R.id.tabhost);
        // All four tab tags must be registered on the FragmentTabHost.
        for (String tab : new String[] { "map", "places", "friends", "routes" }) {
            assertNotNull(tab, shadowOf(host).getSpecByTag(tab));
        }

        ListView places = list(map, host, "places");
        assertEquals("Main Stage", places.getAdapter().getItem(0));
        assertEquals("Side Stage", places.getAdapter().getItem(1));
        // Position 1 is "Side Stage". Choosing it switches back to the map tab and leaves only
        // that place drawn in the highlight color.
        places.performItemClick(null, 1, 1);
        settle();
        assertEquals("map", host.getCurrentTabTag());
        assertEquals("[Side Stage]", marked(map, GoogleMapFragment.HIGHLIGHTED_COLOR).toString());

        host.setCurrentTabByTag("friends");
        // Opening the friends tab shows a sign-in dialog, which signIn answers before the list
        // loads.
        signIn("Me");
        ListView friends = list(map, host, "friends");
        assertEquals("Dana Friend", friends.getAdapter().getItem(0));
        friends.performItemClick(null, 0, 0);
        settle();
        // Choosing a friend draws them in the friend color and clears the place highlight set
        // above.
        assertEquals("[Dana Friend]", marked(map, GoogleMapFragment.FRIEND_COLOR).toString());
        assertEquals("[]", marked(map, GoogleMapFragment.HIGHLIGHTED_COLOR).toString());
        appState.setCheckedInSource(0);
    }

    @Test
    public void illustratedMapPagesBetweenItsImages() throws Exception {
        IllustratedMapActivity maps = open(IllustratedMapActivity.class, intent(IllustratedMapActivity.class));
        TextView counter = (TextView) maps.findViewById(R.id.sequence_page_title);
        // The counter starts on the first of the two images.
        assertEquals("1 of 2", counter.getText().toString());
        ZoomableImageView image = (ZoomableImageView) maps.findViewById(R.id.illustratedMapView);
        assertNotNull(image.getDrawable());
        // A zoom factor of 10 from the starting zoom still ends at 4, the most the view allows.
        image.zoomBy(10f, 0f, 0f);
        assertEquals(4f, image.getZoom(), 0.01f);
        // Going back from the first image wraps to the last, and going forward from the last wraps
        // to the first.
        maps.findViewById(R.id.previous_page_button).performClick();
        assertEquals("2 of 2", counter.getText().toString());
        maps.findViewById(R.id.next_page_button).performClick();
        assertEquals("1 of 2", counter.getText().toString());
    }

    @Test
    public void startsWithTheGivenPlaceHighlightedAndDrawsAChosenRoute() throws Exception {
        Bundle extras = new Bundle();
        // startActivity is called from a throwaway Activity with the title "Stages" and place id
        // 301. started() then picks up the intent it launched.
        MapDisplayActivity.startActivity(Robolectric.buildActivity(android.app.Activity.class).setup().get(), "Stages", 301, extras);
        MapDisplayActivity map = open(MapDisplayActivity.class, started());
        assertEquals("Stages", map.getTitle());
        // Place 301 opens already highlighted, drawn as "Main Stage".
        assertEquals("[Main Stage]", marked(map, GoogleMapFragment.HIGHLIGHTED_COLOR).toString());

        FragmentTabHost host = (FragmentTabHost) map.findViewById(android.R.id.tabhost);
        ListView routes = list(map, host, "routes");
        assertEquals("Parade", routes.getAdapter().getItem(0));
        routes.performItemClick(null, 0, 0);
        settle();
        // A route drawn from the routes tab is one line of three points. The first coordinate of
        // its second point is 45.423.
        List<List<double[]>> lines = mapView(map).getLines();
        assertEquals(1, lines.size());
        assertEquals(3, lines.get(0).size());
        assertEquals(45.423, lines.get(0).get(1)[0], 1e-9);
        // Drawing a route clears the place highlight the screen opened with.
        assertEquals("[]", marked(map, GoogleMapFragment.HIGHLIGHTED_COLOR).toString());
    }

    /** Answers the Facebook sign-in dialog. */
    static void signIn(String name) throws Exception {
        // Settles first so the dialog has been shown before getLatestDialog reads it, and settles
        // again after the click so the sign-in result is applied.
        settle();
        AlertDialog signIn = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(signIn).getView()).setText(name);
        signIn.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /**
     * Selecting the tab and then settling lets the FragmentTabHost create the ListFragment under
     * that tag.
     */
    private static ListView list(MapDisplayActivity map, FragmentTabHost host, String tab) throws Exception {
        host.setCurrentTabByTag(tab);
        settle();
        ListView list = ((ListFragment) map.getSupportFragmentManager().findFragmentByTag(tab)).getListView();
        // Polls up to 100 times at 100 ms, about 10 seconds, until the adapter is set. If the time
        // runs out, the list is returned with a null adapter and the caller's getAdapter() fails.
        for (int i = 0; i < 100 && list.getAdapter() == null; i++) {
            Thread.sleep(100);
            settle();
        }
        return list;
    }

    private static MapView mapView(MapDisplayActivity map) {
        // The map tab's fragment view is a MapView, which keeps the markers and lines drawn on it.
        return (MapView) map.getSupportFragmentManager().findFragmentByTag("map").getView();
    }

    /**
     * Keeps marker titles in drawing order, with exact color matches only. The string form, such
     * as "[Side Stage]" or "[]", is what the tests compare.
     */
    private static List<String> marked(MapDisplayActivity map, int color) {
        List<String> titles = new ArrayList<>();
        for (MapView.Marker marker : mapView(map).getMarkers()) {
            if (marker.color == color) {
                titles.add(marker.title);
            }
        }
        return titles;
    }
}
