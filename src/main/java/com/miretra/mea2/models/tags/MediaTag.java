/*
 * Declares the id and name of a media tag; JsonMediaTag compares by id.
 */
package com.miretra.mea2.models.tags;

public interface MediaTag {
    long getId();

    String getName();
}
