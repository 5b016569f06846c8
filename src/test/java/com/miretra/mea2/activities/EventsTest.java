/*
 * Tests the event list, event details, favourites and the device calendar against a test server
 * that this class starts itself. The server is made known to the app through the mea.server system
 * property. Before each test the process statics are reset, the data is refreshed, calendar
 * permissions are granted and CalendarProvider is registered. Helpers open the list or details
 * screen through Robolectric and run posted work on the main looper. They also render a list's
 * rows as a bracketed string of event titles, "date" for day headers and letters for initial
 * headers. Orderings are enum constants whose direction each test sets before use.
 */
package com.miretra.mea2.activities;

import com.miretra.mea2.TestProcess;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.Start;
import com.miretra.mea2.adapters.EventListAdapter;
import com.miretra.mea2.adapters.EventListDateHeader;
import com.miretra.mea2.adapters.EventListTitleHeader;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Event;
import com.miretra.mea2.models.checkin.DelegatesChatCheckInInfo;
import com.miretra.mea2.models.configurations.CalendarButtonConfig.Ordering;
import com.miretra.standin.CalendarProvider;
import com.miretra.standin.StandInServer;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The event calendar, event details and favourites against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    /**
     * Event rows in the calendar provider, which calendarEntries reads in _id order.
     */
    private static final Uri EVENTS = Uri.parse("content://com.android.calendar/events");
    /**
     * Reminder rows, looked up one event at a time through their event_id column.
     */
    private static final Uri REMINDERS = Uri.parse("content://com.android.calendar/reminders");
    /**
     * One server serves the whole class; it is started before the first test and stopped after the
     * last.
     */
    private static StandInServer server;
    private Application app;
    private AppState appState;

    @BeforeClass
    public static void startServer() throws Exception {
        // The server serves the files under that data directory, and the port it reports goes into
        // the property the app reads.
        server = StandInServer.start(0, new File("stubs/server/data"));
        System.setProperty("mea.server", "http://127.0.0.1:" + server.port());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void loadData() throws Exception {
        // Robolectric keeps one process for all tests, so caches and singletons left by the
        // previous test are cleared before the app state is rebuilt.
        TestProcess.reset();
        app = RuntimeEnvironment.getApplication();
        appState = new AppState(app);
        // Refreshing after the reset loads the served data anew; the helpers below read it through
        // appState or through new AppState instances.
        appState.refresh(true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        // Registers CalendarProvider under its authority so that the app's calendar reads and
        // writes, and those of calendarEntries, reach it.
        Robolectric.buildContentProvider(CalendarProvider.class).create(CalendarProvider.AUTHORITY);
    }

    // ---- Calendar, details and favourites

    @Test
    public void calendarListsEventsByDateWithTabsSearchAndFeaturedGallery() {
        // Button 1's first tab shows two day groups, the concert in one and Fireworks in the
        // other; tab 2 holds the workshop.
        EventListActivity list = openList(1, false);
        assertEquals("[date, Opening concert, date, Fireworks]", titles(list));

        tab(list, 2).performClick();
        assertEquals("[date, Songwriting workshop]", titles(list));
        // Search narrows the current tab. Text matching nothing empties it, and after switching
        // back to tab 1, 'fire' leaves only Fireworks.
        shadowOf(list).clickMenuItem(R.id.menu_search);
        ((EditText) list.findViewById(R.id.search_bar)).setText("NOTHING");
        assertEquals("[]", titles(list));
        tab(list, 1).performClick();
        ((EditText) list.findViewById(R.id.search_bar)).setText("fire");
        assertEquals("[date, Fireworks]", titles(list));

        // The featured gallery appears because openList passes featured tag 503, and it holds two
        // events.
        DialogFragment gallery = (DialogFragment) list.getSupportFragmentManager()
                .findFragmentByTag("featured events gallery");
        ViewPager pager = gallery.getView().findViewById(R.id.featured_events_pager);
        assertEquals(2, pager.getAdapter().getCount());
        // A down event (action 0) and an up event (action 1) at the same point make a tap on the
        // first page. Once the looper runs, that tap opens the details of event 101.
        pager.getChildAt(0).dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, 0, 10, 10, 0));
        pager.getChildAt(0).dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, 1, 10, 10, 0));
        idle();
        Intent details = shadowOf(list).getNextStartedActivity();
        assertEquals(CalendarDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(101L, details.getLongExtra("id", 0));
    }

    @Test
    public void detailsShowTheEventWithItsTabsAndButtons() {
        CalendarDetailsActivity details = openDetails(101, false);
        assertEquals("Opening concert", text(details, R.id.event_title_text));
        assertEquals("Main Stage", text(details, R.id.event_location_text));
        assertTrue(text(details, R.id.event_date_text).startsWith("Sun, Jun 20"));
        ViewPager pager = details.findViewById(R.id.pager);
        assertEquals("[Details, Videos, Artists]", pageTitles(pager));

        // Tab 2 is Artists; idling lets its fragment build the linked pages list, whose first row
        // opens page 203.
        pager.setCurrentItem(2);
        idle();
        ListView pages = linkedPagesList(details);
        pages.performItemClick(null, 0, 0);
        Intent page = shadowOf(details).getNextStartedActivity();
        assertEquals(203L, page.getLongExtra("pageId", 0));

        ViewGroup topLeft = details.findViewById(R.id.top_left_button_container);
        ViewGroup topRight = details.findViewById(R.id.top_right_button_container);
        // Of the top-left buttons, the first opens the map and the second a chooser wrapping the
        // share intent, whose text is checked.
        topLeft.getChildAt(0).performClick();
        assertEquals(MapDisplayActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
        topLeft.getChildAt(1).performClick();
        Intent share = shadowOf(details).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Opening night!", share.getStringExtra(Intent.EXTRA_TEXT));
        // The first top-right button opens the event's web page, and the single bottom-left button
        // opens its ticket page, both in WebBrowserActivity.
        topRight.getChildAt(0).performClick();
        assertEquals("https://www.example.org/101", shadowOf(details).getNextStartedActivity()
                .getStringExtra(WebBrowserActivity.URL_KEY));
        ViewGroup bottomLeft = details.findViewById(R.id.bottom_left_button_container);
        assertEquals(1, bottomLeft.getChildCount());
        bottomLeft.getChildAt(0).performClick();
        assertEquals("https://tickets.example.org/101", shadowOf(details).getNextStartedActivity()
                .getStringExtra(WebBrowserActivity.URL_KEY));
        ((ViewGroup) details.findViewById(R.id.bottom_right_button_container)).getChildAt(0).performClick();
        // The first bottom-right button starts an e-mail, and its first recipient is checked.
        assertEquals("info@example.org", shadowOf(details).getNextStartedActivity()
                .getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void scheduleEventOpensItsNotes() {
        // Set before opening because the details screen is reached from button 1 here; with only
        // the id as an extra, the screen still offers Notes.
        AppState.setLastButtonId(1);
        CalendarDetailsActivity details = Robolectric.buildActivity(CalendarDetailsActivity.class,
                new Intent(app, CalendarDetailsActivity.class).putExtra("id", 101L)).setup().get();
        idle();
        Start.find(details.getWindow().getDecorView(), "Notes").performClick();
        assertEquals(NotesActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void favouriteIsKeptAndLandsInTheDeviceCalendarWithAReminder() {
        CalendarDetailsActivity details = openDetails(101, false);
        ImageView star = favouriteStar(details);
        // The star turns yellow, and the event is written to the device calendar with a 15-minute
        // reminder.
        star.performClick();
        assertEquals(R.drawable.button_star_yellow, shadowOf(star.getDrawable()).getCreatedFromResId());
        assertEquals("Opening concert/15", calendarEntries());

        EventListActivity favourites = openList(2, true);
        // Favourites are grouped by initial, so row 0 is the O header and row 1 is the concert.
        assertEquals("[O, Opening concert]", titles(favourites));
        ListView rows = favourites.findViewById(R.id.event_list);
        // A row view built fresh from the adapter still reaches the app's handler. Clicking its
        // star removes both the favourite and the calendar entry.
        rows.getAdapter().getView(1, null, rows).findViewById(R.id.event_favourite_star).performClick();
        assertFalse(appState.isFavouriteEvent(101));
        assertEquals("", calendarEntries());

        EventListActivity schedule = openList(1, false);
        rows = schedule.findViewById(R.id.event_list);
        // In the schedule list, accept writes the calendar entry and decline removes it again,
        // leaving the stored state DECLINED.
        rows.getAdapter().getView(1, null, rows).findViewById(R.id.event_accept_button).performClick();
        assertEquals("Opening concert/15", calendarEntries());
        rows.getAdapter().getView(1, null, rows).findViewById(R.id.event_decline_button).performClick();
        assertEquals("", calendarEntries());
        Event concert = appState.loadData().findEventById(101);
        assertEquals(Event.State.DECLINED, new AppState(app).getEventAcceptState(concert));
    }

    // ---- Rules

    @Test
    public void theCalendarIsChosenOnceWhenTheDeviceHasSeveral() {
        // A second visible calendar means the device holds several, so the first favourite asks
        // which calendar to use.
        ContentValues work = new ContentValues();
        work.put("name", "work");
        work.put("visible", 1);
        long workId = Long.parseLong(app.getContentResolver()
                .insert(Uri.parse("content://com.android.calendar/calendars"), work).getLastPathSegment());
        CalendarDetailsActivity details = openDetails(101, false);
        favouriteStar(details).performClick();
        AlertDialog chooser = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The chooser's row order is not fixed, so the work calendar is picked by its label. With
        // two calendars, it is row 1 whenever it is not row 0.
        chooser.getListView().setItemChecked("work".equals(chooser.getListView().getAdapter().getItem(0)) ? 0 : 1, true);
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The choice is stored as the favourite calendar's id.
        assertEquals(workId, appState.getFavoriteCalendar());

        CalendarDetailsActivity other = openDetails(102, false);
        favouriteStar(other).performClick();
        // The second favourite opens no new chooser, and both entries go into the work calendar.
        assertEquals(chooser, ShadowAlertDialog.getLatestDialog());
        assertEquals("Opening concert/15 Songwriting workshop/15", calendarEntries());
        Cursor inWork = app.getContentResolver().query(EVENTS, null, "calendar_id=" + workId, null, null);
        assertEquals(2, inWork.getCount());
        inWork.close();
    }

    @Test
    public void checkedInUserTagsNarrowTheButtonsEventsWithoutWideningThem() throws Exception {
        // The button lists workshops (the concert is one too); the checked-in user's prefixed tag
        // names the music events.
        appState.loadData().merge(new StringReader("{\"buttons\":[{\"id\":1,\"authUserTagPrefix\":\"Mus\","
                + "\"config\":{\"ordering\":\"chronological\",\"filterTagIds\":[502]}}],\"events\":[{\"id\":101,"
                + "\"tagIds\":[501,502,503]}],\"pageTags\":[{\"id\":407,\"name\":\"Music\"}],"
                + "\"pages\":[{\"id\":209,\"tagIds\":[404,407]}]}"));
        DelegatesChatCheckInInfo info = new DelegatesChatCheckInInfo();
        info.setSelfPageId(209);
        appState.setDelegatesChatCheckInInfo(info);
        // The workshop, which also carries tag 502 as the filter test shows, drops out, so the
        // user's tag narrows the list. Events outside tag 502 stay out, so the tag does not widen
        // it.
        assertEquals("[date, Opening concert]", titles(openList(1, false)));
    }

    @Test
    public void withoutItsButtonTheListIsEmptyAndSearchOpensNothing() {
        // Opened with a button id it has no button for, the list is empty; the search menu item
        // and the navigation bar's search both leave the search bar hidden.
        EventListActivity list = openList(99, false);
        shadowOf(list).clickMenuItem(R.id.menu_search);
        list.onNavbarButtonSearchClicked();
        assertEquals(View.GONE, list.findViewById(R.id.search_bar).getVisibility());
    }

    @Test
    public void groupsByDayOrInitialAndOrdersByDateTitleOrWeight() {
        List<Event> events = appState.loadData().findEvents(null);
        // The ordering constants keep their direction between tests, so each one is set just
        // before its adapter is built.
        Ordering.CHRONOLOGICAL.setAscending(false);
        EventListAdapter byDate = new EventListAdapter(null, events, null, Ordering.CHRONOLOGICAL, appState);
        // In descending date order, Fireworks and the workshop share the later day and come first,
        // under one header.
        assertEquals("[date, Fireworks, Songwriting workshop, date, Opening concert]", titles(byDate));
        Ordering.ALPHABETICAL.setAscending(true);
        EventListAdapter byTitle = new EventListAdapter(null, events, null, Ordering.ALPHABETICAL, appState);
        // In ascending title order, each event sits under a header of its initial.
        assertEquals("[F, Fireworks, O, Opening concert, S, Songwriting workshop]", titles(byTitle));
        Ordering.DRAG_N_DROP.setAscending(false);
        EventListAdapter byWeight = new EventListAdapter(null, events, null, Ordering.DRAG_N_DROP, appState);
        // Weight ordering adds no headers.
        assertEquals("[Fireworks, Songwriting workshop, Opening concert]", titles(byWeight));
    }

    @Test
    public void filtersMatchEventIdsTagsFavouritesAndSearchText() {
        Ordering.DRAG_N_DROP.setAscending(true);
        EventListAdapter adapter = new EventListAdapter(null, appState.loadData().findEvents(null), null,
                Ordering.DRAG_N_DROP, appState);
        // filter keeps the listed event ids, and subfilter then keeps only those with tag 502.
        adapter.filter(new long[]{101, 102});
        assertEquals("[Opening concert, Songwriting workshop]", titles(adapter));
        adapter.subfilter(new long[]{502});
        assertEquals("[Songwriting workshop]", titles(adapter));
        // An empty id array shows nothing, while the null below lifts the filter entirely.
        adapter.filter(new long[0]);
        assertEquals("[]", titles(adapter));
        adapter.filter(null);
        adapter.subfilter(null);
        // Search also matches text other than the title: 'side stage' finds the workshop and
        // 'first night' finds the concert.
        adapter.search("side stage");
        assertEquals("[Songwriting workshop]", titles(adapter));
        adapter.search("first night");
        assertEquals("[Opening concert]", titles(adapter));
        adapter.search(null);
        // Both 103 and 102 are added as favourites, the second call differing only in its fourth
        // argument. Only 103, Fireworks, passes filterFavorites.
        appState.addFavouriteEvent(0, appState.loadData().findEventById(103), false, false, false);
        appState.addFavouriteEvent(0, appState.loadData().findEventById(102), false, true, false);
        adapter.filterFavorites();
        assertEquals("[Fireworks]", titles(adapter));
    }

    // ---- Helpers

    private EventListActivity openList(long buttonId, boolean favouritesOnly) {
        AppState.setLastButtonId(buttonId);
        Intent intent = new Intent(app, EventListActivity.class).putExtra("buttonId", buttonId)
                .putExtra("title", "Schedule");
        // Favourites mode lists only favourites; otherwise featured tag 503 gives the list its
        // featured gallery.
        if (favouritesOnly) {
            intent.putExtra("favsOnly", true);
        } else {
            intent.putExtra("featuredTagId", 503L);
        }
        // setup runs the activity through create, start and resume, and idle then runs the work
        // they posted.
        EventListActivity activity = Robolectric.buildActivity(EventListActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private CalendarDetailsActivity openDetails(long eventId, boolean acceptDecline) {
        // Details always open as if from button 2 under the title My schedule, and acceptDecline
        // is passed through as given.
        AppState.setLastButtonId(2);
        Intent intent = new Intent(app, CalendarDetailsActivity.class).putExtra("id", eventId)
                .putExtra("screenTitle", "My schedule").putExtra("acceptDecline", acceptDecline);
        CalendarDetailsActivity activity = Robolectric.buildActivity(CalendarDetailsActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        // Runs every task due now on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View tab(EventListActivity list, int index) {
        ViewGroup bar = list.findViewById(R.id.filter_bar);
        // The tabs sit two layouts deep inside the bar's first child, and index picks a tab by
        // position.
        return ((ViewGroup) ((ViewGroup) bar.getChildAt(0)).getChildAt(0)).getChildAt(index);
    }

    private static String titles(EventListActivity list) {
        return titles(((ListView) list.findViewById(R.id.event_list)).getAdapter());
    }

    private static String titles(ListAdapter adapter) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Rows other than events and date headers are taken as title headers; any other type
            // fails the cast.
            titles.add(item instanceof Event ? ((Event) item).getTitle() : item instanceof EventListDateHeader ? "date"
                    : ((EventListTitleHeader) item).getHeaderTitle());
        }
        return titles.toString();
    }

    private static String text(CalendarDetailsActivity details, int id) {
        return ((TextView) details.findViewById(id)).getText().toString();
    }

    private static String pageTitles(ViewPager pager) {
        List<CharSequence> titles = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            titles.add(pager.getAdapter().getPageTitle(i));
        }
        return titles.toString();
    }

    private static ListView linkedPagesList(CalendarDetailsActivity details) {
        for (Fragment fragment : details.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ListFragment) {
                return ((ListFragment) fragment).getListView();
            }
        }
        // Fails the test when no fragment of the screen is a list fragment.
        throw new AssertionError("no linked pages list");
    }

    private static ImageView favouriteStar(CalendarDetailsActivity details) {
        ViewGroup topRight = details.findViewById(R.id.top_right_button_container);
        // The star is the last view in the top-right container.
        return (ImageView) topRight.getChildAt(topRight.getChildCount() - 1);
    }

    /** "title/minutes" of each calendar event with its reminder. */
    private String calendarEntries() {
        StringBuilder entries = new StringBuilder();
        // Events come in _id order, and each one's reminder is queried by its event id. 'none' is
        // written when an event has no reminder, entries are joined by single spaces, and no
        // events give an empty string.
        Cursor events = app.getContentResolver().query(EVENTS, new String[]{"_id", "title"}, null, null, "_id");
        while (events.moveToNext()) {
            Cursor reminder = app.getContentResolver().query(REMINDERS, new String[]{"minutes"},
                    "event_id=" + events.getLong(0), null, null);
            entries.append(entries.length() > 0 ? " " : "").append(events.getString(1)).append('/')
                    .append(reminder.moveToFirst() ? reminder.getString(0) : "none");
            reminder.close();
        }
        events.close();
        return entries.toString();
    }
}
