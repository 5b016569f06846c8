package com.miretra.mea2.adapters;

import com.miretra.mea2.models.Event;

/**
 * Header of the A-Z event list: events are grouped by the upper-cased first letter of their title.
 */
public class EventListTitleHeader extends HeaderData<Event> {
    private final String title;

    public EventListTitleHeader(Event event) {
        String eventTitle = event.getTitle();
        this.title = eventTitle == null || eventTitle.isEmpty() ? "" : eventTitle.substring(0, 1).toUpperCase();
    }

    public String getSortingValue() {
        return title;
    }

    public String getHeaderTitle() {
        return title;
    }

    @Override
    Object getGroupingKey() {
        return title;
    }
}
