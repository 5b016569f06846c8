/*
 * Turns a map button's Gson-read strings into an Ordering and an ascending flag; missing or
 * unknown values fall back to ALPHABETICAL and ascending.
 */
package com.miretra.mea2.models.configurations;

import com.google.gson.annotations.SerializedName;

/** Read with Gson from a map button's config: {"ordering":"alphabetical|distance|weight","direction":"asc|desc"} */
public class GsonMapButtonConfig implements MapButtonConfig {

    @SerializedName("ordering")
    private String ordering;

    @SerializedName("direction")
    private String direction;

    @Override
    public Ordering getOrdering() {
        // Matched by constant name ignoring case, e.g. "Distance" gives DISTANCE.
        if (ordering != null) {
            for (Ordering value : Ordering.values()) {
                if (value.name().equalsIgnoreCase(ordering)) {
                    return value;
                }
            }
        }
        return Ordering.ALPHABETICAL;
    }

    @Override
    public boolean isAscending() {
        // Case-sensitive, unlike ordering: only "desc" gives false, so "DESC" counts as ascending.
        return !"desc".equals(direction);
    }
}
