package com.miretra.mea2.adapters;

/**
 * Hands the featured-events adapter from the event list to the gallery dialog, which the fragment
 * manager builds without arguments.
 */
public class FeaturedEventsImageAdapterManager {
    private static final FeaturedEventsImageAdapterManager instance = new FeaturedEventsImageAdapterManager();

    private FeaturedEventsImageAdapter adapter;

    public static FeaturedEventsImageAdapterManager getInstance() {
        return instance;
    }

    public FeaturedEventsImageAdapter getAdapter() {
        return adapter;
    }

    /** A null adapter clears it. */
    public void setAdapter(FeaturedEventsImageAdapter adapter) {
        this.adapter = adapter;
    }
}
