/*
 * Checks home (LandingActivity) for app 1747, and for app 1749 once login data is saved. It covers
 * how the buttons are laid out and filtered, where each one leads, access codes, refresh success
 * and failure, an expired login, banners, push payloads, switching apps and background sync.
 * Buttons are found by title with Start.find. The helper opened() reduces the next started Intent
 * to a short class name or an action, and SCREENS pairs titles with those names. Some tests edit a
 * served copy of the app's JSON on disk before home loads it or before the sync service runs.
 */
package com.miretra.mea2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.miretra.mea.app.R;
import com.miretra.mea2.AlertChannelSubscriptions;
import com.miretra.mea2.AppState;
import com.miretra.mea2.Start;
import com.miretra.mea2.models.UserAuthData;
import com.miretra.mea2.models.checkin.DelegatesChatCheckInInfo;

import com.miretra.mea2.services.DataSynchronizer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LandingActivityTest extends HomeFixture {

    /**
     * Pairs of button title and the name opened() should give; "Website" expects ACTION_VIEW
     * because it opens an Intent without a component.
     */
    private static final String[][] SCREENS = {
            {"Schedule", "EventListActivity"}, {"My schedule", "EventListActivity"},
            {"Welcome", "PageDetailsActivity"}, {"Artists A-Z", "PageListActivity"}, {"News", "NewsItemListActivity"},
            {"Map", "MapLandingActivity"}, {"Website", Intent.ACTION_VIEW}, {"Admission", "WebBrowserActivity"},
            {"Sponsors", "SponsorListActivity"}, {"About", "WebBrowserActivity"}, {"Light show", "WhamActivity"},
            {"Donate", "ArtezActivity"}, {"Slideshow", "SlideshowActivity"}, {"Scan", "ContinuousCaptureActivity"},
            {"Quiz", "QuizInfoActivity"}, {"Blog", "NewsItemListActivity"}, {"Settings", "SettingsActivity"},
            {"Alerts", "AlertsActivity"}, {"More", "InfoItemsActivity"}, {"Other festivals", "ChildSelectionActivity"},
            {"Log in", "DelegateInternalLoginActivity"}};

    private String opened() {
        Intent intent = started();
        // Returns null when nothing was started. With a component, the regex drops everything up
        // to the last dot, so ".activities.EventListActivity" becomes "EventListActivity"; without
        // one, it returns the action.
        return intent == null ? null : intent.getComponent() != null ? intent.getComponent().getShortClassName().replaceAll(".*\\.", "") : intent.getAction();
    }

    private View button(LandingActivity home, String title) {
        // Gives null when no view on home carries that title, which the absence checks rely on.
        return Start.find(home.getWindow().getDecorView(), title);
    }

    /** The middle buttons fill rows of 4 columns (17 or more buttons), the rest goes to the last row. */
    @Test
    public void homeLaysOutItsButtons() throws Exception {
        LandingActivity home = landing(1747);
        assertEquals(View.GONE, home.findViewById(R.id.switch_progress_container).getVisibility());
        TableLayout rows = (TableLayout) home.findViewById(R.id.landing_buttons);
        TableLayout lastRow = (TableLayout) home.findViewById(R.id.landing_buttons_lastrow);
        int count = 0;
        // Every full row must hold exactly four buttons, so count grows by four per row.
        for (int i = 0; i < rows.getChildCount(); i++) {
            assertEquals(4, ((TableRow) rows.getChildAt(i)).getChildCount());
            count += 4;
        }
        // The last row counts only while visible; hidden means no extra buttons.
        int rest = lastRow.getVisibility() == View.VISIBLE ? ((TableRow) lastRow.getChildAt(0)).getChildCount() : 0;
        assertTrue(count + rest >= 17);
        // count is a multiple of 4, so this holds only when rest is 0 to 3: with five full rows
        // and one extra, 21 % 4 = 1 = rest.
        assertEquals((count + rest) % 4, rest);
        assertNotNull(button(home, "Refresh"));
        assertNotNull(button(home, "Other festivals"));
        assertNull(button(home, "iPhone only"));
    }

    /** Buttons show by displayTo (guest or checked in) and by the device's camera. */
    @Test
    public void buttonsShowForAudienceAndHardware() throws Exception {
        LandingActivity home = landing(1747);
        assertNotNull(button(home, "Log in"));
        assertNull(button(home, "Log out"));
        assertNull(button(home, "Souvenir camera"));

        // Turns on the camera feature and stores a check-in with self page 212, then loads home
        // again so both changes apply.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        DelegatesChatCheckInInfo info = new DelegatesChatCheckInInfo();
        info.setSelfPageId(212);
        appState.setDelegatesChatCheckInInfo(info);
        home = landing(1747);
        assertNull(button(home, "Log in"));
        assertNotNull(button(home, "Log out"));
        assertNotNull(button(home, "Souvenir camera"));
    }

    /** Each landing button opens its screen, and the last button is kept. */
    @Test
    public void buttonsOpenTheirScreens() throws Exception {
        LandingActivity home = landing(1747);
        for (String[] screen : SCREENS) {
            button(home, screen[0]).performClick();
            Start.settle();
            // The title is the failure message, so a mismatch names the button that went wrong.
            assertEquals(screen[0], screen[1], opened());
        }
        // The last button id is held statically, so it can be read without an activity.
        assertTrue(AppState.getLastButtonId() > 0);
    }

    /** The delegate-chat link opens the button it names: its delegates list asks a guest to log in first. */
    @Test
    public void delegateChatLinkOpensItsButton() throws Exception {
        // serveCopy gives the directory of the served data, and its files can be edited before
        // home loads.
        Path data = serveCopy("mea://child/1747", "mea://checkin/chat?ios_through_button=3246");
        Path en = data.resolve("1747/en.json");
        String json = new String(Files.readAllBytes(en), StandardCharsets.UTF_8);
        // Renumbers the button whose JSON object begins with id 8 to 3246, so the id named in the
        // second argument to serveCopy exists.
        Files.write(en, json.replace("{\"id\":8,", "{\"id\":3246,").getBytes(StandardCharsets.UTF_8));
        LandingActivity home = landing(1747);
        tap(home, "Main site");
        assertEquals(3246, AppState.getLastButtonId());
        // As a guest, the delegates list first sends the user to the login screen.
        assertEquals("DelegateInternalLoginActivity", opened());
    }

    /** The calendar search opens the current app's first CALENDAR button, also after a switch of app. */
    @Test
    public void calendarSearchFollowsTheApp() throws Exception {
        // Saves a login key for app 1749 so that its data can load.
        appState.saveUserAuthData(1749, UserAuthData.fromString("{\"key\":\"key-carol-5001\"}"));
        // Each pair is an app id and the id of its first CALENDAR button.
        for (long[] appAndButton : new long[][]{{1747, 1}, {1749, 1301}}) {
            LandingActivity home = landing(appAndButton[0]);
            // Returns a result to home as a child screen would, with the flag saying the nav-bar
            // search was tapped.
            home.onActivityResult(LandingActivity.REQUEST_SHOW_ACTIVITY, Activity.RESULT_OK,
                    new Intent().putExtra("NAV_BAR_SEARCH_BUTTON_WAS_CLICKED", true));
            Intent search = started();
            assertEquals(appAndButton[1], search.getLongExtra("buttonId", 0));
            assertTrue(search.getBooleanExtra("startSearch", false));
        }
    }

    /** A button with an access code asks for it; a wrong code opens nothing, the right one is kept. */
    @Test
    public void accessCodeIsAskedOnce() throws Exception {
        LandingActivity home = landing(1747);
        button(home, "Backstage").performClick();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.EditText) shadowOf(prompt).getView()).setText("0000");
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.settle();
        // After a wrong code, no screen is started.
        assertNull(started());

        button(home, "Backstage").performClick();
        prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.EditText) shadowOf(prompt).getView()).setText("1234");
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.settle();
        // The right code opens page 202.
        assertEquals(202, started().getLongExtra("pageId", 0));

        button(home, "Backstage").performClick();
        Start.settle();
        // No prompt is answered this time, yet page 202 opens, so the accepted code was stored.
        assertEquals(202, started().getLongExtra("pageId", 0));
    }

    /** Pull-to-refresh reloads and says so; a failed REFRESH tells the last update time. */
    @Test
    public void refreshReportsSuccessAndFailure() throws Exception {
        LandingActivity home = landing(1747);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) home.findViewById(R.id.swipe);
        // The refresh listener is private in SwipeRefreshLayout, so reflection fetches it to
        // trigger a pull without a touch gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        Start.settle();
        // Two seconds of main-looper time let the success dialog appear after the refresh.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(home.getString(R.string.data_successfully_refreshed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // Once the server is stopped, the Refresh button's request fails.
        server.stop();
        tap(home, "Refresh");
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The failure message is the failure text, ". ", and then the last-successful-update text
        // followed by the time.
        assertTrue(message, message.startsWith(home.getString(R.string.refresh_failed_check_connection) + ". "
                + home.getString(R.string.last_successful_update)));
    }

    /** A refresh the server refuses (401) expires the login and goes back to the splash. */
    @Test
    public void refusedRefreshExpiresTheLogin() throws Exception {
        appState.saveUserAuthData(1749, UserAuthData.fromString("{\"key\":\"key-carol-5001\"}"));
        LandingActivity home = landing(1749);
        // Swapping in a bad key makes the server refuse the refresh.
        appState.loadData().setUserKey("expired");
        tap(home, "Refresh");
        AlertDialog expired = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.credentials_expired_message), shadowOf(expired).getMessage());
        // The refusal clears the saved login for 1749 even before the dialog is confirmed.
        assertNull(appState.getSavedUserAuthData(1749));
        expired.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.settle();
        // Confirming the dialog returns to MyEventAppActivity.
        assertEquals(MyEventAppActivity.class.getName(), started().getComponent().getClassName());
    }

    /** Home shows the banners meant for it; a tap opens the banner's page in the app. */
    @Test
    public void bannerOpensItsAction() throws Exception {
        LandingActivity home = landing(1747);
        View banner = home.findViewById(R.id.banners);
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.performClick();
        // The banner's URL travels in a fully qualified extra key.
        assertEquals("https://bank.example.org/", started().getStringExtra("com.miretra.mea2.activities.BannerDetailsActivity.url"));
    }

    /** A push payload opens the alert's dialog; alert channels are subscribed by their defaults. */
    @Test
    public void pushOpensAlertDialog() throws Exception {
        choose(1747);
        // The com.parse.Data extra carries the push JSON; id 961 selects the alert.
        LandingActivity home = open(LandingActivity.class,
                new Intent(app, LandingActivity.class).putExtra("com.parse.Data", "{\"id\":961}"));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Rain delay", shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.settle();
        // The alert's positive button opens its link in WebBrowserActivity.
        assertEquals("https://www.example.org/weather", started().getStringExtra("com.miretra.mea2.activities.WebBrowserActivity.url"));

        AlertChannelSubscriptions subscriptions = appState.getSavedAlertChannelSubscriptions();
        assertTrue(subscriptions.isSubscribedForChannel(971));
        assertTrue(subscriptions.isSubscribedForChannel(972));
        // Channels 971 and 972 default to subscribed; 973 is known but defaults to off.
        assertTrue(subscriptions.hasInfo(973) && !subscriptions.isSubscribedForChannel(973));
    }

    /** The CHILD_SELECTION button's list switches the app, and home is rebuilt for it. */
    @Test
    public void childSelectionSwitchesApp() throws Exception {
        choose(1747);
        // Keeping the controller lets the test drive home's lifecycle later.
        ActivityController<LandingActivity> controller = Robolectric.buildActivity(LandingActivity.class).setup();
        Start.settle();
        LandingActivity home = controller.get();
        tap(home, "Other festivals");
        Intent pick = started();
        ChildSelectionActivity children = open(ChildSelectionActivity.class, pick);
        android.widget.ListView list = (android.widget.ListView) children.findViewById(R.id.children_list);
        list.getAdapter().getView(0, null, list).performClick();
        // Tapping the first row switches the saved app to 1748 at once.
        assertEquals(1748, appState.getAppId());

        // Hands the child screen's result back to home, since it is not routed back on its own
        // here.
        shadowOf(home).receiveResult(pick, shadowOf(children).getResultCode(), shadowOf(children).getResultIntent());
        View switching = home.findViewById(R.id.switch_progress_container);
        // Home shows the switching spinner until it is rebuilt.
        assertEquals(View.VISIBLE, switching.getVisibility());
        // Stopping and restarting home is what makes it rebuild for the new app and hide the
        // spinner.
        controller.pause().stop().restart().start().resume();
        Start.settle();
        assertEquals(View.GONE, switching.getVisibility());
    }

    /** The background sync brings a changed button, and home rebuilds with it. */
    @Test
    public void syncRebuildsHome() throws Exception {
        Path data = serveCopy("", "");
        LandingActivity home = landing(1747);

        File en = data.resolve("1747/en.json").toFile();
        String json = new String(Files.readAllBytes(en.toPath()), StandardCharsets.UTF_8);
        // Finds the Schedule button's title and the first lastUpdated value after it; the key text
        // "\"lastUpdated\":\"" is 15 characters, so stamp points at the value itself.
        int title = json.indexOf("\"title\":\"Schedule\"");
        int stamp = json.indexOf("\"lastUpdated\":\"", title) + 15;
        json = json.substring(0, title) + "\"title\":\"Programme\"" + json.substring(title + 18, stamp)
                + "2099-01-01T00:00:00+0000" + json.substring(stamp + 24);
        Files.write(en.toPath(), json.getBytes(StandardCharsets.UTF_8));
        // Runs the sync service directly, with flags 0 and start id 1.
        Robolectric.buildService(DataSynchronizer.class).create().startCommand(0, 1);
        // Sync and rebuild finish in the background, so this settles up to ten times until the
        // renamed button shows.
        for (int i = 0; i < 10 && button(home, "Programme") == null; i++) {
            Start.settle();
        }
        assertNotNull(button(home, "Programme"));
        assertNull(button(home, "Schedule"));
    }
}
