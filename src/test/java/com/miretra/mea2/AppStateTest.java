package com.miretra.mea2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Counter;
import com.miretra.mea2.models.StatsData;
import com.miretra.mea2.models.UserData;
import com.miretra.mea2.services.DataSynchronizer;
import com.miretra.standin.StandInServer;
import com.miretra.util.JSONUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** AppState, DataSynchronizer, StatsData and UserData against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AppStateTest {

    private StandInServer server;
    private Context context;
    private AppState appState;

    @Before
    public void setUp() throws Exception {
        TestProcess.reset();
        startServer();
        context = RuntimeEnvironment.getApplication();
        appState = new AppState(context);
        appState.setPreferredLanguage("en");
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("mea.server");
    }

    private void startServer() throws Exception {
        server = StandInServer.start(0, new File("stubs/server/data"));
        System.setProperty("mea.server", "http://127.0.0.1:" + server.port());
    }

    private static <T> T await(Supplier<T> value) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (value.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull("timed out", value.get());
        return value.get();
    }

    private AppData load() throws InterruptedException {
        AtomicReference<AppData> loaded = new AtomicReference<>();
        appState.loadData(loaded::set);
        return await(loaded::get);
    }

    private static void sync() {
        ServiceController<DataSynchronizer> synchronizer = Robolectric.buildService(DataSynchronizer.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        synchronizer.destroy();
    }

    @Test
    public void statsAreUploadedAndKeptWhenTheUploadFails() throws Exception {
        StatsData stats = appState.getStats();
        Method upload = StatsData.class.getDeclaredMethod("onTimerElapsed");
        upload.setAccessible(true);
        stats.getCounter(Counter.Type.APP_LAUNCH, 1747).increment();
        stats.getCounter(Counter.Type.APP_LAUNCH, 1747).increment();
        server.stop();
        upload.invoke(stats);
        assertEquals(2, JSONUtils.loadJSONObjectFromFile(context, "stats_1747.json").getInt("app:launch:1747"));

        startServer();
        stats.getCounter(Counter.Type.MAP).increment();
        upload.invoke(stats);
        Map<String, String> form = server.statsUploads().get(0);
        Map<String, String> counts = new HashMap<>();
        for (int i = 1; form.containsKey("key" + i); i++) {
            counts.put(form.get("key" + i), form.get("value" + i));
        }
        assertEquals("2", counts.get("app:launch:1747"));
        assertEquals("1", counts.get("map"));
        assertEquals(0, JSONUtils.loadJSONObjectFromFile(context, "stats_1747.json").length());
    }

    @Test
    public void pageValuesArePushedAndFavouritesKept() throws Exception {
        AppData appData = load();
        UserData user = appState.getUser();
        user.setPageValue(201, "email", "ann@example.org");
        user.addFavouritePage(appData.findPageById(202));
        sync();

        String pushed = await(() -> server.pageDataPushes().isEmpty() ? null : server.pageDataPushes().values().iterator().next());
        assertEquals(201, new JSONArray(pushed).getJSONObject(0).getLong("pageId"));
        assertEquals("ann@example.org", new JSONArray(pushed).getJSONObject(0).getString("value"));
        // Only read the user file until the push's own write of it is done: a second UserData would write it.
        await(() -> { JSONObject file = JSONUtils.loadJSONObjectFromFile(context, "user1747.json");
                      return file != null && file.has("lastPushed") ? file : null; });
        assertTrue(new UserData(context, appData.getFestival()).isFavouritePage(202));
    }
}
