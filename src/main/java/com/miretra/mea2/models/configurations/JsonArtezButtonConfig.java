/*
 * Serves an Artez button's page address from the "url" key of its JSON config through getString.
 */
package com.miretra.mea2.models.configurations;

import com.miretra.mea2.models.AbstractJsonObject;
import com.miretra.mea2.models.AppData;

import org.json.JSONObject;

public class JsonArtezButtonConfig extends AbstractJsonObject implements ArtezButtonConfig {

    public JsonArtezButtonConfig(JSONObject json, AppData appData) {
        super(json, appData);
    }

    @Override
    public String getUrl() {
        return getString("url");
    }
}
