/*
 * Exposes an alert channel backed by a JSON object; id and title are read directly.
 */
package com.miretra.mea2.models;

import org.json.JSONObject;

public class JsonAlertChannel extends AbstractJsonObject implements AlertChannel {

    public JsonAlertChannel(JSONObject json, AppData appData) {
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
    public Type getType() {
        // The type string is parsed through Type.parse on every call, and no result is cached.
        return Type.parse(getString("type"));
    }
}
