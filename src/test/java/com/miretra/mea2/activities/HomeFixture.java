package com.miretra.mea2.activities;

import com.miretra.mea2.TestProcess;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.miretra.mea2.AppState;
import com.miretra.mea2.Start;
import com.miretra.standin.StandInServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The home tests' device: the stand-in server, the app pointed at it, permissions granted. */
public abstract class HomeFixture {
    protected StandInServer server;
    protected Application app;
    protected AppState appState;

    @Before
    public void startServer() throws Exception {
        TestProcess.reset();
        server = StandInServer.start(0, new File("stubs/server/data"));
        System.setProperty("mea.server", "http://127.0.0.1:" + server.port());
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CALENDAR, Manifest.permission.ACCESS_COARSE_LOCATION);
        appState = new AppState(app);
        appState.setPreferredLanuage("en");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected <T extends Activity> T open(Class<T> type, Intent intent) throws Exception {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        Start.settle();
        return activity;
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

    protected Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    protected void tap(Activity activity, String title) throws Exception {
        Start.find(activity.getWindow().getDecorView(), title).performClick();
        Start.settle();
    }
}
