/*
 * Checks the static PlacesFragment.order on three fixed places. Each place comes from an anonymous
 * Place that returns constant fields; all of them share one longitude, so distance depends only on
 * latitude. The test also flips the shared ascending flag of ALPHABETICAL and restores it in a
 * finally block.
 */
package com.miretra.mea2.activities.fragments;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import com.miretra.mea2.models.Place;
import com.miretra.mea2.models.configurations.MapButtonConfig.Ordering;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The places tab's order: by title, weight or distance, ascending or not. */
@RunWith(RobolectricTestRunner.class)
public class PlacesFragmentTest {

    /**
     * The latitudes are 45.0, 45.5 and 45.1, and the weights are 2, 3 and 1. The titles mix upper
     * case, lower case and an accented letter.
     */
    private final List<Place> places = Arrays.asList(place("beach", 45.0, 2), place("Arena", 45.5, 3), place("café", 45.1, 1));

    @Test
    public void ordersByTitleWeightOrDistanceInTheButtonsDirection() {
        // From latitude 45.52 the gaps are Arena 0.02°, café 0.42° and beach 0.52°, giving the
        // order Arena, café, beach.
        Location here = new Location("gps");
        here.setLatitude(45.52);
        here.setLongitude(-75.0);
        assertEquals("[Arena, beach, café]", titles(PlacesFragment.order(places, null, here)));
        assertEquals("[Arena, café, beach]", titles(PlacesFragment.order(places, Ordering.DISTANCE, here)));
        // With no location, DISTANCE gives the same order as title order.
        assertEquals("[Arena, beach, café]", titles(PlacesFragment.order(places, Ordering.DISTANCE, null)));
        // Weights 1, 2 and 3 in ascending order give café, beach, Arena.
        assertEquals("[café, beach, Arena]", titles(PlacesFragment.order(places, Ordering.WEIGHT, here)));
        // ALPHABETICAL is a shared enum constant whose direction can be changed. The finally block
        // puts ascending back so later tests see the usual order.
        Ordering.ALPHABETICAL.setAscending(false);
        try {
            assertEquals("[café, beach, Arena]", titles(PlacesFragment.order(places, Ordering.ALPHABETICAL, here)));
        } finally {
            Ordering.ALPHABETICAL.setAscending(true);
        }
    }

    private static String titles(List<Place> places) {
        List<String> titles = new ArrayList<>();
        for (Place place : places) {
            titles.add(place.getTitle());
        }
        return titles.toString();
    }

    private static Place place(final String title, final double latitude, final int weight) {
        return new Place() {
            public long getId() {
                // The id reuses the weight, which is distinct for each place.
                return weight;
            }

            public String getTitle() {
                return title;
            }

            public double getLatitude() {
                return latitude;
            }

            public double getLongitude() {
                return -75.0;
            }

            public int getWeight() {
                return weight;
            }
        };
    }
}
