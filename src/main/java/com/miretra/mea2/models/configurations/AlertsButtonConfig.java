package com.miretra.mea2.models.configurations;

import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Implementations must also be Parcelable, so this config can be passed between Android
 * components.
 */
public interface AlertsButtonConfig extends Parcelable {
    /**
     * Lists possible values for the channels display option.
     *
     */
    public enum DisplayChannelsOption {
        /**
         * Display the Push Channels tab of Preferences even if you only have one channel.
         */
        @SerializedName("always")
        ALWAYS("always"),
        /**
         * Don't display the Push Channels tab of Preferences, even if there is more than one channel.
         */
        @SerializedName("never")
        NEVER("never"),
        /**
         * Only display the Push Channels tab of Preferences if there is more than one channel.
         */
        @SerializedName("if-present")
        IF_PRESENT("if-present");

        private String jsonKey;

        private DisplayChannelsOption(String jsonKey) {
            this.jsonKey = jsonKey;
        }

        public static DisplayChannelsOption parse(String jsonKey) {
            if (jsonKey != null) {
                for (DisplayChannelsOption obj : DisplayChannelsOption.values()) {
                    if (jsonKey.equalsIgnoreCase(obj.jsonKey)) {
                        return obj;
                    }
                }
                return null;
            }
            return null;
        }
    }

    /**
     *
     * @return returns {@link DisplayChannelsOption} for this Alerts button.
     */
    public DisplayChannelsOption getDisplayChannelsOption();
}
