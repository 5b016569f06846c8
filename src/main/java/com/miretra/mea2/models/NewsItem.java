package com.miretra.mea2.models;

import android.os.Parcelable;

import java.util.Comparator;
import java.util.Date;

public interface NewsItem extends Parcelable {
    long getId();

    String getTitle();

    /** HTML */
    String getDescription();

    /** Link to the full story, or null */
    String getSourceUrl();

    Date getPublishDate();

    /** Newest first; items without a date last */
    Comparator<NewsItem> SORT_PUBLISH_DATE = new Comparator<NewsItem>() {
        @Override
        public int compare(NewsItem lhs, NewsItem rhs) {
            Date l = lhs.getPublishDate();
            Date r = rhs.getPublishDate();
            if (l == null || r == null) {
                return l == r ? 0 : (l == null ? 1 : -1);
            }
            return r.compareTo(l);
        }
    };
}
