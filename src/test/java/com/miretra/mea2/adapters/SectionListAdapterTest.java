package com.miretra.mea2.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A header before each run of rows with the same section name; none for a null name. */
@RunWith(RobolectricTestRunner.class)
public class SectionListAdapterTest {

    @Test
    public void headersGoBeforeEachSectionAndFollowChanges() {
        ArrayAdapter<String> rows = new ArrayAdapter<String>(RuntimeEnvironment.getApplication(), android.R.layout.simple_list_item_1,
                new ArrayList<String>(Arrays.asList("Gold Bank", "Gold Mine", "-", "Silver Cup")));
        SectionListAdapter<String> sections = new SectionListAdapter<String>(LayoutInflater.from(RuntimeEnvironment.getApplication()), rows) {
            @Override
            protected String computeSectionName(String sponsor) {
                return sponsor.equals("-") ? null : sponsor.substring(0, sponsor.indexOf(' '));
            }
        };
        assertEquals(6, sections.getCount());
        assertEquals("Gold", ((TextView) sections.getView(0, null, null)).getText().toString());
        assertFalse(sections.isEnabled(0));
        assertEquals("Gold Mine", sections.getItem(2));
        assertEquals("-", sections.getItem(3));
        assertEquals("Silver", sections.getItem(4));
        assertTrue(sections.isEnabled(5));

        rows.add("Silver Spoon");
        assertEquals(7, sections.getCount());
        assertEquals("Silver Spoon", sections.getItem(6));
    }
}
