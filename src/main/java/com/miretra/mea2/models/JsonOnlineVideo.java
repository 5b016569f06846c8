/*
 * Serves an online video's fields from its JSON object: "url" and "thumbUrl" through getURL,
 * "hash" through getString and "weight" through getLong.
 */
package com.miretra.mea2.models;

import java.net.URL;

import org.json.JSONObject;

public class JsonOnlineVideo extends AbstractJsonObject implements OnlineVideo {

    public JsonOnlineVideo(JSONObject json, AppData appData) {
        super(json, appData);
    }

    @Override
    public URL getURL() {
        return getURL("url");
    }

    @Override
    public URL getThumbURL() {
        return getURL("thumbUrl");
    }

    @Override
    public String getHash() {
        return getString("hash");
    }

    @Override
    public long getWeight() {
        return getLong("weight");
    }
}
