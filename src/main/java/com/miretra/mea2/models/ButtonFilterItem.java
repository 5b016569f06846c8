package com.miretra.mea2.models;

/** A sub-filter of a ButtonFilter: shows the items having one of its tags. */
public interface ButtonFilterItem {
    String getTitle();

    long[] getTagIds();
}
