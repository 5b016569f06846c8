/*
 * Lists news items, sorted by publish date, in a ListView. The list comes from the NEWS_ITEM_LIST
 * extra when present, or else from all news in the loaded app data. It is handed to
 * NewsItemListAdapter together with the optional title extra. Data loading, the language refresh,
 * listener registration and the sync service start follow the same onCreate, onStart and onStop
 * steps as the single news item screen.
 */
package com.miretra.mea2.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.adapters.NewsItemListAdapter;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.DataUpdateResult;
import com.miretra.mea2.models.NewsItem;
import com.miretra.mea2.services.DataSynchronizer;
import com.miretra.mea2.views.SlideshowLayout;

import java.util.Collections;
import java.util.List;

import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

public class NewsItemListActivity extends ActionBarFragmentActivity implements AppData.AppDataListener,
		AppState.OnAppDataLoadedListener {

	public static final String NEWS_ITEM_LIST = "NEWS_ITEM_LIST";

	private static final String TAG = NewsItemListActivity.class.getCanonicalName();

	private AppState appState;
	private String title;

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);

		appState = new AppState(this);

		boolean hasSlideshow = getIntent().getBooleanExtra(SlideshowLayout.BUNDLE_KEY_HAS_SLIDESHOW, false);

		// Screens with a slideshow may rotate; all others are locked to portrait.
		if (hasSlideshow) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(R.layout.activity_newsitems);

		getSupportActionBar()
				.setDisplayHomeAsUpEnabled(true);

		if (getIntent().hasExtra("title")) {
			title = getIntent().getStringExtra("title");
			setTitle(title);
		}

		appState.loadData(this);
	}

	@Override
	public void onStart() {
		super.onStart();

		// pick up possible language change
		appState.initLanguage();

		// Registered here and removed in onStop, so change callbacks only arrive while the
		// activity is started; onAppDataChanged does nothing with them.
		appState.addListener(this);

		Intent intent = new Intent(getApplicationContext(), DataSynchronizer.class);
		startService(intent);

	}

	@Override
	public void onStop() {
		super.onStop();
		appState.removeListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onAppDataChanged(DataUpdateResult result) {

	}

	@Override
	public void onAppDataLoad(AppData appData) {
		super.onAppDataLoad(appData);

		List<NewsItem> newsItems;

		if (getIntent().hasExtra(NEWS_ITEM_LIST)) {
			newsItems = getIntent().getParcelableArrayListExtra(NEWS_ITEM_LIST);
		} else {
			newsItems = appData.getNewsItems();
		}

		// Sorts whichever list was chosen in place, so when getNewsItems returns the app data's
		// own list, that list's order changes too.
		Collections.sort(newsItems, NewsItem.SORT_PUBLISH_DATE);

		// title stays null when no title extra was given.
		NewsItemListAdapter adapter = new NewsItemListAdapter(this, newsItems, title);

		ListView newsItemList = (ListView) findViewById(R.id.newsitems_List);
		newsItemList.setAdapter(adapter);
	}

}
