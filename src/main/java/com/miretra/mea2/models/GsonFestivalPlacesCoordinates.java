/*
 * Holds one place-coordinate record filled by Gson, which matches each field to the JSON key named
 * in its @SerializedName annotation. The getters only return the stored values.
 */
package com.miretra.mea2.models;

import com.google.gson.annotations.SerializedName;

public class GsonFestivalPlacesCoordinates implements IFestivalPlacesCoordinates {

    @SerializedName("festivalId")
    private long festivalId;

    @SerializedName("placeId")
    private long placeId;

    @SerializedName("latitude")
    private double latitude;

    @SerializedName("longitude")
    private double longitude;

    @Override
    public long getFestivalId() {
        return festivalId;
    }

    @Override
    public long getPlaceId() {
        return placeId;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }
}
