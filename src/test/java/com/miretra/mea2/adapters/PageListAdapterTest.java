/*
 * Builds PageListAdapter over pages read from the stub data file of app 1747 and reads its rows
 * through PageListActivityTest.rows. The same pages are shown grouped in ascending A-Z order, then
 * ungrouped in descending order. Ordering.ALPHABETICAL is a shared constant, so its direction is
 * set before each use and set back to ascending at the end.
 */
package com.miretra.mea2.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.miretra.mea2.activities.PageListActivityTest.rows;

import android.content.Context;
import android.view.LayoutInflater;

import com.miretra.mea2.AppState;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Criteria;
import com.miretra.mea2.models.Page;
import com.miretra.mea2.models.configurations.PageListButtonConfig.Ordering;

import java.io.File;
import java.io.FileReader;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A-Z grouping under disabled headers, and descending A-Z, of the page list. */
@RunWith(RobolectricTestRunner.class)
public class PageListAdapterTest {
	/**
	 * The artist and venue pages loaded before each test and given to every adapter.
	 */
	private List<Page> pages;
	private Context context;

	@Before
	public void loadPages() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// The data is merged from the stub JSON on disk. The file in the files directory is only
		// where this AppData would save.
		AppData appData = new AppData(1747, "en", new File(context.getFilesDir(), "pages.json"));
		try (FileReader in = new FileReader("stubs/server/data/1747/en.json")) {
			appData.merge(in);
		}
		// Artists (401) and venues (402): Alpha Band 3, Beta Trio 1, Main Stage 2, Side Stage 1.
		pages = appData.findPages(new Criteria<Page>() {
			@Override
			public boolean matches(Page page) {
				// Keeps the pages that hasTags accepts for tags 401 and 402.
				return page.hasTags(new long[] { 401, 402 });
			}
		});
	}

	private PageListAdapter adapter(Ordering ordering, boolean grouping) {
		// The item provider is built with the inflater and nulls or defaults for everything else.
		// Only the row titles are checked here.
		PageListItemProvider provider = new PageListItemProvider(context, LayoutInflater.from(context), null, null, null, true, null, null, 0, false);
		return new PageListAdapter(provider, pages, null, ordering, new AppState(context), null, grouping);
	}

	@Test
	public void alphabeticalGroupsUnderDisabledInitialHeaders() {
		PageListAdapter adapter = adapter(Ordering.ALPHABETICAL.setAscending(true), true);
		// Each initial gets a header row written as # plus the letter, placed before its pages.
		// Header row 0 is disabled, while the page row under it is enabled.
		assertEquals(Arrays.asList("#A", "Alpha Band", "#B", "Beta Trio", "#M", "Main Stage", "#S", "Side Stage"), rows(adapter));
		assertFalse(adapter.isEnabled(0));
		assertTrue(adapter.isEnabled(1));
		// Descending without grouping lists only the pages, from Side Stage back to Alpha Band,
		// with no headers.
		assertEquals(Arrays.asList("Side Stage", "Main Stage", "Beta Trio", "Alpha Band"), rows(adapter(Ordering.ALPHABETICAL.setAscending(false), false)));
		Ordering.ALPHABETICAL.setAscending(true);
	}
}
