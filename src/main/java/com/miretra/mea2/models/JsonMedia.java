/*
 * Exposes a media item backed by JSON that can also be rebuilt from a Parcel through CREATOR. It
 * turns its tagIds into tag objects and its images array into image wrappers.
 */
package com.miretra.mea2.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.miretra.mea2.models.tags.JsonMediaTag;
import com.miretra.mea2.models.tags.MediaTag;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class JsonMedia extends AbstractJsonObject implements Media {

    public JsonMedia(JSONObject json, AppData appData) {
        super(json, appData);
    }

    protected JsonMedia(Parcel in) {
        super(in);
    }

    /**
     * CREATOR is the Parcelable factory that Android looks up by name. createFromParcel delegates
     * to the Parcel constructor, while newArray only allocates.
     */
    public static final Parcelable.Creator<JsonMedia> CREATOR = new Parcelable.Creator<JsonMedia>() {
        @Override
        public JsonMedia createFromParcel(Parcel in) {
            return new JsonMedia(in);
        }

        @Override
        public JsonMedia[] newArray(int size) {
            return new JsonMedia[size];
        }
    };

    /** The media's tags by id (tags are equal when their ids are). */
    @Override
    public List<MediaTag> getTags() {
        List<MediaTag> tags = new ArrayList<>();
        long[] tagIds = getLongArray("tagIds");
        // A null tagIds result leaves the list empty instead of failing. For example, tagIds [3,
        // 7] gives two tags, from forId(3) and forId(7), in that order.
        if (tagIds != null) {
            for (long tagId : tagIds) {
                tags.add(JsonMediaTag.forId(tagId, appData));
            }
        }
        return tags;
    }

    @Override
    public List<Image> getImageList() {
        List<Image> images = new ArrayList<>();
        // Each call builds new JsonImage wrappers that share this media's appData.
        for (JSONObject image : getNonEmptyObjectIteratorProperty("images")) {
            images.add(new JsonImage(image, appData));
        }
        return images;
    }
}
