package com.miretra.mea2.models;

public interface Place {
    long getId();

    String getTitle();

    /** NaN when unknown */
    double getLatitude();

    /** NaN when unknown */
    double getLongitude();

    /** The place's position in a list ordered by weight; 0 when not given */
    int getWeight();
}
