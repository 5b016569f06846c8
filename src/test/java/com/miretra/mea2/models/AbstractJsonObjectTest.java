/*
 * Checks how the JSON model classes read values parsed by MEAJsonReader. Flags accept numbers as
 * well as booleans, and missing fields are kept apart from zero or empty ones. The test constructs
 * each model from a single parsed object with a null second argument.
 */
package com.miretra.mea2.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.miretra.mea2.models.configurations.JsonPageButtonConfig;

import java.io.StringReader;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AbstractJsonObjectTest {

    /**
     * Parses through the app's own reader, so the number types match what the models see at run
     * time.
     */
    private static JSONObject read(String json) throws Exception {
        return new MEAJsonReader(new StringReader(json)).nextObject();
    }

    @Test
    public void flagsAcceptNumbersAsWellAsBooleans() throws Exception {
        // 1 and true both mean a full day, while 0 and a missing field both mean not full day.
        assertTrue(new JsonEventSchedule(read("{\"fullDay\":1}"), null).isFullDay());
        assertFalse(new JsonEventSchedule(read("{\"fullDay\":0}"), null).isFullDay());
        assertTrue(new JsonEventSchedule(read("{\"fullDay\":true}"), null).isFullDay());
        assertFalse(new JsonEventSchedule(read("{}"), null).isFullDay());
    }

    @Test
    public void missingValuesStayDistinctFromZeroAndEmpty() throws Exception {
        JsonPlace place = new JsonPlace(read("{\"id\":3,\"longitude\":-75.5}"), null);
        // A missing latitude reads as NaN rather than 0, so a real 0.0 stays distinguishable.
        assertTrue(Double.isNaN(place.getLatitude()));
        assertEquals(-75.5, place.getLongitude(), 0);

        // Absent tagIds give null, while an empty array gives a zero-length array.
        assertNull(new JsonPageButtonConfig(read("{\"pageId\":4}"), null).getTagIds());
        assertEquals(0, new JsonPageButtonConfig(read("{\"tagIds\":[]}"), null).getTagIds().length);
        long[] tagIds = new JsonPageButtonConfig(read("{\"tagIds\":[5,6]}"), null).getTagIds();
        assertEquals(6L, tagIds[1]);
    }
}
