package com.miretra.mea2.models;

import java.util.Date;

public interface Alert {
    long getId();

    String getTitle();

    /** HTML */
    String getDescription();

    String getUrl();

    boolean isInternal();

    /** When the alert was sent, or null */
    Date getDate();
}
