/*
 * Exposes a list button's filter tab backed by JSON, with the nested class wrapping each entry of
 * the items array as a sub-filter. Title, weight and matching ids are read on each call. getItems
 * builds a fresh list of wrappers every time, and each wrapper shares the parent's appData.
 */
package com.miretra.mea2.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class JsonButtonFilter extends AbstractJsonObject implements ButtonFilter {

    public JsonButtonFilter(JSONObject json, AppData appData) {
        super(json, appData);
    }

    @Override
    public String getTitle() {
        return getString("title");
    }

    @Override
    public int getWeight() {
        return getInt("weight");
    }

    @Override
    public long[] getMatchingIds() {
        return getLongArray("matchingIds");
    }

    @Override
    public List<ButtonFilterItem> getItems() {
        List<ButtonFilterItem> items = new ArrayList<>();
        // Each element of items becomes one JsonButtonFilterItem. The result is a new ArrayList,
        // so callers can add to it or remove from it without changing the JSON.
        for (JSONObject item : getNonEmptyObjectIteratorProperty("items")) {
            items.add(new JsonButtonFilterItem(item, appData));
        }
        return items;
    }

    public static class JsonButtonFilterItem extends AbstractJsonObject implements ButtonFilterItem {

        public JsonButtonFilterItem(JSONObject json, AppData appData) {
            super(json, appData);
        }

        @Override
        public String getTitle() {
            return getString("title");
        }

        @Override
        public long[] getTagIds() {
            return getLongArray("tagIds");
        }
    }
}
