/*
 * Keeps the app's settings and per-app records in one private preferences file, and keeps
 * process-wide caches of loaded data, stats and user data, so every AppState built from a Context
 * sees the same state. The data for the current app and language comes from the memory map, else
 * its JSON file, else a download that refresh merges and saves. Loads and reloads run one at a
 * time on a single background thread and report on the main thread. Favourite events are kept per
 * app in a table whose records hold a calendar event id, and changing them adds or removes device
 * calendar entries.
 */
package com.miretra.mea2;

import android.app.Activity;
import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.gson.Gson;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.DataUpdateResult;
import com.miretra.mea2.models.Event;
import com.miretra.mea2.models.Festival;
import com.miretra.mea2.models.ReminderManager;
import com.miretra.mea2.models.HttpNotAuthorizedException;
import com.miretra.mea2.models.IFestivalPlacesCoordinates;
import com.miretra.mea2.models.StatsData;
import com.miretra.mea2.models.UserAuthData;
import com.miretra.mea2.models.UserData;
import com.miretra.mea2.models.checkin.DelegatesChatCheckInInfo;
import com.miretra.mea2.models.local.FavouriteEventsTable;
import com.miretra.util.IOUtils;
import com.miretra.util.network.NetworkUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The app's state. It is created wherever it is needed, so everything it holds lives in the
 * shared preferences, in files, or in the per-process caches below: the loaded data per app and
 * language, one StatsData per app, one UserData per root festival, and the data listeners.
 * <p>
 * The data of an app comes from {@code GET https://api.example/festival/{appId}/api/v54/data?lang=..&since=..}
 * (whole with since=0, else only what changed since the newest lastUpdated held), sent with the
 * header X-User-Key when the data holds a user key. The four hosts the app names are pointed at
 * another server by the Java system property {@code mea.server} (see NetworkUtils.serverUrl).
 */
public class AppState {

    /**
     * Called by loadData(listener) on the calling thread when the data is already in memory,
     * otherwise later on the main thread; it is not called at all when neither the file nor a
     * download yields data.
     */
    public interface OnAppDataLoadedListener {
        void onAppDataLoad(AppData appData);
    }

    /**
     * For each reloadData request exactly one of these three runs, on the main thread:
     * onNotAuthorized for a 401 or 403 answer, onError for any other failure, onComplete
     * otherwise.
     */
    public interface AppDataReloadTaskListener {
        void onError(Exception e);

        /** @param result null when the reload brought no change */
        void onComplete(DataUpdateResult result);

        /**
         * appData is whatever was held for the current app and language when the refusal came, and
         * is null when nothing was held yet.
         */
        void onNotAuthorized(HttpNotAuthorizedException e, AppData appData);
    }

    /** A pending e-mail confirmation of a delegate's page. */
    public static class EmailConfirmationData {
        private final String confirmationCode;
        private final String email;
        private final long delegatePageId;
        private final String delegatePageTitle;

        public EmailConfirmationData(String confirmationCode, String email, long delegatePageId, String delegatePageTitle) {
            this.confirmationCode = confirmationCode;
            this.email = email;
            this.delegatePageId = delegatePageId;
            this.delegatePageTitle = delegatePageTitle;
        }

        public String getConfirmationCode() {
            return confirmationCode;
        }

        public String getEmail() {
            return email;
        }

        public long getDelegatePageId() {
            return delegatePageId;
        }

        public String getDelegatePageTitle() {
            return delegatePageTitle;
        }
    }

    /** The app whose data is loaded before any app is chosen; its children are the other apps. */
    public static final long ROOT_APP_ID = 1747;

    private static final String TAG = "AppState";
    /**
     * Every instance opens this same private file, so all instances share one set of settings.
     */
    private static final String PREFERENCES = "AppState";
    private static final String DATA_HOST = "https://api.example";
    /**
     * Like the data host, this passes through NetworkUtils.serverUrl before the chat page
     * addresses are built.
     */
    private static final String CHAT_HOST = "https://mea.miretra.net";

    /**
     * Keyed by dataKey, for example "12_en". Every read and write holds this map's lock, and the
     * one instance per key is shared by all AppState objects in the process.
     */
    private static final Map<String, AppData> DATA = new HashMap<>();
    /**
     * Keyed by the data app id and guarded by its own lock, like DATA.
     */
    private static final Map<Long, StatsData> STATS = new HashMap<>();
    /**
     * Keyed by the root festival's id, so the children of one parent share a single UserData.
     */
    private static final Map<Long, UserData> USERS = new HashMap<>();
    /**
     * Copy-on-write, so notifyListeners can walk the list on the main thread while other threads
     * add or remove listeners; each walk sees the list as it was when the walk began.
     */
    private static final List<AppData.AppDataListener> LISTENERS = new CopyOnWriteArrayList<>();
    /**
     * A single thread, so loadData(listener) and reloadData tasks run one at a time, in the order
     * they were submitted.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Held for the whole of refresh, so refreshes started from different threads, including
     * callers outside EXECUTOR, never download and merge into the same data at once.
     */
    private static final Object REFRESH_LOCK = new Object();
    /**
     * Static and not saved anywhere, so it lasts only as long as the process and starts at -1.
     */
    private static long lastButtonId = -1;
    /** How long before a favourite event the device calendar reminds the user. */
    private static final long REMINDER_MINUTES = 15;

    private final Context context;
    private final SharedPreferences preferences;

    public AppState(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static long getLastButtonId() {
        return lastButtonId;
    }

    public static void setLastButtonId(long buttonId) {
        lastButtonId = buttonId;
    }

    // ---- App and language

    /** @return the chosen app, or -1 when none is chosen yet */
    public long getAppId() {
        return preferences.getLong("appId", -1);
    }

    public void setAppId(long appId) {
        preferences.edit().putLong("appId", appId).apply();
    }

    /** The app whose data is shown: the chosen one, else the root app. */
    private long getDataAppId() {
        long appId = getAppId();
        // With no app chosen (-1), the data of ROOT_APP_ID is used; with app 12 chosen, app 12's
        // data is used.
        return appId == -1 ? ROOT_APP_ID : appId;
    }

    public int getAppAutoselectTimeout() {
        return preferences.getInt("appAutoselectTimeout", 0);
    }

    public void setAppAutoselectTimeout(int timeout) {
        preferences.edit().putInt("appAutoselectTimeout", timeout).apply();
    }

    public String getPreferredLanguage() {
        // Without a stored choice, the default locale's language is read on each call.
        // refreshLocale sets that default to the preferred language, so later calls keep returning
        // it.
        return preferences.getString("preferredLanguage", Locale.getDefault().getLanguage());
    }

    public void setPreferredLanguage(String language) {
        // A new language selects another DATA entry and another data file on the next loadData;
        // resources only follow after refreshLocale.
        preferences.edit().putString("preferredLanguage", language).apply();
    }

    /** Applies the preferred language to the app's resources. */
    public void initLanguage() {
        refreshLocale();
    }

    public void refreshLocale() {
        // The locale is built from the language code alone, so any country part of the device
        // locale is dropped. Setting it as the default also changes what getPreferredLanguage
        // falls back to.
        Locale locale = new Locale(getPreferredLanguage());
        Locale.setDefault(locale);
        // Both the context's resources and the application's resources are updated, so strings
        // come out in the chosen language whichever of the two looks them up.
        updateLocale(context.getResources(), locale);
        if (context.getApplicationContext() != null) {
            updateLocale(context.getApplicationContext().getResources(), locale);
        }
    }

    @SuppressWarnings("deprecation")
    private static void updateLocale(Resources resources, Locale locale) {
        // The configuration is copied, so the resources' own object is not changed before
        // updateConfiguration applies the new locale.
        Configuration config = new Configuration(resources.getConfiguration());
        config.locale = locale;
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    // ---- Data

    private static String dataKey(long appId, String language) {
        // App 12 with language "en" gives "12_en"; dataFile uses the same string in the file name.
        return appId + "_" + language;
    }

    private File dataFile(long appId, String language) {
        // The file sits in the app's private files directory, for example appdata_12_en.json for
        // app 12 in English.
        return new File(context.getFilesDir(), "appdata_" + dataKey(appId, language) + ".json");
    }

    /** The data of the current app and language as held, or null when none is held yet. */
    public AppData loadData() {
        long appId = getDataAppId();
        String language = getPreferredLanguage();
        // The whole lookup holds the DATA lock, so two threads that miss the cache together cannot
        // both read the file and cache two different instances.
        synchronized (DATA) {
            AppData appData = DATA.get(dataKey(appId, language));
            if (appData == null) {
                appData = AppData.load(appId, language, dataFile(appId, language));
                // A null result is not cached, so a later call tries the file again.
                if (appData != null) {
                    DATA.put(dataKey(appId, language), appData);
                }
            }
            return appData;
        }
    }

    /**
     * Hands the data to the listener on the main thread: at once when it is in memory, else after
     * reading it from its file or, when there is none, downloading it.
     */
    public void loadData(final OnAppDataLoadedListener listener) {
        AppData cached;
        synchronized (DATA) {
            // Only the memory cache is checked on the calling thread; reading the file and
            // downloading are left to EXECUTOR.
            cached = DATA.get(dataKey(getDataAppId(), getPreferredLanguage()));
        }
        if (cached != null) {
            listener.onAppDataLoad(cached);
            return;
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                AppData appData = loadData();
                if (appData == null) {
                    try {
                        // refresh(true) downloads all the data and puts it into DATA, so the
                        // second loadData finds it. A failed download is only logged.
                        refresh(true);
                    } catch (Exception e) {
                        Log.e(TAG, "Could not download the app data", e);
                    }
                    appData = loadData();
                }
                if (appData != null) {
                    final AppData loaded = appData;
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onAppDataLoad(loaded);
                        }
                    });
                }
            }
        });
    }

    /**
     * Downloads the data in the background and reports on the main thread.
     *
     * @param fullReload download everything instead of only what changed
     */
    public void reloadData(final AppDataReloadTaskListener listener, final boolean fullReload) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // refresh returns null when nothing changed, and that null is passed on to
                    // onComplete.
                    final DataUpdateResult result = refresh(fullReload);
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onComplete(result);
                        }
                    });
                } catch (final HttpNotAuthorizedException e) {
                    // download throws this for a 401 or 403 answer. The data held so far, which
                    // may be null, is read on this background thread before the callback is
                    // posted.
                    final AppData appData = loadData();
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onNotAuthorized(e, appData);
                        }
                    });
                } catch (final Exception e) {
                    // Any other failure is logged and reported through onError, including the
                    // IOException and JSONException that refresh declares.
                    Log.w(TAG, "Could not reload the app data", e);
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(e);
                        }
                    });
                }
            }
        });
    }

    /**
     * Downloads and merges the data of the current app and language, and saves it. Runs on a
     * background thread.
     *
     * @return what changed, or null when nothing did
     */
    public DataUpdateResult refresh(boolean fullReload) throws IOException, JSONException {
        // The app and language are read once, before waiting for the lock, so the refresh works on
        // the app and language that were current when it was called, even if they change in the
        // meantime.
        long appId = getDataAppId();
        String language = getPreferredLanguage();
        synchronized (REFRESH_LOCK) {
            // The data is loaded inside the lock, so data left by a refresh that just finished is
            // reused rather than replaced.
            AppData appData = loadData();
            // Having no data forces a whole download: with fullReload false and nothing held,
            // since is still 0, just as for a full reload.
            boolean whole = fullReload || appData == null;
            if (appData == null) {
                appData = new AppData(appId, language, dataFile(appId, language));
                // A new data set starts with the user key saved for this app, so even the first
                // download sends X-User-Key when auth data was saved for the app.
                UserAuthData user = getSavedUserAuthData(appId);
                if (user != null) {
                    appData.setUserKey(user.getKey());
                }
            }
            // An update sends the newest lastUpdated held as since; for example, since=1500 asks
            // only for what changed after 1500. A whole download sends 0.
            String body = download(appId, language, whole ? 0 : appData.getMaxLastUpdated(), appData.getUserKey());
            Set<String> changed;
            // clear and merge run under the data's own lock, so code that synchronizes on this
            // AppData never sees it half done. clear runs first, so a whole download replaces the
            // old records instead of adding to them.
            synchronized (appData) {
                if (whole) {
                    appData.clear();
                }
                changed = appData.merge(new StringReader(body));
                // The time is recorded only after merge returns, so when download or merge throws,
                // the previous value stays.
                appData.setLastSuccessfulUpdate(System.currentTimeMillis());
            }
            // The save runs outside the data's lock but still inside REFRESH_LOCK, so no other
            // refresh writes the file at the same moment.
            appData.save();
            synchronized (DATA) {
                // This makes a newly created data set visible to loadData; for data that was
                // already held, the same object is stored again.
                DATA.put(dataKey(appId, language), appData);
            }
            // An empty set from merge becomes null, so callers can treat null as "no change".
            return changed.isEmpty() ? null : new DataUpdateResult(appData, changed, false);
        }
    }

    private static String download(long appId, String language, long since, String userKey) throws IOException {
        // Only the language is URL-encoded, since the app id and since are numbers. For app 12,
        // language en and since 0, the path is /festival/12/api/v54/data?lang=en&since=0.
        URL url = new URL(NetworkUtils.serverUrl(DATA_HOST) + "/festival/" + appId + "/api/v54/data?lang="
                + Uri.encode(language) + "&since=" + since);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // The connection allows 15 seconds to connect and 60 seconds per read; a timeout arrives
        // as an IOException.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(60000);
        if (userKey != null) {
            connection.setRequestProperty("X-User-Key", userKey);
        }
        try {
            int status = connection.getResponseCode();
            // 401 and 403 are kept apart from other failures so that reloadData can send them to
            // onNotAuthorized.
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN) {
                throw new HttpNotAuthorizedException(status, "Not authorized for the data of app " + appId);
            }
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " for " + url);
            }
            InputStream in = connection.getInputStream();
            try {
                // The whole body is read into memory and decoded as UTF-8 before merge parses it.
                return new String(IOUtils.readFullBytes(in), "UTF-8");
            } finally {
                in.close();
            }
        } finally {
            // The stream is closed and the connection disconnected even when reading throws.
            connection.disconnect();
        }
    }

    /** The newest lastUpdated of the data held, 0 when none is held. */
    public long getDataLastUpdated() {
        AppData appData = loadData();
        return appData == null ? 0 : appData.getMaxLastUpdated();
    }

    public void addListener(AppData.AppDataListener listener) {
        // A listener that is already registered is not added again, so it hears about each change
        // only once.
        if (!LISTENERS.contains(listener)) {
            LISTENERS.add(listener);
        }
    }

    public void removeListener(AppData.AppDataListener listener) {
        LISTENERS.remove(listener);
    }

    /** Tells every registered listener, on the main thread. */
    public static void notifyListeners(final DataUpdateResult result) {
        // The method is static, so it needs no instance. The listeners run later on the main
        // thread, in the order they were added.
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (AppData.AppDataListener listener : LISTENERS) {
                    listener.onAppDataChanged(result);
                }
            }
        });
    }

    private static void runOnMainThread(Runnable runnable) {
        // The runnable is posted to the main looper, so it runs after the current main-thread
        // work, even when this is called from the main thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    // ---- Stats and user data

    /** The stats of the current app, one instance per app in the process. */
    public StatsData getStats() {
        long appId = getDataAppId();
        synchronized (STATS) {
            StatsData stats = STATS.get(appId);
            if (stats == null) {
                // The application context is used because the StatsData stays in a static map
                // longer than any single activity.
                stats = new StatsData(context.getApplicationContext(), appId);
                STATS.put(appId, stats);
            }
            return stats;
        }
    }

    /** The user's data of the current root festival, or null before any data is held. */
    public UserData getUser() {
        AppData appData = loadData();
        Festival festival = appData == null ? null : appData.getFestival();
        if (festival == null) {
            return null;
        }
        // A festival 42 whose parent is 7 is keyed by 7; a festival without a parent is keyed by
        // its own id.
        long rootId = festival.getParent() == null ? festival.getId() : festival.getParent().getId();
        synchronized (USERS) {
            UserData user = USERS.get(rootId);
            if (user == null) {
                // The UserData is built with whichever festival first asks for the root's entry.
                user = new UserData(context.getApplicationContext(), festival);
                USERS.put(rootId, user);
            }
            return user;
        }
    }

    // ---- Splash, calendar, check-in

    public URL getSplashScreenURL() {
        String url = preferences.getString("splashScreenUrl", null);
        try {
            // A stored string that is not a valid URL gives null instead of an exception.
            return url == null ? null : new URL(url);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public void setSplashScreenURL(URL url) {
        // A null value removes the key, as SharedPreferences does for null strings.
        preferences.edit().putString("splashScreenUrl", url == null ? null : url.toString()).apply();
    }

    public long getFavoriteCalendar() {
        return preferences.getLong("favoriteCalendar", -1);
    }

    public void setFavoriteCalendar(long calendarId) {
        preferences.edit().putLong("favoriteCalendar", calendarId).apply();
    }

    /** @return 0 when not checked in, 1 anonymously, 2 with Facebook */
    public int getCheckedInSource() {
        return preferences.getInt("checkedInSource", 0);
    }

    public void setCheckedInSource(int source) {
        preferences.edit().putInt("checkedInSource", source).apply();
    }

    public boolean isCheckedIn() {
        // Any nonzero source counts as checked in.
        return getCheckedInSource() != 0;
    }

    public String getFacebookUserId() {
        return preferences.getString("facebookUserId", null);
    }

    public void setFacebookUserId(String userId) {
        preferences.edit().putString("facebookUserId", userId).apply();
    }

    // ---- Delegates

    public DelegatesChatCheckInInfo getDelegatesChatCheckInInfo() {
        // Gson returns null for the null that a missing key reads as, so this stays null until
        // info is saved.
        return new Gson().fromJson(preferences.getString("delegatesChatCheckInInfo", null), DelegatesChatCheckInInfo.class);
    }

    public void setDelegatesChatCheckInInfo(DelegatesChatCheckInInfo info) {
        preferences.edit().putString("delegatesChatCheckInInfo", info == null ? null : new Gson().toJson(info)).apply();
    }

    public DelegatesChatCheckInInfo getSavedGroupChatRegistration() {
        return new Gson().fromJson(preferences.getString("groupChatRegistration", null), DelegatesChatCheckInInfo.class);
    }

    public void saveGroupChatRegistration(DelegatesChatCheckInInfo registration) {
        preferences.edit().putString("groupChatRegistration", registration == null ? null : new Gson().toJson(registration)).apply();
    }

    /** The web page of the chat between two delegates' pages. */
    public static String createChatRoomUrl(long selfPageId, long otherPageId, String selfName, long appId) {
        // Only the name is URL-encoded. Pages 3 and 8 with the name "A B" in app 12 give
        // /festival/12/chat/user?self=3&other=8&name=A%20B.
        return NetworkUtils.serverUrl(CHAT_HOST) + "/festival/" + appId + "/chat/user?self=" + selfPageId
                + "&other=" + otherPageId + "&name=" + Uri.encode(selfName);
    }

    /** The web page of a page's group chat. */
    public static String createGroupChatRoomUrl(long selfId, long pageId, String name, long appId) {
        // Built the same way as createChatRoomUrl, with the group's page passed as page= instead
        // of another delegate's page.
        return NetworkUtils.serverUrl(CHAT_HOST) + "/festival/" + appId + "/chat/group?self=" + selfId
                + "&page=" + pageId + "&name=" + Uri.encode(name);
    }

    public EmailConfirmationData getEmailConfirmationData() {
        // The code alone decides whether a confirmation is pending; the other three keys fall back
        // to null and 0.
        String code = preferences.getString("emailConfirmation.code", null);
        if (code == null) {
            return null;
        }
        return new EmailConfirmationData(code, preferences.getString("emailConfirmation.email", null),
                preferences.getLong("emailConfirmation.pageId", 0), preferences.getString("emailConfirmation.pageTitle", null));
    }

    public void setEmailConfirmationData(String code, String email, long pageId, String pageTitle) {
        // All four keys are written in one edit, so they are applied together;
        // clearEmailConfirmationData removes the same four.
        preferences.edit().putString("emailConfirmation.code", code).putString("emailConfirmation.email", email)
                .putLong("emailConfirmation.pageId", pageId).putString("emailConfirmation.pageTitle", pageTitle).apply();
    }

    public void clearEmailConfirmationData() {
        preferences.edit().remove("emailConfirmation.code").remove("emailConfirmation.email")
                .remove("emailConfirmation.pageId").remove("emailConfirmation.pageTitle").apply();
    }

    // ---- User authentication

    public UserAuthData getSavedUserAuthData(long appId) {
        // Stored per app under keys such as userAuth_12. refresh reads this to give a new data set
        // its user key.
        return UserAuthData.fromString(preferences.getString("userAuth_" + appId, null));
    }

    public void saveUserAuthData(long appId, UserAuthData user) {
        preferences.edit().putString("userAuth_" + appId, user == null ? null : user.toString()).apply();
    }

    public void saveFestivalPassword(long appId, String password) {
        preferences.edit().putString("festivalPassword_" + appId, password).apply();
    }

    // ---- Favourite events

    public FavouriteEventsTable getSavedFavouriteEventsData(long appId) {
        FavouriteEventsTable table = FavouriteEventsTable.fromJson(preferences.getString("favouriteEvents_" + appId, null));
        // The result is never null: when fromJson gives null, an empty table is returned for
        // callers to fill and save.
        return table == null ? new FavouriteEventsTable() : table;
    }

    private void saveFavouriteEventsData(long appId, FavouriteEventsTable table) {
        preferences.edit().putString("favouriteEvents_" + appId, table.toJson()).apply();
    }

    public boolean isFavouriteEvent(Event event) {
        return isFavouriteEvent(event.getId());
    }

    /** True for a favourite event that is not declined. */
    public boolean isFavouriteEvent(long eventId) {
        FavouriteEventsTable.EventRecord record = getSavedFavouriteEventsData(getDataAppId()).getFavouriteEventData(eventId);
        // A declined record still exists but does not count as a favourite; getEventAcceptState is
        // what tells the two apart.
        return record != null && !record.isDeclined();
    }

    /** @return null when the user has neither accepted nor declined the event */
    public Event.State getEventAcceptState(Event event) {
        FavouriteEventsTable.EventRecord record = getSavedFavouriteEventsData(getDataAppId()).getFavouriteEventData(event.getId());
        if (record == null) {
            return null;
        }
        return record.isDeclined() ? Event.State.DECLINED : Event.State.ACCEPTED;
    }

    /** @return whether the event is a favourite now */
    public boolean toggleFavouriteEvent(Event event, long delegateId) {
        long appId = getDataAppId();
        FavouriteEventsTable table = getSavedFavouriteEventsData(appId);
        // The toggle goes by isFavouriteEvent, so a declined event counts as not favourite and is
        // made a favourite again with a fresh record.
        boolean favourite = !isFavouriteEvent(event.getId());
        if (favourite) {
            table.addFavouriteEvent(event, new FavouriteEventsTable.EventRecord(0));
        } else {
            // The calendar entry is removed first, while the record holding its id is still in the
            // table.
            removeFromCalendar(table.getFavouriteEventData(event.getId()));
            table.removeFavouriteEvent(event.getId());
        }
        // The table is saved before addToCalendar, because its insert reads the saved table to
        // find the record and store the calendar event id in it.
        saveFavouriteEventsData(appId, table);
        if (favourite) {
            addToCalendar(event);
        }
        getStats().trackFavoriteEvent(event.getId(), delegateId, favourite);
        return favourite;
    }

    /** Keeps the event as accepted or declined. */
    public void addFavouriteEvent(long delegateId, Event event, boolean addToCalendar, boolean declined, boolean trackStats) {
        long appId = getDataAppId();
        FavouriteEventsTable table = getSavedFavouriteEventsData(appId);
        // An existing record is reused, so its calendar event id survives a switch between
        // accepted and declined.
        FavouriteEventsTable.EventRecord record = table.getFavouriteEventData(event.getId());
        if (record == null) {
            record = new FavouriteEventsTable.EventRecord(0);
        }
        record.setDeclined(declined);
        // Declining with addToCalendar set removes the calendar entry and clears the stored id.
        // Without addToCalendar, a declined record keeps its id.
        if (addToCalendar && declined) {
            removeFromCalendar(record);
            record.setCalEventId(0);
        }
        table.addFavouriteEvent(event, record);
        saveFavouriteEventsData(appId, table);
        // An entry is added only for an accepted event that has no calendar entry yet, so
        // accepting twice does not create two entries.
        if (addToCalendar && !declined && record.getCalEventId() <= 0) {
            addToCalendar(event);
        }
        if (trackStats) {
            getStats().trackFavoriteEvent(event.getId(), delegateId, !declined);
        }
    }

    /**
     * Writes a favourite event into the device calendar with a reminder, in the calendar the user
     * chose once, and keeps the calendar's event id in the event's record. The calendar permission
     * is asked for first when it is missing.
     */
    private void addToCalendar(final Event event) {
        // Only an Activity can ask for the permission. When the permission is missing, this
        // requests it and returns without writing an entry, leaving the event a favourite with no
        // calendar id. A context that is not an Activity goes straight on.
        if (context instanceof Activity && ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) context,
                    new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}, 0);
            return;
        }
        Runnable insert = new Runnable() {
            @Override
            public void run() {
                // getFavoriteCalendar is read when the insert runs, not when the runnable is
                // created.
                long calEventId = new ReminderManager(context, getFavoriteCalendar())
                        .insertEventWithReminder(event, REMINDER_MINUTES);
                long appId = getDataAppId();
                // The table is read again here instead of taken from the caller, so the id is
                // stored in the latest saved table; if the record is gone by then, nothing is
                // stored.
                FavouriteEventsTable table = getSavedFavouriteEventsData(appId);
                FavouriteEventsTable.EventRecord record = table.getFavouriteEventData(event.getId());
                if (record != null) {
                    record.setCalEventId(calEventId);
                    saveFavouriteEventsData(appId, table);
                }
            }
        };
        // With no calendar chosen, the insert is handed to askUserForCalendar; otherwise it runs
        // at once on this thread.
        if (getFavoriteCalendar() == ReminderManager.INVALID_CALENDAR_ID) {
            ReminderManager.askUserForCalendar(context, insert);
        } else {
            insert.run();
        }
    }

    private void removeFromCalendar(FavouriteEventsTable.EventRecord record) {
        // Only positive ids stand for a calendar entry; 0 means none was made.
        if (record != null && record.getCalEventId() > 0) {
            new ReminderManager(context, getFavoriteCalendar()).removeEvent(record.getCalEventId());
        }
    }

    /** Makes the favourites of the current app those of the user the server sent. */
    public void setFavouriteEvents(Set<Long> eventIds, long userId) {
        long appId = getDataAppId();
        AppData appData = loadData();
        FavouriteEventsTable table = getSavedFavouriteEventsData(appId);
        // A copy of the ids is walked because records are removed from the table during the loop.
        for (Long id : new HashSet<>(table.getFavouriteEventIds())) {
            // When eventIds is null, every favourite is removed; otherwise only those the server
            // did not list are removed.
            if (eventIds == null || !eventIds.contains(id)) {
                table.removeFavouriteEvent(id);
            }
        }
        if (eventIds != null && appData != null) {
            for (Long id : eventIds) {
                Event event = appData.findEventById(id);
                // Only ids found in the loaded data are added, and existing records are kept as
                // they are. For example, holding {1,2} with the server sending {2,3} ends with 2's
                // old record and a new record for 3.
                if (event != null && table.getFavouriteEventData(id) == null) {
                    table.addFavouriteEvent(event, new FavouriteEventsTable.EventRecord(0));
                }
            }
        }
        saveFavouriteEventsData(appId, table);
    }

    // ---- Notes, scans, access codes, quiz

    public String getNotes(String type, long id) {
        // Returns an empty string, not null, when nothing was saved. Keys look like notes_event_5
        // for type event and id 5.
        return preferences.getString("notes_" + type + "_" + id, "");
    }

    public void setNotes(String type, long id, String notes) {
        preferences.edit().putString("notes_" + type + "_" + id, notes).apply();
    }

    public List<Long> getScannedPageIds(long appId) {
        List<Long> ids = new ArrayList<>();
        try {
            // A missing key reads as an empty array; a stored "[5,9]" gives page ids 5 and 9.
            JSONArray array = new JSONArray(preferences.getString("scannedPages_" + appId, "[]"));
            for (int i = 0; i < array.length(); i++) {
                ids.add(array.getLong(i));
            }
        } catch (JSONException e) {
            // On bad JSON the error is logged, and the ids read before the error are still
            // returned.
            Log.e(TAG, "Could not read the scanned pages", e);
        }
        return ids;
    }

    public void setScannedPagesList(long appId, List<Long> pageIds) {
        // Saved as a JSON array string, the form that getScannedPageIds reads back.
        preferences.edit().putString("scannedPages_" + appId, new JSONArray(pageIds).toString()).apply();
    }

    public String getButtonAccessCode(long buttonId) {
        return preferences.getString("accessCode_" + buttonId, null);
    }

    public void setButtonAccessCode(long buttonId, String accessCode) {
        preferences.edit().putString("accessCode_" + buttonId, accessCode).apply();
    }

    public boolean isQuizTaken(long appId) {
        return preferences.getBoolean("quizTaken_" + appId, false);
    }

    public void setQuizTaken(long appId, boolean taken) {
        preferences.edit().putBoolean("quizTaken_" + appId, taken).apply();
    }

    // ---- Alerts

    public AlertChannelSubscriptions getSavedAlertChannelSubscriptions() {
        // Gson rebuilds the subscription map from the saved JSON; the result is null when nothing
        // was saved.
        return new Gson().fromJson(preferences.getString("alertChannelSubscriptions", null), AlertChannelSubscriptions.class);
    }

    public boolean isAlertPushNotificationEnabled() {
        // Push alerts count as enabled until a choice is saved.
        return preferences.getBoolean("alertPushEnabled", true);
    }

    public void updateAlertChannelSubscriptions(AlertChannelSubscriptions subscriptions, boolean pushEnabled) {
        preferences.edit().putString("alertChannelSubscriptions", new Gson().toJson(subscriptions))
                .putBoolean("alertPushEnabled", pushEnabled).apply();
    }

    /** Applies the saved subscriptions again. */
    public void updateAlertChannelSubscriptions() {
        // With no saved subscriptions nothing is written; otherwise the same two values are stored
        // again through the two-argument method.
        AlertChannelSubscriptions saved = getSavedAlertChannelSubscriptions();
        if (saved != null) {
            updateAlertChannelSubscriptions(saved, isAlertPushNotificationEnabled());
        }
    }

    // ---- Children

    /** @return {childId, placeId} of the child place closest to the location, or null */
    public long[] getClosestByPlaceChildId(Context context, Festival parent, Location location) {
        if (location == null || parent == null) {
            return null;
        }
        long[] closest = null;
        float closestDistance = Float.MAX_VALUE;
        // One array is reused for every distanceBetween call, which writes the distance in metres
        // into its first slot.
        float[] distance = new float[1];
        for (IFestivalPlacesCoordinates place : parent.getChildrenPlaces(context)) {
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    place.getLatitude(), place.getLongitude(), distance);
            // The comparison is strictly smaller, so on a tie the first place wins; with no places
            // the result stays null.
            if (distance[0] < closestDistance) {
                closestDistance = distance[0];
                closest = new long[]{place.getFestivalId(), place.getPlaceId()};
            }
        }
        return closest;
    }

    /** @return the child whose average place is closest to the location, or -1 */
    public long getClosestByAverageChildId(Festival parent, Location location) {
        if (location == null || parent == null || parent.getChildren() == null) {
            return -1;
        }
        long closest = -1;
        float closestDistance = Float.MAX_VALUE;
        float[] distance = new float[1];
        for (Festival.Child child : parent.getChildren()) {
            // Children whose average place is NaN are skipped; when all of them are, the result is
            // -1.
            if (Double.isNaN(child.getAveragePlaceLatitude()) || Double.isNaN(child.getAveragePlaceLongitude())) {
                continue;
            }
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    child.getAveragePlaceLatitude(), child.getAveragePlaceLongitude(), distance);
            if (distance[0] < closestDistance) {
                closestDistance = distance[0];
                closest = child.getId();
            }
        }
        return closest;
    }

    // ---- App version

    /** There is no source of app versions to check against, so no update is ever offered. */
    public void checkAppVersionUpdate(Activity activity) {
    }

    public void cancelAppVersionUpdate() {
    }
}
