package com.miretra.mea2.activities;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;

import com.miretra.mea2.AppState;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** The home tests' device: the stand-in server, the app pointed at it, permissions granted. */
public abstract class HomeFixture extends ServedScreens {
    protected Application app;
    protected AppState appState;

    @Before
    public void grantPermissions() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CALENDAR, Manifest.permission.ACCESS_COARSE_LOCATION);
        appState = new AppState(app);
        appState.setPreferredLanguage("en");
    }

    /** Chooses the app (-1: none) and loads its data from this test's server. */
    protected void choose(long appId) throws Exception {
        appState.setAppId(appId);
        appState.refresh(true);
    }

    /** The home screen of the app, as a guest. */
    protected LandingActivity landing(long appId) throws Exception {
        choose(appId);
        return open(LandingActivity.class, null);
    }

    protected void tap(Activity activity, String title) throws Exception {
        click(activity.getWindow().getDecorView(), title);
    }
}
