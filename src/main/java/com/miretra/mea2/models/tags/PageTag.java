/*
 * Declares the id and name that every page tag exposes.
 */
package com.miretra.mea2.models.tags;

public interface PageTag {
    long getId();

    String getName();
}
