/*
 * Parses a page with MEAJsonReader and merges a second object into it with loadObjectInto. The
 * test checks that kept and replaced values come through, null values remove their field, and
 * nested stamps count toward the reader's getMaxLastUpdated.
 */
package com.miretra.mea2.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.StringReader;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MEAJsonReaderTest {

    @Test
    public void mergesIntoTheRecordAndKeepsTheNewestLastUpdated() throws Exception {
        JSONObject page = new MEAJsonReader(new StringReader(
                "{\"id\":7,\"title\":\"Old\",\"teaser\":\"t\",\"lastUpdated\":\"2015-07-01T18:00:00+0000\"}")).nextObject();

        MEAJsonReader update = new MEAJsonReader(new StringReader(
                "{\"title\":\"New\",\"teaser\":null,\"weight\":2.5,\"child\":{\"lastUpdated\":\"2015-07-02T18:00:00+0000\"},"
                        + "\"lastUpdated\":\"2015-07-01T19:00:00+0000\"}"));
        // Merges the update into the existing object rather than building a new one.
        update.loadObjectInto(page);

        // A field the update does not name keeps its value, and the integer reads back as a Long.
        assertEquals(7L, page.get("id"));
        assertEquals("New", page.getString("title"));
        // A JSON null removes the field instead of storing a null.
        assertFalse(page.has("teaser"));
        assertEquals(2.5, page.get("weight"));
        // The nested child's stamp is the latest of the three, so it is the maximum, given in
        // epoch milliseconds.
        assertEquals(1435860000000L, update.getMaxLastUpdated());
    }
}
