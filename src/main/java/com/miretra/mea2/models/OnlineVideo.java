package com.miretra.mea2.models;

import java.net.URL;

/** A video on a video site (YouTube, Vimeo) */
public interface OnlineVideo {
    URL getURL();

    URL getThumbURL();

    /** The site's id of the video */
    String getHash();

    long getWeight();
}
