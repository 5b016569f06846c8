package com.miretra.mea2.models.configurations;

/**
 * JsonPageButtonConfig reads these from the keys "pageId" and "tagIds".
 */
public interface PageButtonConfig {

    /**
     *
     * @return the configured page id
     */
    public long getPageId();

    /**
     *
     * @return the configured tag ids
     */
    public long[] getTagIds();

}
