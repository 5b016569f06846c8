package com.miretra.mea2.activities;

import android.content.Intent;
import android.os.Bundle;

/**
 * Shows the page a banner links to: the in-app browser, started with the banner's title and URL.
 */
public class BannerDetailsActivity extends WebBrowserActivity {
    private static final String TAG = BannerDetailsActivity.class.getCanonicalName();
    public static final String TITLE_KEY = TAG + ".title";
    public static final String URL_KEY = TAG + ".url";

    @Override
    public void onCreate(Bundle savedInstance) {
        Intent intent = getIntent();
        intent.putExtra("title", intent.getStringExtra(TITLE_KEY));
        intent.putExtra(WebBrowserActivity.URL_KEY, intent.getStringExtra(URL_KEY));
        super.onCreate(savedInstance);
    }
}
