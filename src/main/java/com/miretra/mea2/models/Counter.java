/*
 * Declares a stats counter that can be raised by one or by a given amount, together with the enum
 * of counter kinds whose string form is the key reported to the server.
 */
package com.miretra.mea2.models;

/** A usage counter of the stats; Type.toString() is the key sent to the server, "<id>" is filled in. */
public interface Counter {

    void increment();

    void add(int amount);

    enum Type {
        ADMISSION("admission"),
        ADMISSION_BUY_ONLINE("admission:buy-online"),
        ADMISSION_CALL("admission:call"),
        APP_LAUNCH("app:launch:<id>"),
        BANNER_SHOW("banner:show:<id>"),
        BANNER_VIEW("banner:view:<id>"),
        CALENDAR("calendar"),
        EVENT_VIEW("event:view:<id>"),
        INFO("info"),
        INFO_MORE("info:more:<id>"),
        LANGUAGE("language:<id>"),
        MAP("map"),
        MAP_GOOGLE("map:google"),
        MAP_IMAGE("map:image"),
        MORE_URL("more:url:<id>"),
        PHOTO("photo"),
        PHOTO_ADD("photo:add"),
        PHOTO_SHARE_EMAIL("photo:share:email"),
        PHOTO_SHARE_OTHER("photo:share:other"),
        SETTINGS("settings");

        private final String key;

        Type(String key) {
            this.key = key;
        }

        /**
         * Overriding toString means string concatenation yields the key while name() still gives
         * the constant name; for example MAP_GOOGLE prints as map:google.
         */
        @Override
        public String toString() {
            return key;
        }
    }
}
