package com.miretra.mea2.models;

/** A route drawn on the map. */
public interface Route {
    long getId();

    String getTitle();

    /** The line's points in order, each {latitude, longitude} */
    java.util.List<double[]> getPoints();
}
