package com.miretra.mea2.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.miretra.mea2.AppState;
import com.miretra.mea2.Start;
import com.miretra.mea2.TestProcess;
import com.miretra.standin.StandInServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test base for the screens of app 1747 on the stand-in server (started on a free port for each test,
 * the app pointed at it through mea.server).
 */
abstract class ServedScreens {
    static StandInServer server;

    @Before
    public void startServer() throws Exception {
        TestProcess.reset();
        server = StandInServer.start(0, new File("stubs/server/data"));
        System.setProperty("mea.server", base());
        useApp(1747);
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("mea.server");
    }

    /** Serves a copy of the data folder, its JSON files' text replaced, instead of the shipped one. */
    static Path serveCopy(String text, String replacement) throws Exception {
        Path from = Paths.get("stubs/server/data");
        Path to = Files.createTempDirectory("data");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path copy = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(copy);
                } else if (file.toString().endsWith(".json")) {
                    String json = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
                    Files.write(copy, json.replace(text, replacement).getBytes(StandardCharsets.UTF_8));
                } else {
                    Files.copy(file, copy);
                }
            }
        }
        server.stop();
        server = StandInServer.start(0, to.toFile());
        System.setProperty("mea.server", base());
        return to;
    }

    /** The app chosen on the splash screen. */
    static void useApp(long appId) {
        new AppState(RuntimeEnvironment.getApplication()).setAppId(appId);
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

    /** The next screen that was started (Robolectric hands the newest first), else null. */
    static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Idles the main looper until it stays empty a while (network replies come from other threads). */
    static void settle() throws InterruptedException {
        Start.settle();
    }

    /** Settles until the condition holds, for at most ten seconds. */
    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 20 && !condition.call(); i++) {
            settle();
        }
    }

    /** Taps the shown view with this text. */
    static void click(View root, String text) throws Exception {
        View view = Start.find(root, text);
        if (view == null) {
            throw new AssertionError("Nothing shows " + text);
        }
        view.performClick();
        settle();
    }
}
