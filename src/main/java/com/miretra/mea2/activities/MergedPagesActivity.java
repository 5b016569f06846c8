/*
 * Lists the pages that carry a set of tags taken from the intent, sorted by page weight. onCreate
 * sets the layout and asks AppState to load data. onAppDataLoad then applies the optional title,
 * resolves the tag ids into page tags, filters the pages and hands them to MergedPagesListAdapter.
 */
package com.miretra.mea2.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.adapters.MergedPagesListAdapter;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Criteria;
import com.miretra.mea2.models.Page;
import com.miretra.mea2.models.tags.PageTag;

import java.util.Collections;
import java.util.List;

import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

public class MergedPagesActivity extends ActionBarFragmentActivity implements AppState.OnAppDataLoadedListener {
  /**
   * Extra key for a long[] of page tag ids, read back with getSerializable.
   */
  public static final String EXTRA_TAG_IDS = "tagIds";

  private AppState appState;

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_merged_pages);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    appState = new AppState(this);
    appState.loadData(this);
  }

  @Override
  public void onAppDataLoad(final AppData appData) {
    super.onAppDataLoad(appData);

    Bundle extras = getIntent().getExtras();

    // The title is set only when the extra is present; otherwise the activity keeps its default
    // title.
    if (extras.containsKey("title")) {
      setTitle(extras.getString("title"));
    }

    long[] ids = (long[]) extras.getSerializable(EXTRA_TAG_IDS);
    // The raw ids are resolved into tag objects before filtering.
    final List<PageTag> tags = appData.findPageTags(ids);

    Criteria<Page> criteria;

    // When no id resolves to a tag, every page is listed through Page.ALL rather than none.
    if (tags.size() > 0) {
      criteria = new Criteria<Page>() {
        @Override
        public boolean matches(final Page page) {
          return page.hasTags(tags);
        }
      };
    } else {
      criteria = Page.ALL;
    }

    final List<Page> pages = appData.findPages(criteria);
    // Sorts the list returned by findPages in place before the adapter receives it.
    Collections.sort(pages, new Page.PageWeightComparator(true));

    final MergedPagesListAdapter adapter = new MergedPagesListAdapter(this, pages);
    final ListView listView = (ListView) findViewById(R.id.activity_merged_pages_list_view);
    listView.setAdapter(adapter);
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean retValue = false;

    switch (item.getItemId()) {
      case android.R.id.home:
        // The up arrow closes this screen; any other item goes to the superclass.
        finish();
        retValue = true;
        break;

      default:
    }

    if (!retValue) {
      retValue = super.onOptionsItemSelected(item);
    }

    return retValue;
  }

}
