package com.miretra.mea2.models;

import com.google.gson.annotations.SerializedName;

/** The data of an alert push message (the Intent extra "com.parse.Data"): the alert's id. */
public class ParseAlertNotification {

    @SerializedName("id")
    private long id;

    public long getId() {
        return id;
    }
}
