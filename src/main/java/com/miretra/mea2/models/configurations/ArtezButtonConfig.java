package com.miretra.mea2.models.configurations;

/** The configuration of an Artez (fundraising) button. */
public interface ArtezButtonConfig {
    /** The page where one takes part in the Artez event, or null */
    String getUrl();
}
