/*
 * Once the data loads, sets the title from the festival's self-choice message, falling back to a
 * built-in text. It then lists, alphabetically through PageListAdapter, the pages that carry the
 * festival's auth tag. Tapping a page returns RESULT_OK with its id. Up just finishes, so the
 * caller gets RESULT_CANCELED, the default when no result is set.
 */
package com.miretra.mea2.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.adapters.PageListAdapter;
import com.miretra.mea2.adapters.PageListItemProvider;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Criteria;
import com.miretra.mea2.models.Page;
import com.miretra.mea2.models.configurations.PageListButtonConfig;

import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

/**
 * Lets the user pick their own delegate page, among the delegate pages that have an e-mail, and
 * returns its id as the long extra "page_id".
 */
public class DelegateSelectionActivity extends ActionBarFragmentActivity implements AppState.OnAppDataLoadedListener {
	private AppState appState;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_delegate_selection);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		appState = new AppState(this);
		appState.loadData(this);
	}

	@Override
	public void onAppDataLoad(AppData appData) {
		super.onAppDataLoad(appData);
		String message = appData.getFestival().getAuthSelfChoiceMessage();
		setTitle(message == null || message.isEmpty() ? getString(R.string.delegate_default_select_yourname_message) : message);

		// With a tag id of 0 the criteria below match nothing, so the list stays empty. This
		// differs from the internal login search, where 0 turns the tag filter off.
		final long delegateTag = appData.getFestival().getAuthPageTagId();
		PageListItemProvider itemProvider = new PageListItemProvider(this, getLayoutInflater(), -1, Color.DKGRAY, null, false, null, null, 0, false);
		final PageListAdapter adapter = new PageListAdapter(itemProvider, appData.findPages(new Criteria<Page>() {
			@Override
			public boolean matches(Page page) {
				String email = page.getEmailRecipient();
				return delegateTag != 0 && page.hasTag(delegateTag) && email != null && !email.isEmpty();
			}
		}), null, PageListButtonConfig.Ordering.ALPHABETICAL, appState, null, true);

		ListView listView = (ListView) findViewById(R.id.delegate_list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows that are not Page objects are ignored; only a tap on a page ends the
				// selection.
				Object item = adapter.getItem(position);
				if (item instanceof Page) {
					Intent result = new Intent();
					result.putExtra("page_id", ((Page) item).getId());
					setResult(RESULT_OK, result);
					finish();
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
