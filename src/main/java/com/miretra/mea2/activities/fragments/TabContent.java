/*
 * Holds a tab's title, its icon resource and its fragment, which is built lazily. getContent calls
 * buildContent once and caches the result, and hasContent reports whether that has happened yet.
 */
package com.miretra.mea2.activities.fragments;

import android.support.v4.app.Fragment;

public class TabContent {
    protected CharSequence title;
    protected int iconResId;
    protected Fragment fragment;

    public TabContent(CharSequence title) {
        this.title = title;
    }

    public TabContent(CharSequence title, int iconResId) {
        this(title);
        this.iconResId = iconResId;
    }

    public TabContent(CharSequence title, int iconResId, Fragment fragment) {
        this(title, iconResId);
        this.fragment = fragment;
    }

    /**
     * Builds the fragment on the first call and returns the cached fragment after that. The build
     * is retried on later calls if it returned null.
     */
    public Fragment getContent() {
        if (fragment == null) {
            fragment = buildContent();
        }
        return fragment;
    }

    public void setTitle(CharSequence title) {
        this.title = title;
    }

    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }

    public int getIconResId() {
        return iconResId;
    }

    public CharSequence getTitle() {
        return title;
    }

    /**
     * The default does nothing. Subclasses override it to rebind content that has already been
     * built.
     */
    public void refreshContent() {
    }

    public boolean hasContent() {
        return fragment != null;
    }

    /**
     * The default returns the fragment passed to the constructor, so a base TabContent without one
     * has no content.
     */
    public Fragment buildContent() {
        return fragment;
    }
}
