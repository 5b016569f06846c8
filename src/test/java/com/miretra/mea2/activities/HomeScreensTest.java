/*
 * Checks the screens that home's buttons lead to. Each test builds home for app 1747 from the
 * fixture and taps a button by title. The private open overload turns that tap into the Intent it
 * started, and the inherited open(Class, Intent) then runs that Intent as the target activity. The
 * test then checks that activity's views, its saved state or the next Intent it starts.
 * Main-looper idling and Start.settle let queued or background work finish before the checks.
 */
package com.miretra.mea2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.miretra.mea.app.R;
import com.miretra.mea2.Start;
import com.miretra.mea2.activities.fragments.AlertDetailsDialog;
import com.miretra.mea2.models.Alert;
import com.whamcitylights.lib.activity.WhamActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The screens that home's buttons open. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreensTest extends HomeFixture {

    /** Taps the landing button with the title and answers the screen it started, or null. */
    private Intent open(LandingActivity home, String title) throws Exception {
        // started() hands back one queued Intent per call, so calling it until null drains
        // whatever home launched while loading; the Intent returned below is then only the one
        // this tap produced.
        while (started() != null) {
            // drops what home started before
        }
        tap(home, title);
        return started();
    }

    @Test
    public void alertsListNewestFirstWithChannelSwitches() throws Exception {
        // The inner call yields the Intent from the Alerts button, and the outer call starts
        // AlertsActivity from it.
        AlertsActivity alerts = open(AlertsActivity.class, open(landing(1747), "Alerts"));
        ListView list = (ListView) alerts.findViewById(R.id.alerts_list);
        assertEquals(2, list.getAdapter().getCount());
        // The first row's date being later than the second's is what shows the newest-first order
        // for the two alerts.
        assertTrue(((Alert) list.getAdapter().getItem(0)).getDate().after(((Alert) list.getAdapter().getItem(1)).getDate()));
        list.performItemClick(null, 0, 0);
        // The details dialog is a fragment whose transaction runs on the main looper, so it only
        // becomes findable by tag after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(alerts.getSupportFragmentManager().findFragmentByTag(AlertDetailsDialog.TAG));

        // if-present with three channels: shown; the always-on one cannot be left
        LinearLayout channels = (LinearLayout) alerts.findViewById(R.id.alert_channels);
        // One switch per channel; the first is disabled, and the third (channel 973) starts
        // unchecked.
        assertEquals(3, channels.getChildCount());
        assertFalse(channels.getChildAt(0).isEnabled());
        Switch gossip = (Switch) channels.getChildAt(2);
        assertFalse(gossip.isChecked());
        gossip.setChecked(true);
        // Flipping the switch writes straight to the saved subscriptions, with no save step in
        // between.
        assertTrue(appState.getSavedAlertChannelSubscriptions().isSubscribedForChannel(973));
    }

    @Test
    public void artezShowsLeaderboardHighestFirst() throws Exception {
        ArtezActivity artez = open(ArtezActivity.class, open(landing(1747), "Donate"));
        assertEquals("Donate", artez.getTitle());
        assertEquals("Event 1234", ((TextView) artez.findViewById(R.id.artez_event)).getText().toString());
        ListView board = (ListView) artez.findViewById(R.id.artez_leaderboard);
        // Rows are name, two spaces, then amount; 30 coming before 20 is the highest-first check.
        assertEquals("Ann  30", board.getAdapter().getItem(0));
        assertEquals("Bob  20", board.getAdapter().getItem(1));
        artez.findViewById(R.id.artez_open).performClick();
        // The expected URL is read from button 22's loaded Artez config rather than written out,
        // so it follows the served data.
        assertEquals(appState.loadData().findButton(22).getArtezConfig().getUrl(), started().getStringExtra(WebBrowserActivity.URL_KEY));
    }

    @Test
    public void oneTimeQuizIsRefusedOnceTaken() throws Exception {
        LandingActivity home = landing(1747);
        QuizInfoActivity quiz = open(QuizInfoActivity.class, open(home, "Quiz"));
        quiz.findViewById(R.id.quiz_start).performClick();
        Intent browser = started();
        assertEquals(appState.loadData().findButton(34).getQuizConfig().getUrl(), browser.getStringExtra(WebBrowserActivity.URL_KEY));
        // Starting the quiz opens its configured URL and marks app 1747's quiz as taken at the
        // same moment.
        assertTrue(appState.isQuizTaken(1747));

        // A second tap on a taken quiz starts no screen; the refusal comes as a dialog instead.
        assertNull(open(home, "Quiz"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void slideshowShowsLandingImagesUntilTapped() throws Exception {
        appState.setAppId(1747);
        appState.refresh(true); // the image URLs of data held from an earlier test name its server
        SlideshowActivity slideshow = open(SlideshowActivity.class, open(landing(1747), "Slideshow"));
        ImageView image = (ImageView) slideshow.findViewById(R.id.slideshow_image);
        // The image loads in the background, so this settles up to 20 times and stops as soon as a
        // drawable appears.
        for (int i = 0; i < 20 && image.getDrawable() == null; i++) {
            Start.settle();
        }
        assertNotNull(image.getDrawable());
        // Advancing six seconds of main-looper time lets timed slideshow work run before the tap
        // that must finish the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        image.performClick();
        assertTrue(slideshow.isFinishing());
    }

    @Test
    public void bannerTapOpensItsPage() throws Exception {
        LandingActivity home = landing(1747);
        // The same draining as in open is written out here because the banner is reached by view
        // id, not by a button title.
        while (started() != null) {
            // drops what home started before
        }
        home.findViewById(R.id.banners).performClick();
        BannerDetailsActivity details = open(BannerDetailsActivity.class, started());
        assertEquals("Big Bank", details.getTitle());
        assertEquals("https://bank.example.org/", shadowOf((WebView) details.findViewById(R.id.infoWebView)).getLastLoadedUrl());
    }

    /**
     * Only the started component is checked; no WhamActivity is run.
     */
    @Test
    public void lightShowOpensWithinItsDates() throws Exception {
        Intent opened = open(landing(1747), "Light show");
        assertEquals(WhamActivity.class.getName(), opened.getComponent().getClassName());
    }
}
