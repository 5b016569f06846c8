package com.miretra.mea2.models;

import java.net.URL;

public interface Image {
    URL getURL();

    /** The URL of a variant no larger than a bitmap can hold. */
    URL getSafeURL();

    int getWidth();

    int getHeight();

    URL getResizedURL(int width, int height);
}
