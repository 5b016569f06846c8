package com.miretra.mea2.models.configurations;

import java.net.URL;

public interface LinkButtonConfig {
    /** The link as written, which may be an app link (mea://...) */
    String getUrlAsString();

    /** The link, or null when it is no valid URL */
    URL getUrl();

    /** Open in the app's browser rather than an outside app */
    boolean openInternally();
}
