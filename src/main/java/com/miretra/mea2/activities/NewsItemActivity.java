/*
 * Shows one news item, passed in as a parcelable extra, as HTML in a WebView once app data has
 * loaded. onCreate sets the layout and optional title and asks AppState to load data with this
 * activity as the listener; onAppDataLoad then fills the view. Between onStart and onStop the
 * activity is registered for data changes, which it ignores. Each start also launches the
 * DataSynchronizer service.
 */
package com.miretra.mea2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.models.AbstractJsonObject;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.DataUpdateResult;
import com.miretra.mea2.models.NewsItem;
import com.miretra.mea2.services.DataSynchronizer;

import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

public class NewsItemActivity extends ActionBarFragmentActivity implements AppData.AppDataListener,
		AppState.OnAppDataLoadedListener {
	public static final String EXTRA_NEWS_ITEM = "EXTRA_NEWS_ITEM";
	private AppState appState;
	private String title;
	private NewsItem newsItem;
	private WebView descriptionView = null;

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);

		appState = new AppState(this);

		setContentView(R.layout.activity_newsitem);
		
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

		// The extra is required: without any extras getExtras returns null and this line throws.
		// The item gets the loaded app data before its fields are read.
		newsItem = (NewsItem) getIntent().getExtras().getParcelable(EXTRA_NEWS_ITEM);
		if (newsItem instanceof AbstractJsonObject) {
			((AbstractJsonObject)newsItem).setAppData(appData);
		}
		descriptionView = (WebView) findViewById(R.id.newsitem_description);
		
		descriptionView.getSettings()
				.setDefaultTextEncodingName("utf-8");

		
		String content = newsItem.getDescription();
		// With a source URL, a read-more link is appended; for example, a description D and URL U
		// give D followed by a paragraph linking U with the localized read-more text.
		if (newsItem.getSourceUrl() != null) {
			content += "<p><a href=\"" + newsItem.getSourceUrl() + "\">" + getString(R.string.news_read_more) + "</a></p>";
		}
		descriptionView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
	}

}
