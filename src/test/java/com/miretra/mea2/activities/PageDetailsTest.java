/*
 * Robolectric tests for the page details screen that a landing button's page list opens. They
 * cover its title, tabs, HTML body and JavaScript bridge, its corner buttons, paging through a
 * sequence, notes, photos and videos, an inline link, and an unknown page. Before each test the
 * data is refreshed and the telephony feature is switched off. The phone button then shows the
 * number in a dialog rather than starting a call, until one test switches the feature back on.
 * details opens a page the way a page list does, after setting the static last button id that
 * decides which buttons appear. tabs, buttons, tap and fragmentView read the pager titles, the
 * button icons, the intent a button starts, and the view of a chosen tab.
 */
package com.miretra.mea2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.activities.fragments.TabContentFragmentAdapter;
import com.miretra.mea2.views.ZoomableImageView;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Page details, notes and photos and videos in pages on the stand-in data. */
@RunWith(RobolectricTestRunner.class)
public class PageDetailsTest extends ServedScreens {

    @Before
    public void loadData() throws Exception {
        new AppState(RuntimeEnvironment.getApplication()).refresh(true);
        // Without telephony, the phone button opens a dialog instead of starting an intent, as the
        // test at the bottom-left container expects.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
    }

    /** Opens a page as the page list of the given landing button does. */
    static PageDetailsActivity details(long buttonId, long pageId, Integer backColor) throws Exception {
        // The static last button id must be set before the screen opens. Button 6 moves the link
        // into the body, while button 4 keeps it in a corner.
        AppState.setLastButtonId(buttonId);
        // The text color extra is an explicit null Integer, and backColor may be null too.
        Intent intent = intent(PageDetailsActivity.class).putExtra("title", "Artists").putExtra("pageId", pageId)
                .putExtra("backColor", backColor).putExtra("textColor", (Integer) null);
        return open(PageDetailsActivity.class, intent);
    }

