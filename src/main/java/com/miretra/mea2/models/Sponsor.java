/*
 * Describes a sponsor and carries SORT_WEIGHT, which orders sponsors by weight, e.g. weights 5, 2,
 * 9 sort as 2, 5, 9.
 */
package com.miretra.mea2.models;

import java.util.Comparator;

public interface Sponsor {
    long getId();

    String getTitle();

    Image getLogo();

    /** HTML */
    String getDescription();

    long getWeight();

    /** Ascending weight */
    Comparator<Sponsor> SORT_WEIGHT = new Comparator<Sponsor>() {
        @Override
        public int compare(Sponsor lhs, Sponsor rhs) {
            return Long.compare(lhs.getWeight(), rhs.getWeight());
        }
    };
}
