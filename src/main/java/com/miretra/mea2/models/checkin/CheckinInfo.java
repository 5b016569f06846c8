package com.miretra.mea2.models.checkin;

import com.google.gson.annotations.SerializedName;

/** A friend's last location check-in, as the check-in server lists them. */
public class CheckinInfo {

    @SerializedName("name")
    private String name;

    @SerializedName("lat")
    private double latitude;

    @SerializedName("lng")
    private double longitude;

    /** When, as yyyy-MM-dd'T'HH:mm:ssZ */
    @SerializedName("time")
    private String time;

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getTime() {
        return time;
    }
}
