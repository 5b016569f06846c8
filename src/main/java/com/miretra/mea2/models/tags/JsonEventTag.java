/*
 * Serves an event tag from its JSON object, the id from "id" and the name from "name"; it keeps
 * Object's identity equality.
 */
package com.miretra.mea2.models.tags;

import com.miretra.mea2.models.AbstractJsonObject;
import com.miretra.mea2.models.AppData;

import org.json.JSONObject;

public class JsonEventTag extends AbstractJsonObject implements EventTag {

    public JsonEventTag(JSONObject json, AppData appData) {
        super(json, appData);
    }

    @Override
    public long getId() {
        return getLong("id");
    }

    @Override
    public String getName() {
        return getString("name");
    }
}
