/*
 * Opens the sponsor screens straight from intents for app 1747, with no home screen. The list test
 * reaches the first pager page's ListView through the fragment adapter, checks the order, taps the
 * second row, and opens the screen that tap started. The second test opens a sponsor screen for an
 * id the data lacks.
 */
package com.miretra.mea2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.miretra.mea.app.R;
import com.miretra.mea2.activities.fragments.SponsorsFragment;
import com.miretra.mea2.models.Sponsor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sponsor list by weight, and a tapped sponsor's screen. */
@RunWith(RobolectricTestRunner.class)
public class SponsorsTest extends HomeFixture {

    @Test
    public void listsSponsorsByWeightAndOpensOne() throws Exception {
        appState.setAppId(1747);
        SponsorListActivity list = open(SponsorListActivity.class, new Intent(app, SponsorListActivity.class).putExtra("title", "Sponsors"));
        assertEquals("Sponsors", list.getTitle());
        ViewPager pager = (ViewPager) list.findViewById(R.id.pager);
        assertEquals("All", pager.getAdapter().getPageTitle(0));
        // The pager's adapter is a FragmentPagerAdapter. Its first item is the SponsorsFragment
        // that holds the list.
        ListView rows = ((SponsorsFragment) ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(0)).getListView();
        ListAdapter adapter = rows.getAdapter();
        assertEquals(2, adapter.getCount());
        // Big Bank comes before Coffee Co in the list.
        assertEquals("Big Bank", ((Sponsor) adapter.getItem(0)).getTitle());
        assertEquals("Coffee Co", ((Sponsor) adapter.getItem(1)).getTitle());

        // Clicks row 1 with its own view and item id, which is how the list passes a tap to its
        // listener.
        rows.performItemClick(adapter.getView(1, null, rows), 1, adapter.getItemId(1));
        Intent opened = started();
        assertEquals(SponsorActivity.class.getName(), opened.getComponent().getClassName());
        // The started intent carries the sponsor's id as a long extra, 702 for Coffee Co. The
        // default -1 makes a missing extra fail.
        assertEquals(702L, opened.getLongExtra("sponsorId", -1));

        SponsorActivity sponsor = open(SponsorActivity.class, opened);
        assertEquals("Coffee Co", sponsor.getTitle());
        assertEquals(View.VISIBLE, sponsor.findViewById(R.id.image_header).getVisibility());
        assertTrue(((ViewPager) sponsor.findViewById(R.id.pager)).getAdapter().getCount() > 0);
    }

    @Test
    public void aSponsorMissingFromTheDataClosesItsScreen() throws Exception {
        appState.setAppId(1747);
        // No sponsor has id 799 in the data, so the screen finishes as soon as it is created.
        SponsorActivity sponsor = open(SponsorActivity.class, new Intent(app, SponsorActivity.class).putExtra("sponsorId", 799L));
        assertTrue(sponsor.isFinishing());
    }
}
