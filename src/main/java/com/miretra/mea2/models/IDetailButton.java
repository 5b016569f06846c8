/*
 * Defines a detail-screen button read from data: its function, screen position, title and weight,
 * with natural ordering by weight. The nested enums map data keys to constants, and Function also
 * ties each constant to a drawable icon.
 */
package com.miretra.mea2.models;

import com.miretra.mea.app.R;

/** A button of a page's or event's detail screen; buttons sort by weight. */
public interface IDetailButton extends Comparable<IDetailButton> {

    Function getFunction();

    Position getPosition();

    String getTitle();

    long getWeight();

    enum Function {
        LINK("link", R.drawable.detail_link),
        FREE("free", R.drawable.detail_free),
        MAP("map", R.drawable.detail_map),
        NOTES("notes", R.drawable.detail_notes),
        TWITTER_SHARE("twitter-share", R.drawable.detail_twitter_share),
        EMAIL_US("email-us", R.drawable.detail_email_us),
        TICKET_WEBSITE("ticket-website", R.drawable.detail_ticket_website),
        TICKET_PHONE("ticket-phone", R.drawable.detail_ticket_phone),
        CHAT("chat", R.drawable.chat_grey),
        FAVORITE("favorite", R.drawable.button_star_white),
        ASSOCIATED_EVENTS("associated-events", R.drawable.detail_associated_events),
        ASSOCIATED_PAGES("associated-pages", R.drawable.detail_associated_pages),
        CHECKIN_ATTENDEE("checkin-attendee", R.drawable.detail_checkin_attendee);

        private final String key;
        private final int iconResourceId;

        Function(String key, int iconResourceId) {
            this.key = key;
            this.iconResourceId = iconResourceId;
        }

        /**
         * The resource id is fixed per constant through the R class; for example FAVORITE gives
         * R.drawable.button_star_white.
         */
        public int getIconResourceId() {
            return iconResourceId;
        }

        /** Null for null or unknown keys */
        public static Function parse(String value) {
            // The lookup is a linear, case-insensitive scan, so "Map" and "MAP" both give MAP.
            // Because equalsIgnoreCase is called on the constant's key and not on value, a null
            // value only compares false and falls through to the null return.
            for (Function function : values()) {
                if (function.key.equalsIgnoreCase(value)) {
                    return function;
                }
            }
            return null;
        }
    }

    enum Position {
        TOP_LEFT("top-left"),
        TOP_RIGHT("top-right"),
        BOTTOM_LEFT("bottom-left"),
        BOTTOM_RIGHT("bottom-right"),
        BOTTOM_INLINE("bottom-inline");

        private final String key;

        Position(String key) {
            this.key = key;
        }

        /** Null for null or unknown keys */
        public static Position parse(String value) {
            // Same lookup as Function.parse: case-insensitive and null-tolerant, so
            // "Bottom-Inline" gives BOTTOM_INLINE while "center" gives null.
            for (Position position : values()) {
                if (position.key.equalsIgnoreCase(value)) {
                    return position;
                }
            }
            return null;
        }
    }
}
