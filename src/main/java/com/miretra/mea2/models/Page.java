/*
 * Contract for a content page: identity, texts, links, related tags, place, sponsors and media,
 * plus tag queries and tag edits. Two nested comparators sort pages by lowercased title, with
 * nulls first, or by weight. Passing false to either constructor reverses the order.
 */
package com.miretra.mea2.models;

import com.miretra.mea2.models.tags.PageTag;

import java.net.URL;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

public interface Page {

    public long getId();

    public int getWeight();

    public String getTitle();

    public String getBody();

    public URL getUrl();

    public List<PageTag> getTags();

    public Place getPlace();

    public List<Sponsor> getSponsors();

    public boolean isFree();

    public URL getTicketUrl();

    public String getTicketPhoneNumber();

    public String getEmailRecipient();

    public String getEmailSubject();

    public String getEmailBody();

    public String getTweetMessage();

    public long[] getRelatedEventIds();

    public List<Image> getPhotos();

    public List<OnlineVideo> getVideos();

    public boolean hasTag(long pageTagId);

    public boolean hasTags(List<PageTag> pageTags);

    public boolean hasTags(long[] pageTags);

    public boolean hasAllTags(List<PageTag> pageTags);

    public boolean hasAllTags(long[] pageTagIds);

    public List<Long> getTagIds();

    public String getTeaser();

    /** Returns a JSONObject representation of this object */
    public JSONObject toJson();

    public boolean isInternal();

    public String getQrValue();

    public String getAuth();

    public String getProfileImageUrl();

    public boolean removeTag(long tagId);

    public boolean addTag(long tagId);

    public static class PageTitleComparator implements Comparator<Page> {

        private int ascending;

        public PageTitleComparator(boolean ascending) {
            // Stored as a multiplier of 1 or -1 on the final comparison, so false reverses
            // everything, including where nulls land.
            this.ascending = ascending ? 1 : -1;
        }

        @Override
        public int compare(Page lhs, Page rhs) {
            final int ret;
            // Null pages and null titles sort before non-null ones when ascending. Titles are
            // lowercased before comparing, so "apple" and "Apple" compare equal.
            if (lhs == rhs) ret = 0;
            else if (lhs == null) ret = -1;
            else if (rhs == null) ret = 1;
            else {
                String title1 = lhs.getTitle();
                String title2 = rhs.getTitle();
                if (title1 == title2) ret = 0;
                else if (title1 == null) ret = -1;
                else if (title2 == null) ret = 1;
                else {
                    ret = title1.toLowerCase().compareTo(title2.toLowerCase());
                }
            }
            return this.ascending * ret;
        }
    }

    public static class PageWeightComparator implements Comparator<Page> {

        private int ascending;

        public PageWeightComparator(boolean ascending) {
            this.ascending = ascending ? 1 : -1;
        }

        @Override
        public int compare(Page lhs, Page rhs) {
            final int ret;
            // The weight difference is the result. For example, weights 5 and 2 give 3, so the
            // heavier page sorts later when ascending.
            ret = lhs.getWeight() - rhs.getWeight();
            return this.ascending * ret;
        }
    }

    /**
     * Both constants are null, and as interface fields they are implicitly public, static and
     * final.
     */
    Criteria<Page> ALL = null;
    Comparator<Page> NULL_COMPARATOR = null;
}
