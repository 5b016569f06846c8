/*
 * Serves a ticket package's "id" and "title" from its JSON object through the AbstractJsonObject
 * getters.
 */
package com.miretra.mea2.models;

import org.json.JSONObject;

public class JsonTicketPackage extends AbstractJsonObject implements TicketPackage {

    public JsonTicketPackage(JSONObject json, AppData appData) {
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
}
