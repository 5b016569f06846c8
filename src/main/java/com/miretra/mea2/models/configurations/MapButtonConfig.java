package com.miretra.mea2.models.configurations;

/**
 * The Ordering constants carry a process-wide ascending flag, like the other button configs.
 */
public interface MapButtonConfig {

    enum Ordering {
        ALPHABETICAL,
        DISTANCE,
        WEIGHT;

        private boolean ascending = true;

        public boolean isAscending() {
            return ascending;
        }

        public void setAscending(boolean ascending) {
            this.ascending = ascending;
        }
    }

    /** The order of the places list; alphabetical when not given */
    Ordering getOrdering();

    boolean isAscending();
}
