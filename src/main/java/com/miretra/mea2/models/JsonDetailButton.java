/*
 * Exposes a detail button backed by JSON. It parses function and position from their string keys
 * and orders buttons by weight.
 */
package com.miretra.mea2.models;

import org.json.JSONObject;

public class JsonDetailButton extends AbstractJsonObject implements IDetailButton {

    public JsonDetailButton(JSONObject json, AppData appData) {
        super(json, appData);
    }

    @Override
    public Function getFunction() {
        // An unknown or missing function key yields null, unlike position, which falls back.
        return Function.parse(getString("function"));
    }

    /** The screens file buttons by position, so a missing or unknown one is the top left. */
    @Override
    public Position getPosition() {
        Position position = Position.parse(getString("position"));
        return position == null ? Position.TOP_LEFT : position;
    }

    @Override
    public String getTitle() {
        return getString("title");
    }

    @Override
    public long getWeight() {
        return getLong("weight");
    }

    @Override
    public int compareTo(IDetailButton another) {
        // Long.compare avoids the overflow that subtracting weights could cause. For example,
        // weights 5 and 10 give a negative result, so 5 sorts first.
        return Long.compare(getWeight(), another.getWeight());
    }
}
