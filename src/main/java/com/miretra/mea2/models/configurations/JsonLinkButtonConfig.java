/*
 * Reads a link button's config from JSON: the "url" key both as its raw text and as a URL object,
 * and the "openInternally" flag.
 */
package com.miretra.mea2.models.configurations;

import com.miretra.mea2.models.AbstractJsonObject;
import com.miretra.mea2.models.AppData;

import java.net.URL;

import org.json.JSONObject;

public class JsonLinkButtonConfig extends AbstractJsonObject implements LinkButtonConfig {
    /**
     * Key names shared by the getters; getUrl and getUrlAsString read the same key.
     */
    public static final String URL = "url";
    public static final String OPEN_INTERNALLY = "openInternally";

    public JsonLinkButtonConfig(JSONObject json, AppData appData) {
        super(json, appData);
    }

    @Override
    public String getUrlAsString() {
        return getString(URL);
    }

    @Override
    public URL getUrl() {
        return getURL(URL);
    }

    @Override
    public boolean openInternally() {
        return getBoolean(OPEN_INTERNALLY, false);
    }
}
