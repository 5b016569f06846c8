package com.miretra.mea2.activities;

import com.miretra.mea2.TestProcess;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.miretra.mea2.AppState;
import com.miretra.standin.StandInServer;

import java.io.File;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test base for the screens of app 1747 on the stand-in server (started on a free port, the app
 * pointed at it through mea.server).
 */
abstract class ServedScreens {
    static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start(0, new File("stubs/server/data"));
        System.setProperty("mea.server", "http://127.0.0.1:" + server.port());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void chooseApp() throws Exception {
        TestProcess.reset();
        new AppState(RuntimeEnvironment.getApplication()).setAppId(1747);
    }

    static String base() {
        return "http://127.0.0.1:" + server.port();
    }

    /** Starts the screen and lets it load its data. */
    static <T extends Activity> T open(Class<T> type, Intent intent) throws InterruptedException {
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return screen;
    }

    static Intent intent(Class<? extends Activity> type) {
        return new Intent(RuntimeEnvironment.getApplication(), type);
    }

    /** The next screen that was started, else null. */
    static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Idles the main looper until it stays empty for half a second of real time (network replies). */
    static void settle() throws InterruptedException {
        for (int quiet = 0; quiet < 10; ) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                quiet++;
                Thread.sleep(50);
            } else {
                quiet = 0;
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }
}
