/*
 * Exercises AppData on a temporary file. setUp merges a festival, three pages and one event, and
 * each test then merges partial updates and queries the result. merge returns a set of strings,
 * and the record stamps feed getMaxLastUpdated. The status values control what queries return: 2
 * is shown, 1 is hidden and 0 removes the record. save and load round-trip the merged records
 * through the same file, and updatePage writes a changed page back.
 */
package com.miretra.mea2.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of the data: merging, status, queries and page updates. */
@RunWith(RobolectricTestRunner.class)
public class AppDataTest {

    /**
     * Two stamps, NEW later than OLD, used to check that the newest stamp is kept.
     */
    private static final String OLD = "2024-01-01T10:00:00+0000";
    private static final String NEW = "2024-02-01T10:00:00+0000";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AppData appData;
    private File file;

    /**
     * Builds a full page record whose body is the title wrapped in <p>, stamped OLD. tagIds and
     * eventIds are passed as raw JSON arrays.
     */
    private static String page(long id, String title, String tagIds, String eventIds, int status) {
        return "{\"id\":" + id + ",\"title\":\"" + title + "\",\"tagIds\":" + tagIds + ",\"eventIds\":" + eventIds
                + ",\"body\":\"<p>" + title + "</p>\",\"status\":" + status + ",\"lastUpdated\":\"" + OLD + "\"}";
    }

    private Set<String> merge(String json) throws Exception {
        return appData.merge(new StringReader(json));
    }

    @Before
    public void setUp() throws Exception {
        file = folder.newFile("data.json");
        appData = new AppData(1747, "en", file);
        // Page 1 Beta has tag 10, event 100 and status 2. Page 2 Alpha has tag 11, event 101 and
        // status 2. Page 3 Gamma has tags 10 and 11 and status 1. Event 100 has status 2.
        merge("{\"festival\":{\"id\":1747,\"title\":\"Fest\",\"lastUpdated\":\"" + OLD + "\"},\"pages\":["
                + page(1, "Beta", "[10]", "[100]", 2) + "," + page(2, "Alpha", "[11]", "[101]", 2) + ","
                + page(3, "Gamma", "[10,11]", "[]", 1) + "],\"events\":[{\"id\":100,\"title\":\"Show\",\"status\":2,"
                + "\"schedule\":[{\"start\":\"" + OLD + "\",\"end\":\"" + OLD + "\"}]}]}");
    }

    @Test
    public void incrementalUpdatesMergeIntoTheRecordsAndKeepTheNewestStamp() throws Exception {
        // Page 1 arrives with only a new title and stamp, and its body is kept. Page 4 is new. The
        // returned set has one entry for this update.
        Set<String> changed = merge("{\"pages\":[{\"id\":1,\"title\":\"Beta 2\",\"lastUpdated\":\"" + NEW + "\"},"
                + page(4, "Delta", "[]", "[]", 2) + "]}");

        assertEquals(1, changed.size());
        assertEquals("Beta 2", appData.findPageById(1).getTitle());
        assertEquals("<p>Beta</p>", appData.findPageById(1).getBody());
        assertEquals("Delta", appData.findPageById(4).getTitle());
        long newest = appData.getMaxLastUpdated();
        // Page 5 is stamped OLD, so merging it does not lower the maximum stamp.
        merge("{\"pages\":[" + page(5, "Old", "[]", "[]", 2) + "]}");
        assertEquals(newest, appData.getMaxLastUpdated());

        // Saving and loading the same file keeps both the merged title and the maximum stamp.
        appData.save();
        AppData saved = AppData.load(1747, "en", file);
        assertEquals("Beta 2", saved.findPageById(1).getTitle());
        assertEquals(newest, saved.getMaxLastUpdated());
    }

