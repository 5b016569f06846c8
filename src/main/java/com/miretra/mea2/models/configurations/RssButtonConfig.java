package com.miretra.mea2.models.configurations;

public interface RssButtonConfig {
    /** The address of the RSS feed, or null */
    String getFeedUrl();
}
