package com.miretra.mea2.models.tags;

import com.miretra.mea2.models.AbstractJsonObject;
import com.miretra.mea2.models.AppData;

import org.json.JSONException;
import org.json.JSONObject;

/** Media tags are equal when their ids are, so a media's tags can be matched with the app data's. */
public class JsonMediaTag extends AbstractJsonObject implements MediaTag {

    public JsonMediaTag(JSONObject json, AppData appData) {
        super(json, appData);
    }

    /** The tag as a media item refers to it: by its id alone */
    public static JsonMediaTag forId(long id, AppData appData) {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
        } catch (JSONException e) {
            // a long value is always accepted
        }
        return new JsonMediaTag(json, appData);
    }

    @Override
    public long getId() {
        return getLong("id");
    }

    @Override
    public String getName() {
        return getString("name");
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MediaTag && ((MediaTag) other).getId() == getId();
    }

    @Override
    public int hashCode() {
        return Long.valueOf(getId()).hashCode();
    }
}
