package com.miretra.mea2.models;

import java.util.List;

/** A filter tab of a list button. */
public interface ButtonFilter {
    String getTitle();

    int getWeight();

    /** The ids of the items (events or pages) the filter shows */
    long[] getMatchingIds();

    /** The filter's sub-filters */
    List<ButtonFilterItem> getItems();
}
