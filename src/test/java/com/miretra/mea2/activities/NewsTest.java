/*
 * Robolectric tests for the news list built from app data and from an RSS feed, for the news item
 * screen, and for DownloadRssFeedTask's parsing and error reporting. openList opens the home of
 * app 1747 and drops the intents it started. It then taps a landing button and polls with
 * Start.settle() until the list screen's intent appears, since the RSS button waits for the feed.
 * assertTitles checks the row count and every title in order. The parse test feeds XML straight to
 * DownloadRssFeedTask.parse, and the failure test points the task at the local test server and
 * captures lastError in onPostExecute.
 */
package com.miretra.mea2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.miretra.mea.app.R;
import com.miretra.mea2.Start;
import com.miretra.mea2.models.NewsItem;
import com.miretra.mea2.rss.DownloadRssFeedTask;
import com.miretra.mea2.rss.RssMessage;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** News from the app data (NEWS) and from an RSS feed (RSS), newest first, and a news item. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest extends HomeFixture {

    private NewsItemListActivity openList(String buttonTitle) throws Exception {
        LandingActivity home = landing(1747);
        // Calls started() until it returns null, so the next started() sees only the tap's intent.
        while (started() != null) {
            // drops what home started before
        }
        tap(home, buttonTitle);
        Intent list = started();
        // the RSS button opens the list once the feed has come
        for (int i = 0; i < 20 && list == null; i++) {
            Start.settle();
            list = started();
        }
        return open(NewsItemListActivity.class, list);
    }

    private static void assertTitles(ListView list, String... titles) {
        ListAdapter rows = list.getAdapter();
        // The row count must equal the number of titles, so an extra or missing row fails even
        // when the first titles match.
        assertEquals(titles.length, rows.getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((NewsItem) rows.getItem(i)).getTitle());
        }
    }

    @Test
    public void newsListsByDateAndShowsAnItem() throws Exception {
        NewsItemListActivity news = openList("News");
        assertEquals("News", news.getTitle());
        ListView list = (ListView) news.findViewById(R.id.newsitems_List);
        assertTitles(list, "Gates open at 5", "Lineup announced");

        // Row 0 is the newest item. Its screen keeps the list's title "News".
        list.getAdapter().getView(0, null, list).performClick();
        Intent opened = started();
        assertEquals("News", opened.getStringExtra("title"));
        NewsItemActivity item = open(NewsItemActivity.class, opened);
        String html = shadowOf((WebView) item.findViewById(R.id.newsitem_description)).getLastLoadDataWithBaseURL().data;
        // The item HTML starts with the description and adds a "Read more" link to the item's URL.
        assertTrue(html.startsWith("<p>Doors open at 5 pm.</p>"));
        assertTrue(html.contains("<a href=\"https://www.example.org/news/1\">Read more</a>"));
    }

    @Test
    public void rssListsTheFeedByDate() throws Exception {
        appState.setAppId(1747);
        appState.refresh(true); // the feed URL of data held from an earlier test names its server
        NewsItemListActivity feed = openList("Blog");
        // Feed items are listed newest first.
        assertTitles((ListView) feed.findViewById(R.id.newsitems_List), "Stage plan ready", "Volunteers wanted");
    }

    @Test
    public void rssParsingKeepsItemsOnly() throws Exception {
        // The channel's own title and link are not items. The first item has a padded title and an
        // escaped description, and the second has an unparseable pubDate and no link.
        String xml = "<rss version=\"2.0\"><channel><title>Blog</title><link>https://b.example.org/</link>"
                + "<item><title> A </title><link>https://b.example.org/a</link><description>&lt;b&gt;x&lt;/b&gt;</description>"
                + "<pubDate>Tue, 15 Dec 2026 10:00:00 +0000</pubDate></item>"
                + "<item><title>B</title><pubDate>someday</pubDate></item></channel></rss>";
        List<RssMessage> messages = DownloadRssFeedTask.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        assertEquals(2, messages.size());
        // Titles are trimmed and escaped markup is decoded, so "&lt;b&gt;" comes back as "<b>".
        assertEquals("A", messages.get(0).getTitle());
        assertEquals("https://b.example.org/a", messages.get(0).getLink());
        assertEquals("<b>x</b>", messages.get(0).getDescription());
        // The pubDate with its +0000 offset is parsed to this epoch-millisecond value.
        assertEquals(1797328800000L, messages.get(0).getPubDate().getTime());
        // A pubDate that cannot be parsed gives null rather than an error, and a missing link
        // gives null.
        assertNull(messages.get(1).getPubDate());
        assertNull(messages.get(1).getLink());
    }

    @Test
    public void rssFailureIsReported() throws Exception {
        // The one-element array lets the anonymous task write the error back out to the test
        // method.
        final Exception[] error = new Exception[1];
        // onPostExecute is overridden only to copy the task's lastError field once the download
        // ends.
        new DownloadRssFeedTask() {
            @Override
            protected void onPostExecute(List<RssMessage> messages) {
                error[0] = lastError;
            }
        }.execute("http://127.0.0.1:" + server.port() + "/rss/9999.xml");
        // Settles up to 50 times, until the background download has reported its result.
        for (int i = 0; i < 50 && error[0] == null; i++) {
            Start.settle();
        }
        assertNotNull(error[0]);
    }
}
