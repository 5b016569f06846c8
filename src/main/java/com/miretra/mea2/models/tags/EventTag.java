/*
 * Declares the id and name that every event tag exposes.
 */
package com.miretra.mea2.models.tags;

public interface EventTag {
    long getId();

    String getName();
}