    static List<String> tabs(PageDetailsActivity screen) {
        ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            titles.add(pager.getAdapter().getPageTitle(i).toString());
        }
        return titles;
    }

    /** The icons of a button container, in their order on screen. */
    static List<Integer> buttons(PageDetailsActivity screen, int containerId) {
        ViewGroup container = (ViewGroup) screen.findViewById(containerId);
        List<Integer> icons = new ArrayList<Integer>();
        for (int i = 0; i < container.getChildCount(); i++) {
            // getCreatedFromResId gives the drawable resource each icon was loaded from. Every
            // child of the container is cast to ImageView.
            icons.add(shadowOf(((ImageView) container.getChildAt(i)).getDrawable()).getCreatedFromResId());
        }
        return icons;
    }

    static Intent tap(PageDetailsActivity screen, int containerId, int index) throws Exception {
        ((ViewGroup) screen.findViewById(containerId)).getChildAt(index).performClick();
        // Settles after the click, then returns the next started intent, or null when the button
        // only opened a dialog.
        settle();
        return started();
    }

    static Object fragmentView(PageDetailsActivity screen, int tab) throws Exception {
        ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
        // Selecting the pager item and settling lets the fragment for that tab create its view. It
        // is returned as Object, so callers cast it to WebView, GridView or View.
        pager.setCurrentItem(tab);
        settle();
        return ((TabContentFragmentAdapter) pager.getAdapter()).getItem(tab).getView();
    }

    /** A list row opens the page with its body and header image, tabs and detail buttons. */
    @Test
    public void pageDetailsShowTabsAndDoEachButton() throws Exception {
        AppState.setLastButtonId(4);
        PageListActivity list = open(PageListActivity.class,
                intent(PageListActivity.class).putExtra("buttonId", 4L).putExtra("title", "Artists A-Z"));
        ((ListView) list.findViewById(R.id.page_list)).performItemClick(null, 1, 0);
        PageDetailsActivity screen = open(PageDetailsActivity.class, started());

        assertEquals("Alpha Band", ((TextView) screen.findViewById(R.id.page_title_text)).getText().toString());
        assertEquals(Arrays.asList("Details", "Events", "Videos", "Photos"), tabs(screen));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.titles).getVisibility());
        WebView webView = (WebView) fragmentView(screen, 0);
        String body = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(body.contains("<p>Alpha Band</p>"));
        // The header image is linked in the body with an "image:" prefix, and clicking such a link
        // opens the image screen.
        assertTrue(body.contains("image:" + base() + "/images/photo1.png"));
        assertTrue(body.contains("MEA.init({\"platform\":\"android\""));
        // The bridge registered as "MEA" must mark synchronize and reset with
        // @JavascriptInterface, or the page's script cannot call them.
        Object bridge = shadowOf(webView).getJavascriptInterface("MEA");
        assertNotNull(bridge.getClass().getMethod("synchronize").getAnnotation(JavascriptInterface.class));
        assertNotNull(bridge.getClass().getMethod("reset").getAnnotation(JavascriptInterface.class));
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "image:" + base() + "/images/photo1.png");
        assertEquals(ImageDetailsActivity.class.getName(), started().getComponent().getClassName());
        ListView events = (ListView) ((View) fragmentView(screen, 1)).findViewById(android.R.id.list);
        // Event row 1 opens the calendar details screen, with the tab's title passed as
        // screenTitle.
        events.performItemClick(null, 1, 0);
        Intent event = started();
        assertEquals(CalendarDetailsActivity.class.getName(), event.getComponent().getClassName());
        assertEquals("Events", event.getStringExtra("screenTitle"));

        // In the top-left corner, button 0 opens the map and button 1 opens notes. Top-right
        // button 2 opens the in-app browser with the page's URL.
        assertEquals(MapDisplayActivity.class.getName(), tap(screen, R.id.top_left_button_container, 0).getComponent().getClassName());
        assertEquals(NotesActivity.class.getName(), tap(screen, R.id.top_left_button_container, 1).getComponent().getClassName());
        assertEquals("https://alpha.example.org/", tap(screen, R.id.top_right_button_container, 2)
                .getStringExtra("com.miretra.mea2.activities.WebBrowserActivity.url"));
        // Bottom-right button 0 starts an intent whose data is the ticket URL, and button 1 starts
        // an e-mail to the page's address.
        assertEquals("https://tickets.example.org/alpha", tap(screen, R.id.bottom_right_button_container, 0).getDataString());
        Intent mail = tap(screen, R.id.bottom_right_button_container, 1);
        assertEquals("alpha@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // Bottom-left button 1 shares through a chooser that wraps the share intent in
        // EXTRA_INTENT.
        Intent share = tap(screen, R.id.bottom_left_button_container, 1);
        assertEquals("Alpha Band live!", ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        // Without telephony, bottom-left button 0 starts nothing and shows the number in a dialog
        // instead.
        assertEquals(null, tap(screen, R.id.bottom_left_button_container, 0));
        assertEquals("+15550101", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The star at top-right index 1 flips page 203's favourite state, showing the yellow icon
        // when the page becomes a favourite and the white one when it stops being one.
        ImageView star = (ImageView) ((ViewGroup) screen.findViewById(R.id.top_right_button_container)).getChildAt(1);
        boolean favourite = new AppState(screen).getUser().isFavouritePage(203);
        star.performClick();
        assertEquals(!favourite, new AppState(screen).getUser().isFavouritePage(203));
        assertEquals(favourite ? R.drawable.button_star_white : R.drawable.button_star_yellow,
                shadowOf(star.getDrawable()).getCreatedFromResId());
    }

    /** A sequence pages with previous and next, in the bar where the landing button puts it. */
    @Test
    public void sequencePagesWithPreviousAndNext() throws Exception {
        AppState.setLastButtonId(7);
        // The sequence holds pages 207 and 208, with navigation in the bottom bar and a green
        // title background.
        Intent intent = intent(PageDetailsActivity.class).putExtra("title", "Guide").putExtra("pageId", 207L)
                .putExtra("pageIds", new long[] {207, 208}).putExtra("backColor", 0xFF336633)
                .putExtra("nbgLocation", PageDetailsActivity.NavigationButtonGroupLocation.Bottom);
        PageDetailsActivity first = open(PageDetailsActivity.class, intent);
        View bar = first.findViewById(R.id.page_buttons_bottom);
        assertEquals(View.GONE, first.findViewById(R.id.page_buttons_top).getVisibility());
        // The first page of the sequence hides its previous button.
        assertEquals(View.GONE, bar.findViewById(R.id.previous_page_button).getVisibility());
        bar.findViewById(R.id.next_page_button).performClick();
        // Next finishes the current screen and starts the next page in its place.
        assertTrue(first.isFinishing());

        PageDetailsActivity second = open(PageDetailsActivity.class, started());
        View secondBar = second.findViewById(R.id.page_buttons_bottom);
        // The sequence title in the bar reads "Guide: leaving" on the second page.
        assertEquals("Guide: leaving", ((TextView) secondBar.findViewById(R.id.sequence_page_title)).getText().toString());
        // The backColor extra is carried on to the next page's title background.
        assertEquals(0xFF336633, ((ColorDrawable) second.findViewById(R.id.page_title_text).getBackground()).getColor());
        assertEquals(View.GONE, secondBar.findViewById(R.id.next_page_button).getVisibility());
        secondBar.findViewById(R.id.previous_page_button).performClick();
        // Previous on the last page opens page 207.
        assertEquals(207, started().getLongExtra("pageId", 0));
    }

    /** Notes are written, kept when the screen comes back, and e-mailed with the page. */
    @Test
    public void notesAreKeptAndEmailed() throws Exception {
        PageDetailsActivity page = details(4, 203, null);
        Intent notesIntent = tap(page, R.id.top_left_button_container, 1);
        // Opening notes also marks page 203 as a favourite.
        assertTrue(new AppState(page).getUser().isFavouritePage(203));

        ActivityController<NotesActivity> first = Robolectric.buildActivity(NotesActivity.class, notesIntent).setup();
        ((EditText) first.get().findViewById(R.id.notes_text)).setText("Bring earplugs");
        // Writes the typed note and fully destroys the notes screen. A new screen opened from the
        // same intent must show the note again.
        first.pause().stop().destroy();
        NotesActivity notes = open(NotesActivity.class, notesIntent);
        assertEquals("Bring earplugs", ((EditText) notes.findViewById(R.id.notes_text)).getText().toString());
        assertEquals(View.VISIBLE, notes.findViewById(R.id.fragment_container).getVisibility());

        shadowOf(notes).clickMenuItem(R.id.menu_email);
        Intent mail = started();
        assertEquals("Alpha Band - Notes", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The mail text is the note, then the page title twice, separated by any whitespace.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).matches("(?s)Bring earplugs\\s+Alpha Band\\s+Alpha Band\\s*"));
    }

    /** Notes over several lines and with angle brackets are e-mailed as they were typed. */
    @Test
    public void notesAreEmailedAsTyped() throws Exception {
        NotesActivity notes = open(NotesActivity.class, tap(details(4, 203, null), R.id.top_left_button_container, 1));
        ((EditText) notes.findViewById(R.id.notes_text)).setText("Bring earplugs\n<2 pairs>");
        shadowOf(notes).clickMenuItem(R.id.menu_email);
        // Line breaks and angle brackets are kept unescaped in the mail text.
        assertTrue(started().getStringExtra(Intent.EXTRA_TEXT).startsWith("Bring earplugs\n<2 pairs>\n"));
    }

    /** The photos tab lists the page's photos, a tap opens one that zooms; videos by weight. */
    @Test
    public void photoOpensZoomable() throws Exception {
        PageDetailsActivity page = details(4, 203, null);
        // Tab 3 is the photos grid, which holds the page's two photos.
        GridView grid = (GridView) fragmentView(page, 3);
        assertEquals(2, grid.getAdapter().getCount());
        grid.performItemClick(null, 1, 1);
        Intent intent = started();
        // Item 1 passes the second photo's URL as a serializable URL extra.
        assertEquals(new URL(base() + "/images/photo2.png"), intent.getSerializableExtra(ImageDetailsActivity.URL_KEY));

        ImageDetailsActivity image = open(ImageDetailsActivity.class, intent);
        ZoomableImageView view = (ZoomableImageView) image.findViewById(R.id.image_view);
        assertNotNull(view.getDrawable());
        assertEquals(1f, view.getZoom(), 0.01f);
        // The zoom starts at 1. A factor of 2 gives 2, and a further factor of 10 would give 20
        // but stops at 4.
        view.zoomBy(2f, 10, 10);
        assertEquals(2f, view.getZoom(), 0.01f);
        view.zoomBy(10f, 10, 10);
        assertEquals(4f, view.getZoom(), 0.01f);

        View videos = (View) fragmentView(page, 2);
        String html = shadowOf((WebView) videos.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data;
        // In the videos tab, the first video's embed URL comes before the second's in the HTML.
        assertTrue(html.indexOf("youtube.com/embed/aaaaaaaaaaa") < html.indexOf("player.vimeo.com/video/1000001"));
    }

    /** Buttons show only for data the page has, in corner order; tabs only for what there is. */
    @Test
    public void buttonsAndTabsFollowThePageData() throws Exception {
        PageDetailsActivity alpha = details(4, 203, null);
        assertEquals(Arrays.asList(R.drawable.detail_map, R.drawable.detail_notes), buttons(alpha, R.id.top_left_button_container));
        List<Integer> topRight = buttons(alpha, R.id.top_right_button_container);
        // Top-right index 1 holds the star, so only indices 0 and 2 are compared, as the free and
        // link icons.
        assertEquals(Arrays.asList(R.drawable.detail_free, R.drawable.detail_link), Arrays.asList(topRight.get(0), topRight.get(2)));
        // The unsigned shift takes the alpha byte, which must not be zero, so the title text is
        // never drawn fully transparent.
        assertTrue(((TextView) alpha.findViewById(R.id.page_title_text)).getCurrentTextColor() >>> 24 != 0);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // With telephony switched on, the same phone button starts a "tel:" intent instead.
        assertEquals("tel:+15550101", tap(alpha, R.id.bottom_left_button_container, 0).getDataString());

        PageDetailsActivity stage = details(4, 205, null);
        assertEquals(Arrays.asList(R.drawable.detail_map, R.drawable.detail_notes), buttons(stage, R.id.top_left_button_container));
        // Page 205 has a single top-right button and no bottom buttons, and only the Details and
        // Events tabs.
        assertEquals(1, buttons(stage, R.id.top_right_button_container).size());
        assertEquals(View.GONE, stage.findViewById(R.id.bottom_button_container).getVisibility());
        assertEquals(Arrays.asList("Details", "Events"), tabs(stage));

        assertEquals(Arrays.asList("Details", "Events", "Photos"), tabs(details(4, 204, null)));
        PageDetailsActivity welcome = details(4, 201, null);
        assertEquals(Arrays.asList("Details"), tabs(welcome));
        // Page 201 has only the Details tab, so the tab titles strip is GONE.
        assertEquals(View.GONE, welcome.findViewById(R.id.titles).getVisibility());
    }

    /** A bottom-inline link becomes a button in the body, not a corner button. */
    @Test
    public void inlineLinkGoesIntoTheBody() throws Exception {
        // Button 6 puts the link into the body, so the top-right container is GONE.
        PageDetailsActivity screen = details(6, 203, 0xFF993366);
        assertEquals(View.GONE, screen.findViewById(R.id.top_right_button_container).getVisibility());
        String body = shadowOf((WebView) fragmentView(screen, 0)).getLastLoadDataWithBaseURL().data;
        assertTrue(body.contains("<a href=\"https://alpha.example.org/\""));
        // The back color passed in as 0xFF993366 appears in the body CSS as #993366, without its
        // alpha byte.
        assertTrue(body.contains("background-color: #993366"));
    }

    @Test
    public void unknownPageCloses() throws Exception {
        PageDetailsActivity screen = details(4, 999, null);
        // An unknown page id makes the screen finish and show the page-not-found toast.
        assertTrue(screen.isFinishing());
        assertEquals(screen.getString(R.string.PageDetailsPageNotFound), ShadowToast.getTextOfLatestToast());
    }
}
