/*
 * Adapts a parsed RSS message to NewsItem by copying its four values into final fields. It has no
 * id of its own, so getId derives one from the link, and the item crosses a Parcel in the fixed
 * order title, description, link, date.
 */
package com.miretra.mea2.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.miretra.mea2.rss.RssMessage;

import java.util.Date;

/** A news item read from an RSS feed; its id is derived from its link. */
public class RssNewsItem implements NewsItem {

    private final String title;
    private final String description;
    private final String link;
    private final Date publishDate;

    public RssNewsItem(RssMessage message) {
        // The message must be non-null; its values are read once, so later setter calls on it are
        // not seen here.
        this(message.getTitle(), message.getDescription(), message.getLink(), message.getPubDate());
    }

    private RssNewsItem(String title, String description, String link, Date publishDate) {
        this.title = title;
        this.description = description;
        this.link = link;
        this.publishDate = publishDate;
    }

    public static final Parcelable.Creator<RssNewsItem> CREATOR = new Parcelable.Creator<RssNewsItem>() {
        @Override
        public RssNewsItem createFromParcel(Parcel in) {
            String title = in.readString();
            String description = in.readString();
            String link = in.readString();
            long date = in.readLong();
            // A negative long is the marker writeToParcel uses for a missing date, so it becomes
            // null here; these reads must keep the order of the writes.
            return new RssNewsItem(title, description, link, date < 0 ? null : new Date(date));
        }

        @Override
        public RssNewsItem[] newArray(int size) {
            return new RssNewsItem[size];
        }
    };

    @Override
    public long getId() {
        // The link's String hash widened to long, e.g. "a" gives 97; links with equal hashes share
        // an id, and no link gives 0.
        return link == null ? 0 : link.hashCode();
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getSourceUrl() {
        return link;
    }

    @Override
    public Date getPublishDate() {
        return publishDate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(link);
        dest.writeLong(publishDate == null ? -1 : publishDate.getTime());
    }
}
