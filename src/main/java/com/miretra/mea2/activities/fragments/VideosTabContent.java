/*
 * Holds either a page or an event for a titled tab and, when asked for its content, creates a
 * videos fragment keyed by that object's id. The page is preferred when it is set.
 */
package com.miretra.mea2.activities.fragments;

import android.support.v4.app.Fragment;

import com.miretra.mea2.models.Event;
import com.miretra.mea2.models.Page;

/**
 * TabContent derivative capable of displaying videos according to provided page or event
 */
public class VideosTabContent extends TabContent {
    private final Page page;
    private final Event event;

    public VideosTabContent(CharSequence title, Page page) {
        super(title);
        this.event = null;
        this.page = page;
    }

    public VideosTabContent() {
        super(null);
        this.event = null;
        this.page = null;
    }

    public VideosTabContent(CharSequence title, Event event) {
        super(title);
        this.page = null;
        this.event = event;
    }

    @Override
    public Fragment buildContent() {
        // The page id is used whenever a page was given; otherwise the event id is read, so one of
        // the two must have been supplied.
        return (page != null) ? VideosFragment.newFragmentInstanceForPage(page.getId()) : VideosFragment.newFragmentInstanceForEvent(event.getId());
    }
}
