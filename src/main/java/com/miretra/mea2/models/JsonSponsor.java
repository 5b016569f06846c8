/*
 * Serves a sponsor's fields from its JSON object; the "logo" key is read as an Image through
 * getImage, the rest as longs and strings by key name.
 */
package com.miretra.mea2.models;

import org.json.JSONObject;

public class JsonSponsor extends AbstractJsonObject implements Sponsor {

    public JsonSponsor(JSONObject json, AppData appData) {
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
    public Image getLogo() {
        return getImage("logo");
    }

    @Override
    public String getDescription() {
        return getString("description");
    }

    @Override
    public long getWeight() {
        return getLong("weight");
    }
}
