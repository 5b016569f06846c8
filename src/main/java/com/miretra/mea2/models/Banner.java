/*
 * Declares the data of a banner, such as its images, action, target platform, placement flags,
 * duration, sponsors and buttons. It also provides a platform target enum and a comparator that
 * orders banners by weight.
 */
package com.miretra.mea2.models;

import java.util.Comparator;
import java.util.List;

public interface Banner {
    List<Image> getImages();

    String getTitle();

    String getAction();

    long getId();

    long getWeight();

    Target getTarget();

    Integer getBackgroundColor();

    long getStatus();

    boolean isForHomeScreen();

    boolean isForEverywhere();

    boolean isInternal();

    long getDuration();

    List<Sponsor> getSponsors();

    List<Button> getButtons();

    enum Target {
        ALL("all"),
        IPHONE("iphone"),
        ANDROID("android"),
        BLACKBERRY("blackberry"),
        HTML5("html5");

        private String stringValue;

        Target(final String stringValue) {
            setStringValue(stringValue);
        }

        /**
         * Matches case-insensitively against the stored strings, so "Android" gives ANDROID; null
         * or an unknown value gives null.
         */
        public static Target fromStringValue(final String value) {
            if (null != value) {
                for (Target target : Target.values()) {
                    if (value.equalsIgnoreCase(target.stringValue)) {
                        return target;
                    }
                }
            }
            return null;
        }

        public String getStringValue() {
            return stringValue;
        }

        public void setStringValue(final String stringValue) {
            this.stringValue = stringValue;
        }
    }

    public static class BannerWeightComparator implements Comparator<Banner> {

        private int ascending;

        /**
         * Construct a new {@code BannerWeightComparator}.
         * 
         * @param ascending <code>true</code> for ascending order
         */
        public BannerWeightComparator(final boolean ascending) {
            // Stored as a sign multiplier. With weights 5 and 2 the difference 3 stays 3 when
            // ascending, placing weight 2 first, and becomes -3 when descending, placing weight 5
            // first.
            this.ascending = ascending ? 1 : -1;
        }

        @Override
        public int compare(final Banner lhs, final Banner rhs) {
            return (int) (ascending * (lhs.getWeight() - rhs.getWeight()));
        }
    }
}
