/*
 * Gson fills the tag id array from the "tagIds" key, and the getter returns that same array.
 */
package com.miretra.mea2.models.configurations;

import com.google.gson.annotations.SerializedName;

public class GsonMoreButtonConfig implements MoreButtonConfig {

    @SerializedName("tagIds")
    private long[] tagIds;

    @Override
    public long[] getTagIds() {
        return tagIds;
    }
}
