package com.miretra.mea2.models;

/** A place of a child festival with its position, from the asset childrenPlaces<parentId>.json. */
public interface IFestivalPlacesCoordinates {
    long getFestivalId();

    long getPlaceId();

    double getLatitude();

    double getLongitude();
}
