/*
 * Reads the calendar button settings from a wrapped JSONObject through the AbstractJsonObject
 * getters on each call, passing defaults for absent keys: chronological ordering, ascending
 * direction and thumbnails off.
 */
package com.miretra.mea2.models.configurations;

import com.miretra.mea2.models.AbstractJsonObject;
import com.miretra.mea2.models.AppData;

import org.json.JSONObject;

public class JsonCalendarButtonConfig extends AbstractJsonObject implements CalendarButtonConfig {
    public static final String ORDERING = "ordering";
    public static final String FILTER_TAG_IDS = "filterTagIds";
    public static final String FEATURED_TAG_ID = "featuredTagId";
    public static final String DIRECTION = "direction";
    public static final String DIRECTION_ASC = "asc";
    public static final String DIRECTION_DESC = "desc";
    public static final String LEFT_BUTTONS = "leftButtons";
    public static final String DISPLAY_THUMBNAIL_IMAGES = "displayImageThumbnails";

    public JsonCalendarButtonConfig(JSONObject json, AppData appData) {
        super(json, appData);
    }

    @Override
    public Ordering getOrdering() {
        // A missing ordering falls back to "chronological", but an unrecognised string still
        // yields null from the lookup.
        String str = getString(ORDERING, Ordering.CHRONOLOGICAL.getStringValue());
        return Ordering.fromStringValue(str);
    }

    @Override
    public long[] getFilterTagIds() {
        return getLongArray(FILTER_TAG_IDS);
    }

    @Override
    public long getFeaturedTagId() {
        return getLong(FEATURED_TAG_ID);
    }

    @Override
    public boolean isAscending() {
        // The comparison is exact, so any direction other than "asc", including "desc" or "ASC",
        // counts as descending.
        String direction = getString(DIRECTION, DIRECTION_ASC);
        return direction.compareTo(DIRECTION_ASC) == 0;
    }

    @Override
    public LeftButtonAction getLeftButtonAction() {
        // No default is given here, so a missing key gives null; the only recognised value is
        // "like+dislike", matched ignoring case.
        String str = getString(LEFT_BUTTONS, null);
        return LeftButtonAction.fromStringValue(str);
    }

    @Override
    public boolean isListThumbnailsEnabled() {
        int val = getInt(DISPLAY_THUMBNAIL_IMAGES, 0);
        // Only the value 1 enables thumbnails; 0, a missing key or any other number disables them.
        return val == 1;
    }
}
