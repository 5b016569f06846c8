package com.miretra.mea2.models.configurations;

public interface PageListButtonConfig {

    /**
     * Lists possible configurations for the Ordering option.
     */
    public enum Ordering {
        /**
         * Sort list by name.
         */
        ALPHABETICAL("alphabetical"),
        /**
         * User arranges.
         */
        DRAG_N_DROP("drag-n-drop"),
        SEQUENTIAL("sequential"),
        /**
         * Sort by tag weight.
         */
        WEIGHT("weight"),
        MERGED("merged");

        private String stringValue;
        /**
         * This lives on the shared enum constant, so one setAscending call affects every holder of
         * that constant. It starts true.
         */
        private boolean ascending = true;

        Ordering(String stringValue) {
            this.stringValue = stringValue;
        }

        public String getStringValue() {
            return stringValue;
        }

        public boolean isAscending() {
            return ascending;
        }

        /**
         * Returns this so calls can be chained, e.g. Ordering.WEIGHT.setAscending(false) in one
         * expression.
         */
        public Ordering setAscending(boolean ascending) {
            this.ascending = ascending;
            return this;
        }

        /**
         * Matches ignoring case. Null or unrecognised text returns null, never a default constant.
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
     * Lists possible configurations for the Chat option.
     */
    public enum ChatType {
        /**
         * NONE differs from null: "none" gives NONE, while a missing or unknown value gives null.
         */
        NONE("none"),
        /**
         * Chat delegates are used.
         */
        DELEGATES("delegates"),
        /**
         * One chat exclusively for every page.
         */
        PER_PAGE("perpage");


        private String stringValue;

        ChatType(String stringValue) {
            this.stringValue = stringValue;
        }

        public String getStringValue() {
            return stringValue;
        }

        public static ChatType fromStringValue(String stringValue) {
            if (stringValue != null) {
                for (ChatType type : ChatType.values()) {
                    if (stringValue.equalsIgnoreCase(type.stringValue)) {
                        return type;
                    }
                }
                return null;
            }
            return null;
        }

        /**
         * Returns the wire string, e.g. "perpage" rather than "PER_PAGE", so string concatenation
         * yields the JSON form.
         */
        @Override
        public String toString() {
            return getStringValue();
        }
    }


    /**
     * Lists possible configurations for the First Tab option.
     */
    public enum TabType {
        INFO("info"),
        CHAT("chat");

        private String stringValue;

        TabType(String stringValue) {
            this.stringValue = stringValue;
        }

        public String getStringValue() {
            return stringValue;
        }

        /**
         * Unlike the other parsers here, this match is case-sensitive: only "info" and "chat" in
         * lower case are recognised.
         */
        public static TabType fromStringValue(String stringValue) {
            if (stringValue != null) {
                for (TabType type : TabType.values()) {
                    if (stringValue.equals(type.stringValue)) {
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
     * @return null if not provided or invalid
     */
    public Ordering getOrdering();

    /**
     *
     * @return the configured tag ids
     */
    public long[] getTagIds();

    /**
     *
     * @return null if not provided
     */

    public String getSource();

    /**
     *
     * @return null if not provided or invalid
     */
    public ChatType getChat();

    /**
     *
     * @return true if given, else false
     */
    public boolean isDisplayGroupHeaders();

    /**
     *
     * @return true if given, else false
     */
    public boolean isChatTabbed();

    /**
     *
     * @return null if not provided
     */
    public TabType getFirstTab();

    /**
     *
     * @return true if given, else false
     */
    public boolean isForceLoginForChat();

    /**
     *
     * @return true if given, else false
     */
    public boolean isListThumbnailsEnabled();

}
