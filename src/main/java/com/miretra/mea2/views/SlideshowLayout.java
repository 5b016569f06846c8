package com.miretra.mea2.views;

/**
 * Slideshow screens: the extra that tells a screen started from home whether the festival has
 * the slideshow feature, so that it lets the device turn to landscape for the slideshow.
 */
public class SlideshowLayout {

    public static final String BUNDLE_KEY_HAS_SLIDESHOW = "hasSlideshow";
}
