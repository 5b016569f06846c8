package com.miretra.mea2.models;

/** A push channel of alerts; its type says whether the user can leave it and its initial choice. */
public interface AlertChannel {
    long getId();

    String getTitle();

    Type getType();

    enum Type {
        ALWAYS_ON("always-on"),
        DEFAULT_ON("default-on"),
        DEFAULT_OFF("default-off");

        private final String key;

        Type(String key) {
            this.key = key;
        }

        /** Null for null or unknown keys */
        public static Type parse(String value) {
            for (Type type : values()) {
                if (type.key.equalsIgnoreCase(value)) {
                    return type;
                }
            }
            return null;
        }
    }
}
