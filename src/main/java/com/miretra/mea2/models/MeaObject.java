/*
 * Holds the Status enum, which maps the stored integer codes 0, 1 and 2 to DELETED, UNPUBLISHED
 * and PUBLISHED.
 */
package com.miretra.mea2.models;

public interface MeaObject {

    public enum Status {
        DELETED(0),
        UNPUBLISHED(1),
        PUBLISHED(2);

        private final int intValue;

        Status(int intValue) {
            this.intValue = intValue;
        }

        int getIntValue() {
            return this.intValue;
        }

        /**
         * Returns null for a null string, a non-integer string or an unknown code. For example,
         * "2" gives PUBLISHED and "7" gives null.
         */
        public static Status parse(String value) {
            Status ret = null;
            if (value != null) {
                try {
                    int intValue = Integer.parseInt(value);
                    ret = parse(intValue);
                } catch (Exception e) {
                }
            }
            return ret;
        }

        /**
         * Linear scan over the values. The codes are distinct, so the first match is the only one.
         */
        public static Status parse(int intValue) {
            Status ret = null;
            for (Status res : Status.values()) {
                if (intValue == res.getIntValue()) {
                    ret = res;
                    break;
                }
            }
            return ret;
        }
    }

}
