package com.miretra.mea2.models.configurations;

/**
 * GsonMoreButtonConfig returns null here when "tagIds" is absent.
 */
public interface MoreButtonConfig {

    /**
     *
     * @return the configured tag ids
     */
    public long[] getTagIds();
}
