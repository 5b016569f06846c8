/*
 * Holds one RSS item as mutable fields, each null until its setter runs; DownloadRssFeedTask.parse
 * fills them as it meets the item's child tags, and RssNewsItem copies them out.
 */
package com.miretra.mea2.rss;

import java.util.Date;

/**
 * One item of an RSS feed: its title, description, link and publication date.
 */
public class RssMessage {
    private String title;
    private String description;
    private String link;
    /**
     * Stays null when the feed has no pubDate or it could not be parsed.
     */
    private Date pubDate;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public Date getPubDate() {
        return pubDate;
    }

    public void setPubDate(Date pubDate) {
        this.pubDate = pubDate;
    }
}
