package com.miretra.mea2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.miretra.mea.app.R;
import com.miretra.mea2.Start;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyEventAppActivityTest extends HomeFixture {

    private String childTitle(ListView list, int row) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.child_title)).getText().toString();
    }

    /** J1: after its welcome delay the splash lists the root app's children, and a choice leads home. */
    @Test
    public void splashLeadsThroughChildListAndLoginToHome() throws Exception {
        choose(-1);
        MyEventAppActivity splash = open(MyEventAppActivity.class, null);
        View list = splash.findViewById(R.id.children_list_container);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Start.settle();
        assertEquals(View.VISIBLE, list.getVisibility());
        ListView children = (ListView) splash.findViewById(R.id.children_list);
        assertEquals("Festival B", childTitle(children, 0));
        assertEquals("Festival C", childTitle(children, 1));

        children.getAdapter().getView(0, null, children).performClick();
        Intent login = nextStarted();
        assertEquals(DelegateInternalLoginActivity.class.getName(), login.getComponent().getClassName());
        shadowOf(splash).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("is_guest", true));
        assertEquals(LandingActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(1748, appState.getAppId());
    }

    /** The home screen's way back passes noSplashDelay=true: the splash then moves on without waiting. */
    @Test
    public void noSplashDelaySkipsTheWait() throws Exception {
        choose(-1);
        MyEventAppActivity splash = open(MyEventAppActivity.class,
                new Intent(app, MyEventAppActivity.class).putExtra(MyEventAppActivity.EXTRA_NO_SPLASH_DEAY, true));
        assertEquals(View.VISIBLE, splash.findViewById(R.id.children_list_container).getVisibility());
    }

    /** A language the festival lacks falls back to its first one; a listed one stays. */
    @Test
    public void unlistedLanguageFallsBackToTheFirst() throws Exception {
        appState.setPreferredLanuage("zz");
        open(MyEventAppActivity.class, null);
        assertEquals("en", appState.getPreferredLanguage());
        appState.setPreferredLanuage("fr");
        open(MyEventAppActivity.class, null);
        assertEquals("fr", appState.getPreferredLanguage());
    }

    /** A chosen child app of the root opens its home straight away, without the list. */
    @Test
    public void chosenChildAppSkipsTheList() throws Exception {
        choose(1748);
        MyEventAppActivity splash = open(MyEventAppActivity.class,
                new Intent(app, MyEventAppActivity.class).putExtra(MyEventAppActivity.EXTRA_NO_SPLASH_DEAY, true));
        assertEquals(View.GONE, splash.findViewById(R.id.children_list_container).getVisibility());
        Intent next = nextStarted();
        assertEquals(1748, appState.getAppId());
        assertEquals(DelegateExternalLoginActivity.class.getName(), next.getComponent().getClassName());
        assertNull(nextStarted());
    }
}
