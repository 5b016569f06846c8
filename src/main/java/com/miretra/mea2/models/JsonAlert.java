/*
 * Exposes an alert backed by a JSON object, with each getter reading one key through the
 * AbstractJsonObject helpers: id, title, description, url, internal and date.
 */
package com.miretra.mea2.models;

import org.json.JSONObject;

import java.util.Date;

public class JsonAlert extends AbstractJsonObject implements Alert {

    public JsonAlert(JSONObject json, AppData appData) {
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
    public String getDescription() {
        return getString("description");
    }

    @Override
    public String getUrl() {
        return getString("url");
    }

    @Override
    public boolean isInternal() {
        return getBoolean("internal");
    }

    @Override
    public Date getDate() {
        // The date key is read with getDatetime, so it is returned as a Date rather than as a raw
        // string.
        return getDatetime("date");
    }
}
