/*
 * Serves a place's fields from its JSON object: "id" as a long, "title" as a string, "latitude"
 * and "longitude" through getDouble and "weight" through getInt.
 */
package com.miretra.mea2.models;

import org.json.JSONObject;

public class JsonPlace extends AbstractJsonObject implements Place {

    public JsonPlace(JSONObject json, AppData appData) {
        super(json, appData);
    }

    @Override
    public long getId() {
        return getLong("id");
    }

    @Override
    public String getTitle() {
        return getString("title");
    }

    @Override
    public double getLatitude() {
        return getDouble("latitude");
    }

    @Override
    public double getLongitude() {
        return getDouble("longitude");
    }

    @Override
    public int getWeight() {
        return getInt("weight");
    }
}
