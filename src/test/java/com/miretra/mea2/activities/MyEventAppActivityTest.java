/*
 * Robolectric tests for the splash screen MyEventAppActivity. After a welcome delay, or at once
 * when EXTRA_NO_SPLASH_DELAY is set, it lists the root app's child apps, marks the nearest one and
 * chooses it when a countdown ends, applies a default child, and sends the user on to a login or
 * home screen. Each test first calls choose with -1 to get the list, or with a child id to go
 * straight to that child. It then advances the main looper with idleFor to pass timers, and calls
 * Start.settle() for the remaining work. serveCopy edits the served app data before the splash
 * reads it. The last test covers the members-only login that a lockdown app demands.
 */
package com.miretra.mea2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.miretra.mea.app.R;
import com.miretra.mea2.Start;
import com.miretra.mea2.services.UserAuthService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MyEventAppActivityTest extends HomeFixture {

    private String childTitle(ListView list, int row) {
        // Builds a fresh row view through the adapter, with no view to reuse, and reads its title
        // text.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.child_title)).getText().toString();
    }

    /** After its welcome delay the splash lists the root app's children, and a choice leads home. */
    @Test
    public void splashLeadsThroughChildListAndLoginToHome() throws Exception {
        choose(-1);
        MyEventAppActivity splash = open(MyEventAppActivity.class, null);
        View list = splash.findViewById(R.id.children_list_container);
        // Three seconds match the served welcomeAutoContinueSeconds value, so the delay has passed
        // and the list is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Start.settle();
        assertEquals(View.VISIBLE, list.getVisibility());
        ListView children = (ListView) splash.findViewById(R.id.children_list);
        assertEquals("Festival B", childTitle(children, 0));
        assertEquals("Festival C", childTitle(children, 1));

        // Row 0, "Festival B", opens the internal login screen.
        children.getAdapter().getView(0, null, children).performClick();
        Intent login = started();
        assertEquals(DelegateInternalLoginActivity.class.getName(), login.getComponent().getClassName());
        // Feeds back a guest login result. The splash then opens the home screen with app id 1748
        // chosen.
        shadowOf(splash).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("is_guest", true));
        assertEquals(LandingActivity.class.getName(), started().getComponent().getClassName());
        assertEquals(1748, appState.getAppId());
    }

    /** The home screen's way back passes noSplashDelay=true: the splash then moves on without waiting. */
    @Test
    public void noSplashDelaySkipsTheWait() throws Exception {
        choose(-1);
        MyEventAppActivity splash = open(MyEventAppActivity.class,
                new Intent(app, MyEventAppActivity.class).putExtra(MyEventAppActivity.EXTRA_NO_SPLASH_DELAY, true));
        // With the extra set, the list is visible right after opening, with no looper time
        // advanced.
        assertEquals(View.VISIBLE, splash.findViewById(R.id.children_list_container).getVisibility());
    }

    /** The child nearest the device is marked and chosen by itself when the countdown runs out. */
    @Test
    public void nearestChildIsChosenAfterCountdown() throws Exception {
        choose(-1);
        // A last known network location is set on the shadowed LocationManager, and the splash
        // measures the children's distances from it.
        Location toronto = new Location(LocationManager.NETWORK_PROVIDER);
        toronto.setLatitude(43.65);
        toronto.setLongitude(-79.38);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, toronto);
        MyEventAppActivity splash = open(MyEventAppActivity.class,
                new Intent(app, MyEventAppActivity.class).putExtra(MyEventAppActivity.EXTRA_NO_SPLASH_DELAY, true));
        ListView children = (ListView) splash.findViewById(R.id.children_list);
        // Row 1 is the nearest child, so its marker joins the "closest" text and the auto-select
        // text with a countdown of 5.
        View nearest = children.getAdapter().getView(1, null, children);
        assertEquals(splash.getString(R.string.child_closest_by_place) + " " + splash.getString(R.string.child_auto_select, 5),
                ((TextView) nearest.findViewById(R.id.child_marker)).getText().toString());
        // Six seconds outlast the five-second countdown, so child 1749 is chosen and its login
        // screen opened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(1749, appState.getAppId());
        assertEquals(DelegateInternalLoginActivity.class.getName(), started().getComponent().getClassName());
    }

    /** Leaving the splash during its welcome delay ends the wait: nothing opens afterwards. */
    @Test
    public void leavingTheSplashEndsItsWait() throws Exception {
        // Raises the welcome delay from 3 to 30 seconds, leaving time to destroy the splash while
        // it still waits.
        serveCopy("\"welcomeAutoContinueSeconds\":3", "\"welcomeAutoContinueSeconds\":30");
        choose(1748);
        ActivityController<MyEventAppActivity> splash = Robolectric.buildActivity(MyEventAppActivity.class).setup();
        Start.settle();
        // Nothing opens before the delay ends, even with child 1748 chosen.
        assertNull(started());
        splash.pause().stop().destroy();
        // Advances the looper past the 30-second delay after destroy. Still nothing may be
        // started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertNull(started());
    }

    /** A parent's default child given as a list of ids opens the first of them, without the list. */
    @Test
    public void defaultChildListOpensItsFirst() throws Exception {
        // Replaces the "closest" default with a list of ids, and the first id in the list, 1749,
        // is chosen.
        serveCopy("\"defaultChildApp\":\"closest\"", "\"defaultChildApp\":[1749,1748]");
        choose(-1);
        open(MyEventAppActivity.class, new Intent(app, MyEventAppActivity.class).putExtra(MyEventAppActivity.EXTRA_NO_SPLASH_DELAY, true));
        assertEquals(1749, appState.getAppId());
    }

    /** A language the festival lacks falls back to its first one; a listed one stays. */
    @Test
    public void unlistedLanguageFallsBackToTheFirst() throws Exception {
        // "zz" is not among the festival's languages, so it falls back to "en", its first. "fr" is
        // listed and stays.
        appState.setPreferredLanguage("zz");
        open(MyEventAppActivity.class, null);
        assertEquals("en", appState.getPreferredLanguage());
        appState.setPreferredLanguage("fr");
        open(MyEventAppActivity.class, null);
        assertEquals("fr", appState.getPreferredLanguage());
    }

    /** A chosen child app of the root opens its home straight away, without the list. */
    @Test
    public void chosenChildAppSkipsTheList() throws Exception {
        choose(1748);
        MyEventAppActivity splash = open(MyEventAppActivity.class,
                new Intent(app, MyEventAppActivity.class).putExtra(MyEventAppActivity.EXTRA_NO_SPLASH_DELAY, true));
        // With child 1748 already chosen, the list container stays GONE.
        assertEquals(View.GONE, splash.findViewById(R.id.children_list_container).getVisibility());
        Intent next = started();
        assertEquals(1748, appState.getAppId());
        assertEquals(DelegateExternalLoginActivity.class.getName(), next.getComponent().getClassName());
        // Only the login screen is started, and nothing follows it.
        assertNull(started());
    }

    private void logIn(String user, String password) throws Exception {
        // Fills the user and password fields of the latest prompt and confirms it, then settles so
        // the check finishes.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) prompt.findViewById(R.id.user_edit_text)).setText(user);
        ((TextView) prompt.findViewById(R.id.password_edit_text)).setText(password);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.settle();
    }

    /** An API-lockdown app asks for user and password, asks again after a wrong one, keeps the key; its 2 buttons make 2 columns. */
    @Test
    public void lockdownLoginChecksTheUser() throws Exception {
        // Child 1749 is a lockdown app. Opening its home screen first sends the user back to the
        // splash, with the no-delay flag set.
        choose(1749);
        LandingActivity locked = open(LandingActivity.class, null);
        Intent back = started();
        assertEquals(true, back.getBooleanExtra(MyEventAppActivity.EXTRA_NO_SPLASH_DELAY, false));
        MyEventAppActivity splash = open(MyEventAppActivity.class, back);
        // The splash shows the members-only login prompt.
        assertEquals("Members only", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        logIn("carol", "wrong");
        AlertDialog invalid = ShadowAlertDialog.getLatestAlertDialog();
        // A wrong password brings up a dialog with the invalid-password title. After it is
        // confirmed, the prompt can be answered again.
        assertEquals(splash.getString(R.string.api_lockdown_invalid_password), shadowOf(invalid).getTitle());
        invalid.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.settle();
        logIn("carol", "carol-pw");
        // The key from a successful login is saved under app id 1749.
        assertEquals("key-carol-5001", appState.getSavedUserAuthData(1749).getKey());

        LandingActivity home = open(LandingActivity.class, started());
        assertEquals(locked.getClass(), home.getClass());
        assertNotNull(Start.find(home.getWindow().getDecorView(), "Members"));
        TableLayout rows = (TableLayout) home.findViewById(R.id.landing_buttons);
        // The two landing buttons fit in one table row of two cells, and the separate last-row
        // container stays GONE.
        assertEquals(1, rows.getChildCount());
        assertEquals(2, ((TableRow) rows.getChildAt(0)).getChildCount());
        assertEquals(View.GONE, home.findViewById(R.id.landing_buttons_lastrow).getVisibility());
        // The user auth service must still be running once the home screen is shown.
        assertEquals(true, UserAuthService.getInstance(app).isRunning());
    }
}
