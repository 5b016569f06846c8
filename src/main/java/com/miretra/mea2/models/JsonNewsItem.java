/*
 * Presents a news item stored as JSON. Each getter reads one key of the wrapped object through the
 * AbstractJsonObject helpers, and CREATOR lets the item cross a Parcel.
 */
package com.miretra.mea2.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONObject;

public class JsonNewsItem extends AbstractJsonObject implements NewsItem {

    public JsonNewsItem(JSONObject json, AppData appData) {
        super(json, appData);
    }

    protected JsonNewsItem(Parcel in) {
        super(in);
    }

    /**
     * Rebuilds each item through the protected Parcel constructor, which hands the parcel to
     * AbstractJsonObject, so what comes back depends on how that class writes itself.
     */
    public static final Parcelable.Creator<JsonNewsItem> CREATOR = new Parcelable.Creator<JsonNewsItem>() {
        @Override
        public JsonNewsItem createFromParcel(Parcel in) {
            return new JsonNewsItem(in);
        }

        @Override
        public JsonNewsItem[] newArray(int size) {
            return new JsonNewsItem[size];
        }
    };

    @Override
    public long getId() {
        return getLong("id");
    }

    @Override
    public String getTitle() {
        return getString("title");
    }

    @Override
    public String getDescription() {
        return getString("description");
    }

    @Override
    public String getSourceUrl() {
        return getString("sourceUrl");
    }

    @Override
    public Date getPublishDate() {
        return getDatetime("publishDate");
    }
}