    @Test
    public void deletedRecordsDropOutAndUnpublishedOnesAreNotShown() throws Exception {
        // Page 3 has status 1, so it cannot be found and the unfiltered query returns only pages 1
        // and 2.
        assertNull(appData.findPageById(3));
        assertEquals(2, appData.findPages(Page.ALL).size());

        // Status 0 removes page 1, even from expandJson. Status 2 shows page 3. Status 1 hides
        // event 100.
        merge("{\"pages\":[{\"id\":1,\"status\":0},{\"id\":3,\"status\":2}],\"events\":[{\"id\":100,\"status\":1}]}");

        assertNull(appData.findPageById(1));
        assertNull(appData.expandJson("pages", 1));
        assertEquals("Gamma", appData.findPageById(3).getTitle());
        assertTrue(appData.findEvents(Event.ALL).isEmpty());
        assertNull(appData.findEventById(100));
    }

    @Test
    public void criteriaQueries() throws Exception {
        // Publishing page 3 first lets tag 11 match both Alpha and Gamma, sorted by title.
        merge("{\"pages\":[{\"id\":3,\"status\":2}]}");
        List<Page> sorted = appData.findPages(appData.buildPageCriteriaFromFilterTags(new long[]{11}),
                new Page.PageTitleComparator(true));
        assertEquals("Alpha", sorted.get(0).getTitle());
        assertEquals("Gamma", sorted.get(1).getTitle());
        assertEquals(2, sorted.size());
        // An empty tag filter matches all three published pages.
        assertEquals(3, appData.findPages(appData.buildPageCriteriaFromFilterTags(new long[0])).size());

        List<Long> linked = new ArrayList<>();
        // Events 100 and 101 link Beta (id 1) and Alpha (id 2), and title order puts id 2 first.
        for (Page page : appData.findPagesByEventTags(new long[]{100, 101}, new Page.PageTitleComparator(true))) {
            linked.add(page.getId());
        }
        assertEquals(List.of(2L, 1L), linked);
        assertEquals("Alpha", appData.findPage(AppData.createMatchPagesByEventTagsCriteria(new long[]{101})).getTitle());
        assertNull(appData.findPage(AppData.createMatchPagesByEventTagsCriteria(new long[]{999})));
    }

    @Test
    public void expandJsonReturnsThePageAsUpdated() throws Exception {
        Page page = appData.findPageById(1);
        // addTag returns true for a tag not yet present. It changes only the Page object until
        // updatePage, so the stored record lacks 12.
        assertTrue(page.addTag(12));
        assertFalse(appData.expandJson("pages", 1).getJSONArray("tagIds").toString().contains("12"));

        appData.updatePage(page);
        assertEquals("[10,12]", appData.expandJson("pages", 1).getJSONArray("tagIds").toString());
        assertTrue(appData.findPageById(1).hasTag(12));

        // A record with only id and tagIds replaces the tag list and keeps the body. A page built
        // from just its id reads both through appData, and loading the file shows the change was
        // saved.
        Page fromCms = new JsonPage(new JSONObject("{\"id\":1,\"tagIds\":[13]}"), appData);
        appData.updatePage(fromCms);
        Page reread = new JsonPage(new JSONObject("{\"id\":1}"), appData);
        assertEquals(List.of(13L), reread.getTagIds());
        assertEquals("<p>Beta</p>", reread.getBody());
        assertTrue(AppData.load(1747, "en", file).findPageById(1).hasTag(13));
    }

    @Test
    public void aSummaryPageReadsItsTicketLinkFromTheFullRecord() throws Exception {
        // The ticket URL is merged only into the full record.
        merge("{\"pages\":[{\"id\":1,\"ticketUrl\":\"https://tickets.example.org/1\"}]}");
        // The summary object has no ticketUrl, so getTicketUrl finds it in appData's record for id
        // 1.
        Page summary = new JsonPage(new JSONObject("{\"id\":1,\"title\":\"Beta\"}"), appData);
        assertEquals("https://tickets.example.org/1", summary.getTicketUrl().toString());
    }

    @Test(expected = IllegalArgumentException.class)
    public void labelLanguageRefusesUnknownCodes() {
        // A known code is labelled first. The unknown code must then throw
        // IllegalArgumentException for the test to pass.
        assertEquals("Français", AppData.labelLanguage("fr"));
        AppData.labelLanguage("xx");
    }
}
