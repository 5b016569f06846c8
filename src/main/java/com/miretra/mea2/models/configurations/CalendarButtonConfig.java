package com.miretra.mea2.models.configurations;

/**
 * Getters that return enums give null for unknown text, so check them before switching on the
 * result.
 */
public interface CalendarButtonConfig {
    /**
     * Lists possible configurations for the Ordering option.
     */
    public enum Ordering {
        CHRONOLOGICAL("chronological"),
        ALPHABETICAL("alphabetical"),
        DRAG_N_DROP("drag-n-drop");

        private String stringValue;
        /**
         * Every user of this constant shares this flag across the process, so setAscending changes
         * it for all readers. It starts false here, while the PageListButtonConfig ordering starts
         * true.
         */
        private boolean ascending;

        Ordering(String stringValue) {
            this.stringValue = stringValue;
            ascending = false;
        }

        public String getStringValue() {
            return stringValue;
        }

        public boolean isAscending() {
            return ascending;
        }

        public void setAscending(boolean ascending) {
            this.ascending = ascending;
        }

        /**
         * Matches ignoring case, so "Alphabetical" gives ALPHABETICAL. Null or unrecognised text
         * returns null, and callers must handle that.
         */
        public static Ordering fromStringValue(String stringValue) {
            if (stringValue != null) {
                for (Ordering type : Ordering.values()) {
                    if (stringValue.equalsIgnoreCase(type.stringValue)) {
                        return type;
                    }
                }
                return null;
            }
            return null;
        }
    }

    /**
     * Lists possible configurations for the Left Button Action config field.
     */
    public enum LeftButtonAction {
        /**
         * Accept + Decline: Display Accept and Decline buttons on the list and detail screens for the Event calendar button.
         */
        ACCEPT_DECLINE("like+dislike");

        private String stringValue;

        LeftButtonAction(String stringValue) {
            this.stringValue = stringValue;
        }

        /**
         * "like+dislike" in any case gives ACCEPT_DECLINE. Anything else, including null, returns
         * null, which getLeftButtonAction reports as "not provided".
         */
        public static LeftButtonAction fromStringValue(String stringValue) {
            if (stringValue != null) {
                for (LeftButtonAction type : LeftButtonAction.values()) {
                    if (stringValue.equalsIgnoreCase(type.stringValue)) {
                        return type;
                    }
                }
                return null;
            }
            return null;
        }
    }

    /**
     *
     * @return the ordering option for page list of the Calendar; This is <b>null</b> if the value is not recognised.
     **/
    public Ordering getOrdering();

    /**
     *
     * @return array of tag Ids which are used to filter pages on the Calendar SubPage.
     **/
    public long[] getFilterTagIds();

    /**
     *
     * @return featured tag id for the calendar.
     **/
    public long getFeaturedTagId();

    /**
     *
     * @return the true if the direction is ascending order on the Calendar list; returns false if it is descending order.
     **/
    public boolean isAscending();

    /**
     *
     * @return left button configuration of the Calendar; This is <b>null</b> if not provided.
     */
    public LeftButtonAction getLeftButtonAction();

    /**
     *
     * @return true if list thumbnail images on the Calendar are enabled.
     */
    public boolean isListThumbnailsEnabled();

}
