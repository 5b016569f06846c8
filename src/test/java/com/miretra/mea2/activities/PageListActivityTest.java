/*
 * Robolectric tests of the page list and merged pages screens of app 1747, run against the server
 * the base class starts for each test. openList opens the list for a button and waits for its
 * adapter, and rows flattens any list adapter into strings so a whole screen compares with one
 * assertEquals. The first test's steps share one screen in a set order: tab choice, search, the
 * favourite toggle and the Favourites count each start from the state the step before left. Scan
 * results reach the list through onActivityResult and are settled before the rows are read.
 */
package com.miretra.mea2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.adapters.PageListTitleHeader;
import com.miretra.mea2.models.Page;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PageListActivityTest extends ServedScreens {

	/**
	 * The screen reads the button from the "buttonId" extra and its heading from "title". await
	 * gives up silently after twenty settles, so a list that never gets its adapter fails later,
	 * in rows, rather than here.
	 */
	static PageListActivity openList(long buttonId, String title) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PageListActivity.class);
		intent.putExtra("buttonId", buttonId);
		intent.putExtra("title", title);
		final PageListActivity list = open(PageListActivity.class, intent);
		await(() -> ((ListView) list.findViewById(R.id.page_list)).getAdapter() != null);
		return list;
	}

	/** The rows: "#X" for a header, else the page title. */
	static List<String> rows(Activity list, int listId) {
		return rows(((ListView) list.findViewById(listId)).getAdapter());
	}

	/**
	 * Each item is a PageListTitleHeader, written as "#" plus its title, or else is cast to Page;
	 * any other item type throws ClassCastException. A group A holding one page gives ["#A",
	 * "Alpha Band"].
	 */
	public static List<String> rows(ListAdapter adapter) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			rows.add(item instanceof PageListTitleHeader ? "#" + ((PageListTitleHeader) item).getHeaderTitle() : ((Page) item).getTitle());
		}
		return rows;
	}

	/** A page list button's pages under A-Z headers, filter tabs, search, star, details. */
	@Test
	public void pageListFiltersSearchesAndOpensDetails() throws Exception {
		PageListActivity list = openList(4, "Artists A-Z");
		View root = list.getWindow().getDecorView();
		// Tabs: Favourites, Rock, Jazz, By tag; the first after Favourites is chosen.
		assertEquals(listOf("#A", "Alpha Band"), rows(list, R.id.page_list));
		// Each tab click settles, so the rows read next already show that tab's pages.
		click(root, "Jazz");
		assertEquals(listOf("#B", "Beta Trio"), rows(list, R.id.page_list));
		// By tag shows every page under its letter header: two headers and two pages, the four
		// rows counted again after search closes.
		click(root, "By tag");
		assertEquals(listOf("#A", "Alpha Band", "#B", "Beta Trio"), rows(list, R.id.page_list));

		// The search bar is opened from the menu before its text is set; the typed text then
		// narrows the list to one header and its page.
		shadowOf(list).clickMenuItem(R.id.menu_search);
		((EditText) list.findViewById(R.id.search_bar)).setText("NORTH");
		assertEquals(listOf("#A", "Alpha Band"), rows(list, R.id.page_list));
		// Back closes the search and brings back the full By tag list rather than leaving the
		// screen.
		list.onBackPressed();
		assertEquals(4, rows(list, R.id.page_list).size());

		ListView listView = (ListView) list.findViewById(R.id.page_list);
		// Position 3 of "#A", "Alpha Band", "#B", "Beta Trio" is the Beta Trio page, so the cast
		// to Page holds.
		Page beta = (Page) listView.getAdapter().getItem(3);
		// The state before the click is read first, so the test passes whether the page starts as
		// a favourite or not.
		boolean wasFavourite = new AppState(list).getUser().isFavouritePage(beta);
		// getView builds a fresh row for position 3, and its star is clicked; a new AppState is
		// read afterwards, so the change must be stored, not only shown.
		listView.getAdapter().getView(3, null, listView).findViewById(R.id.pagelist_favourite_star).performClick();
		assertEquals(!wasFavourite, new AppState(list).getUser().isFavouritePage(beta));
		click(root, "Favourites");
		// Two rows are a header plus Beta Trio; zero means the click removed the only favourite.
		assertEquals(wasFavourite ? 0 : 2, rows(list, R.id.page_list).size());

		click(root, "By tag");
		// Position 1 under By tag is the first page below the "#A" header; the click needs no row
		// view.
		listView.performItemClick(null, 1, 0);
		Intent details = started();
		assertEquals(PageDetailsActivity.class.getName(), details.getComponent().getClassName());
		// The details screen gets the page through the "pageId" extra.
		assertEquals(203, details.getLongExtra("pageId", 0));
	}

	@Test
	public void withoutItsButtonSearchOpensNothing() throws Exception {
		// Button 99 is opened with no title and no wait for an adapter.
		PageListActivity list = open(PageListActivity.class, intent(PageListActivity.class).putExtra("buttonId", 99L));
		shadowOf(list).clickMenuItem(R.id.menu_search);
		// A second click on search after the first must still leave the bar GONE.
		shadowOf(list).clickMenuItem(R.id.menu_search);
		assertEquals(View.GONE, list.findViewById(R.id.search_bar).getVisibility());
	}

	/** A merged button's pages of its tags in one list, by weight. */
	@Test
	public void mergedPagesListsPagesOfTheTagsByWeight() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MergedPagesActivity.class);
		intent.putExtra("tagIds", new long[] { 401, 402 });
		intent.putExtra("title", "Everything");
		MergedPagesActivity merged = open(MergedPagesActivity.class, intent);
		// A merged list has no header rows, so rows holds only titles, in weight order across both
		// tags.
		assertEquals(listOf("Beta Trio", "Side Stage", "Main Stage", "Alpha Band"), rows(merged, R.id.activity_merged_pages_list_view));
	}

	/** A scanned badge finds its page, which joins the connections and opens. */
	@Test
	public void scannedBadgeAddsConnection() throws Exception {
		PageListActivity list = openList(9, "My connections");
		Menu menu = new RoboMenu(list);
		// A RoboMenu is filled by the screen's own menu code to check that the scan item shows for
		// button 9.
		list.onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.menu_scan).isVisible());
		shadowOf(list).clickMenuItem(R.id.menu_scan);
		// The scan intent is taken from the started-for-result queue, and the reply is sent back
		// to that same intent.
		Intent scan = shadowOf(list).getNextStartedActivityForResult().intent;
		assertNotNull(scan.getComponent());

		shadowOf(list).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "PAGE-210"));
		settle();
		assertTrue(rows(list, R.id.page_list).contains("Bob Delegate"));
		// The scanned page id is kept per app, here app 1747, so that list holds 210 after the
		// scan.
		assertTrue(new AppState(list).getScannedPageIds(1747L).contains(210L));
		// After adding the connection the screen opens that page's details.
		assertEquals(210, started().getLongExtra("pageId", 0));

		// A vCard matches the page whose QR value it holds.
		scanned(list, "BEGIN:VCARD\nFN:Ann Delegate\nEND:VCARD");
		assertTrue(rows(list, R.id.page_list).contains("Ann Delegate"));
		scanned(list, "NO-SUCH-BADGE");
		// An unmatched scan value shows an alert whose title is the not-found string.
		assertEquals(list.getString(R.string.scanned_value_not_found), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	private static void scanned(PageListActivity list, String contents) throws Exception {
		// The result goes straight to onActivityResult with this request code, and settle lets the
		// lookup finish before the caller reads rows.
		list.onActivityResult(0x0000c0de, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", contents));
		settle();
	}

	static List<String> listOf(String... values) {
		// Arrays.asList gives a fixed-size list, and List.equals compares it with the ArrayList
		// from rows element by element, in order.
		return java.util.Arrays.asList(values);
	}
}
