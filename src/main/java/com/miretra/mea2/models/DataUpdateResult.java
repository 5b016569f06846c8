/*
 * Wraps the outcome of a data refresh as an immutable value: the resulting AppData, the set of
 * changed collection names, and an authorization-failure flag. Each is...Changed method is a
 * membership test of one AppData collection name in that set.
 */
package com.miretra.mea2.models;

import java.util.Collections;
import java.util.Set;

/**
 * What a data refresh brought: the data after it, the collections it changed, and whether the
 * server refused the user's credentials.
 */
public class DataUpdateResult {

    private final AppData appData;
    private final Set<String> changedCollections;
    private final boolean httpAuthorizationFailed;

    public DataUpdateResult(AppData appData, Set<String> changedCollections, boolean httpAuthorizationFailed) {
        this.appData = appData;
        // A null set becomes an empty one, so every is...Changed check returns false instead of
        // throwing.
        this.changedCollections = changedCollections == null ? Collections.<String>emptySet() : changedCollections;
        this.httpAuthorizationFailed = httpAuthorizationFailed;
    }

    public AppData getAppData() {
        return appData;
    }

    public boolean isHttpAuthorizationFailed() {
        return httpAuthorizationFailed;
    }

    public boolean isFestivalChanged() {
        return changedCollections.contains(AppData.FESTIVAL);
    }

    public boolean isButtonsChanged() {
        return changedCollections.contains(AppData.BUTTONS);
    }

    public boolean isAlertsChanged() {
        // Alerts count as changed when either the alert list or the alert channel list changed.
        return changedCollections.contains(AppData.ALERTS) || changedCollections.contains(AppData.ALERT_CHANNELS);
    }

    public boolean isBannersChanged() {
        return changedCollections.contains(AppData.BANNERS);
    }

    public boolean isEventsChanged() {
        return changedCollections.contains(AppData.EVENTS);
    }

    public boolean isPagesChanged() {
        return changedCollections.contains(AppData.PAGES);
    }
}
