/*
 * Provides a tab whose content is an image fragment for either a page or an event.
 */
package com.miretra.mea2.activities.fragments;

import android.support.v4.app.Fragment;

import com.miretra.mea2.models.Event;
import com.miretra.mea2.models.Page;

public class PhotosTabContent extends TabContent {
    private final Event event;
    private final Page page;


    public PhotosTabContent() {
        super(null);
        this.event = null;
        this.page = null;
    }

    public PhotosTabContent(CharSequence title, Page page) {
        super(title);
        this.event = null;
        this.page = page;
    }

    public PhotosTabContent(CharSequence title, Event event) {
        super(title);
        this.page = null;
        this.event = event;
    }

    @Override
    public Fragment buildContent() {
        // A page takes priority. The event is used only when no page was given.
        return page != null ? ImagesFragment.newFragmentInstanceForPage(page.getId())
                : ImagesFragment.newFragmentInstanceForEvent(event.getId());
    }
}
