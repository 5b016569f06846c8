/*
 * Serves a map route from its JSON object; getPoints turns the "points" array into a new list of
 * {latitude, longitude} pairs on each call.
 */
package com.miretra.mea2.models;

import org.json.JSONObject;

public class JsonRoute extends AbstractJsonObject implements Route {

    public JsonRoute(JSONObject json, AppData appData) {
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
    public java.util.List<double[]> getPoints() {
        java.util.List<double[]> points = new java.util.ArrayList<>();
        for (JSONObject point : getNonEmptyObjectIteratorProperty("points")) {
            // optDouble gives NaN for a missing or non-numeric coordinate, so such a point is
            // still added.
            points.add(new double[] { point.optDouble("latitude"), point.optDouble("longitude") });
        }
        return points;
    }
}
