/*
 * Drives the in-app browser in three ways. Admission is opened from home and its ticket buttons
 * are checked. A guide URL is loaded directly, then the WebViewClient's link routing is tested one
 * scheme at a time. A VideosFragment is hosted on a bare activity and its trailer link is tapped.
 * Each started intent is taken from the started() queue in turn, so the tests drain or check it in
 * order.
 */
package com.miretra.mea2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.miretra.mea.app.R;
import com.miretra.mea2.Start;
import com.miretra.mea2.activities.fragments.VideosFragment;



import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The in-app browser (ADMISSION's page with its ticket buttons, link routing); video details. */
@RunWith(RobolectricTestRunner.class)
public class WebBrowserTest extends HomeFixture {

    @Test
    public void admissionShowsThePageAndTicketButtons() throws Exception {
        LandingActivity home = landing(1747);
        // Each started() takes the next recorded intent. The empty loop empties the queue, so the
        // next started() is the browser opened by the tap.
        while (started() != null) {
            // drops what home started before
        }
        tap(home, "Admission");
        WebBrowserActivity browser = open(WebBrowserActivity.class, started());
        WebView page = (WebView) browser.findViewById(R.id.infoWebView);
        // The page body is loaded as HTML data with a base URL, not by its address.
        assertEquals("<p>Day pass: $20</p>", shadowOf(page).getLastLoadDataWithBaseURL().data);
        assertEquals(View.VISIBLE, browser.findViewById(R.id.ticket_phone_button).getVisibility());
        browser.findViewById(R.id.ticket_url_button).performClick();
        Intent buy = started();
        assertEquals(Intent.ACTION_VIEW, buy.getAction());
        assertEquals("https://tickets.example.org/", buy.getDataString());
    }

    @Test
    public void linksAreRoutedByKind() throws Exception {
        appState.setAppId(1747);
        WebBrowserActivity browser = open(WebBrowserActivity.class, new Intent(app, WebBrowserActivity.class)
                .putExtra("title", "Guide").putExtra(WebBrowserActivity.URL_KEY, "https://www.example.org/guide.pdf"));
        WebView page = (WebView) browser.findViewById(R.id.infoWebView);
        // A PDF address is URL-encoded into the Google Docs viewer with embedded=true, and the
        // viewer is loaded instead of the file.
        String viewer = "http://docs.google.com/viewer?url=https%3A%2F%2Fwww.example.org%2Fguide.pdf&embedded=true";
        assertEquals(viewer, shadowOf(page).getLastLoadedUrl());
        assertEquals(View.GONE, browser.findViewById(R.id.ticket_phone_button).getVisibility());

        WebViewClient client = shadowOf(page).getWebViewClient();
        // A plain web link returns false, so the WebView loads it itself and starts no intent.
        assertFalse(client.shouldOverrideUrlLoading(page, "https://www.example.org/"));
        assertNull(started());
        // mailto links become ACTION_SENDTO. tel links become ACTION_VIEW with the same tel Uri. A
        // docx link returns true but loads the viewer in the same page.
        assertTrue(client.shouldOverrideUrlLoading(page, "mailto:info@example.org"));
        assertEquals(Intent.ACTION_SENDTO, started().getAction());
        assertTrue(client.shouldOverrideUrlLoading(page, "tel:+15550100"));
        Intent dial = started();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:+15550100", dial.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(page, "https://www.example.org/plan.docx"));
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("http://docs.google.com/viewer?url=https%3A%2F%2Fwww.example.org%2Fplan.docx"));
    }

    @Test
    public void videoThumbnailOpensVideoDetails() throws Exception {
        // the data with the festival's "launch videos outside" flag on
        serveCopy("\"androidLaunchVideosOutsideWebView\":false", "\"androidLaunchVideosOutsideWebView\":true");
        appState.setAppId(1747);
        appState.refresh(true);
        assertVideoOpensDetails();
    }

    private void assertVideoOpensDetails() throws Exception {
        // A bare FragmentActivity hosts the fragment for event 101. Its title is set so the
        // details screen can be checked for the same title.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.setTitle("Opening night");
        // commitNow attaches the fragment at once, so its WebView can be looked up after settling.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, VideosFragment.newFragmentInstanceForEvent(101)).commitNow();
        Start.settle();
        WebView videos = (WebView) host.findViewById(R.id.web_view);
        String trailer = "https://www.youtube.com/watch?v=aaaaaaaaaaa";
        assertTrue(shadowOf(videos).getLastLoadDataWithBaseURL().data.contains(trailer));
        // Tapping the trailer link is intercepted, and it starts VideoDetailsActivity instead of
        // loading in place.
        assertTrue(shadowOf(videos).getWebViewClient().shouldOverrideUrlLoading(videos, trailer));

        VideoDetailsActivity video = open(VideoDetailsActivity.class, started());
        assertEquals("Opening night", video.getTitle());
        WebView view = (WebView) video.findViewById(R.id.video_web_view);
        assertEquals(trailer, shadowOf(view).getLastLoadedUrl());
        // Inside the details screen, further links return false and load in its own WebView.
        assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://www.youtube.com/next"));
    }
}
