/*
 * Exposes a page button's page id and tag ids by reading the "pageId" and "tagIds" keys of the
 * wrapped JSONObject through the AbstractJsonObject getters each time they are called.
 */
package com.miretra.mea2.models.configurations;

import com.miretra.mea2.models.AbstractJsonObject;
import com.miretra.mea2.models.AppData;

import org.json.JSONObject;

public class JsonPageButtonConfig extends AbstractJsonObject implements PageButtonConfig {
    private static final String PAGE_ID = "pageId";
    private static final String TAG_IDS = "tagIds";

    public JsonPageButtonConfig(JSONObject json, AppData appData) {
        super(json, appData);
    }

    @Override
    public long getPageId() {
        return getLong(PAGE_ID);
    }

    @Override
    public long[] getTagIds() {
        return getLongArray(TAG_IDS);
    }
}
