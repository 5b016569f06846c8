package com.miretra.mea2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Counter;
import com.miretra.mea2.models.DataUpdateResult;
import com.miretra.mea2.models.HttpNotAuthorizedException;
import com.miretra.mea2.models.StatsData;
import com.miretra.mea2.models.UserAuthData;
import com.miretra.mea2.models.UserData;
import com.miretra.mea2.services.CmsService;
import com.miretra.mea2.services.DataSynchronizer;
import com.miretra.mea2.services.StringConverter;
import com.miretra.mea2.services.TypedJsonString;
import com.miretra.mea2.services.UserAuthService;
import com.miretra.standin.StandInServer;
import com.miretra.util.JSONUtils;
import com.miretra.util.network.NetworkUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/** AppState, DataSynchronizer, StatsData, UserData and UserAuthService against the stand-in server. */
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
        appState.setPreferredLanuage("en");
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

    private static CmsService cms() {
        return new RestAdapter.Builder().setConverter(new StringConverter())
                .setEndpoint(NetworkUtils.serverUrl("https://cms.example")).build().create(CmsService.class);
    }

    private static <T> Callback<T> into(final AtomicReference<Object> outcome) {
        return new Callback<T>() {
            @Override
            public void success(T value, Response response) {
                outcome.set(value);
            }

            @Override
            public void failure(RetrofitError error) {
                outcome.set(error);
            }
        };
    }

    /** J9 */
    @Test
    public void backgroundSyncTellsListenersWhatChanged() throws Exception {
        assertFalse(load().findPageById(203).hasTag(405));
        AtomicReference<Object> reply = new AtomicReference<>();
        cms().updatePage(1747, 54, 203, new TypedJsonString("{\"tagIds\":[401,405]}"), into(reply));
        assertTrue(await(reply::get) instanceof String);

        AtomicReference<DataUpdateResult> told = new AtomicReference<>();
        appState.addListener(told::set);
        sync();
        DataUpdateResult result = await(told::get);

        assertTrue(result.isPagesChanged());
        assertFalse(result.isEventsChanged());
        assertTrue(result.getAppData().findPageById(203).hasTag(405));
        assertTrue(appState.loadData().findPageById(203).hasTag(405));
    }

    /** J32 */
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

    /** J33 */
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
        // The push's own write of the user file may still be under way.
        assertTrue(await(() -> new UserData(context, appData.getFestival()).isFavouritePage(202) ? true : null));
    }

    /** J2: the CMS checks the user; the poller keeps the user it accepts. */
    @Test
    public void getUserChecksCredentials() throws Exception {
        AtomicReference<Object> refused = new AtomicReference<>();
        cms().getUser(1749, 54, NetworkUtils.getBasicAuthString("carol", "wrong"), into(refused));
        assertEquals(403, ((RetrofitError) await(refused::get)).getResponse().getStatus());

        UserAuthService service = UserAuthService.getInstance(context);
        service.start(1749, "carol", "carol-pw");
        UserAuthData user = await(() -> appState.getSavedUserAuthData(1749));
        service.stop();
        assertEquals("key-carol-5001", user.getKey());
    }

    /** The data of a locked-down app needs the saved user key; a refused key gives onNotAuthorized. */
    @Test
    public void lockedDownDataNeedsTheUserKey() throws Exception {
        appState.setAppId(1749);
        appState.saveUserAuthData(1749, UserAuthData.fromString("{\"key\":\"key-carol-5001\"}"));
        AppData appData = load();
        assertEquals(1749, appData.getFestival().getId());

        appData.setUserKey("expired");
        AtomicReference<Object> outcome = new AtomicReference<>();
        appState.reloadData(new AppState.AppDataReloadTaskListener() {
            @Override
            public void onError(Exception e) {
                outcome.set(e);
            }

            @Override
            public void onComplete(DataUpdateResult result) {
                outcome.set("complete");
            }

            @Override
            public void onNotAuthorized(HttpNotAuthorizedException e, AppData data) {
                outcome.set(e);
            }
        }, false);
        assertTrue(await(outcome::get) instanceof HttpNotAuthorizedException);
    }
}
