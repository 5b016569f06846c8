package com.miretra.mea2.models;

import android.os.Parcelable;

import com.miretra.mea2.models.tags.MediaTag;

import java.util.List;

/** A media item of the app data, e.g. a souvenir camera frame in several sizes. */
public interface Media extends Parcelable {
    List<MediaTag> getTags();

    List<Image> getImageList();
}
