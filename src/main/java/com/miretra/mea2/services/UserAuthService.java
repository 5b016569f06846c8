/*
 * Polls the CMS for one user's auth data while running and stores newer copies in AppState. start
 * turns the user and password into a Basic auth string, builds the REST service and AppState, and
 * posts the worker at once. Each success or failure callback queues the next fetch
 * DEFAULT_POLL_INTERVAL later, but only while running. stop clears the flag and the queued worker,
 * and reset forces an immediate fetch. The running flag is read and written under the instance
 * lock, and the worker runs on the thread whose Looper the Handler captured.
 */
package com.miretra.mea2.services;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.miretra.mea2.AppState;
import com.miretra.mea2.models.UserAuthData;
import com.miretra.util.network.NetworkUtils;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class UserAuthService {
    private static final String TAG = "UserAuthService";
    /**
     * 1 * 60 * 1000 = 60000 ms, one minute between the end of one request and the next.
     */
    public static final long DEFAULT_POLL_INTERVAL = 1 * 60 * 1000; // interval between user auth data requests in ms

    /**
     * One shared instance, created by the first getInstance call and keeping the Context passed
     * then.
     */
    private static UserAuthService instance;
    private final Context context;
    private boolean running;
    private CmsService cmsService;
    private AppState appState;
    private long appId;
    private String authString;

    private final Handler handler;
    private final Runnable worker = new Runnable() {
        @Override
        public void run() {
            fetchAndProcessData();
        }
    };

    private UserAuthService(Context context) {
        this.context = context;
        // A no-argument Handler binds to the Looper of the creating thread, so the worker and
        // every fetch start there.
        handler = new Handler();
    }

    /**
     * Later calls return the existing instance and ignore their context argument.
     */
    public static UserAuthService getInstance(Context context) {
        if (instance == null) {
            instance = new UserAuthService(context);
        }
        return instance;
    }

    /**
     * A running service with identical credentials is left as it is; different credentials stop it
     * and restart it with a new service, AppState and appId.
     */
    public void start(long appId, String user, String password) {
        Log.d(TAG, "Starting user auth data update service...");

        String authString = NetworkUtils.getBasicAuthString(user, password);

        synchronized (this) {
            if (isRunning()) {
                if (this.authString.equals(authString)) {
                    return;
                }

                stop();
            }

            this.authString = authString;
            cmsService = createCmsService();
            appState = new AppState(context);
            this.appId = appId;
            running = true;
            // A zero delay posts the first fetch right away instead of waiting a full interval.
            scheduleNextFetch(0);

            Log.d(TAG, "User auth data service has been started");
        }
    }

    private void scheduleNextFetch(long delayMillis) {
        Log.d(TAG, "Scheduling next user auth data update in: "+delayMillis + "ms");

        // postDelayed takes milliseconds, so the argument is a value in ms. A fetch still queued
        // is replaced, so a request that was in flight during a reset or restart starts no second
        // loop.
        handler.removeCallbacks(worker);
        handler.postDelayed(worker, delayMillis);
    }

    public void fetchAndProcessData() {
        Log.d(TAG, "Requesting user auth data update");
        // The call is asynchronous, so this method returns before any data arrives; either
        // callback re-arms the poll only if the service is still running, so nothing is queued
        // after stop.
        cmsService.getUser(appId, 54, authString, new Callback<UserAuthData>() {
            @Override
            public void success(UserAuthData user, Response response) {
                Log.d(TAG, "User auth data request successful");
                // The finally block reschedules even when handleData throws, so one bad response
                // does not end polling.
                try {
                    handleData(user);
                } finally {
                    if (isRunning()) {
                        scheduleNextFetch(DEFAULT_POLL_INTERVAL);
                    }
                }
            }

            @Override
            public void failure(RetrofitError e) {
                Log.w(TAG, "User auth data request failed: " + e.getMessage());
                if (isRunning()) {
                    scheduleNextFetch(DEFAULT_POLL_INTERVAL);
                }
            }
        });
    }

    /**
     * Storage changes only when the received lastUpdated is strictly greater: with a saved 100, a
     * received 100 is skipped and 101 replaces the data and the favourite events.
     */
    private void handleData(UserAuthData user) {
        // Checking isRunning drops a response that arrives after stop.
        if (user != null && isRunning()) {
            UserAuthData savedUser = appState.getSavedUserAuthData(appId);
            if (savedUser == null || user.getLastUpdated() > savedUser.getLastUpdated()) {
                appState.saveUserAuthData(appId, user);
                appState.setFavouriteEvents(user.getFavoriteEventIds(), user.getId());
            }
        }
    }

    private CmsService createCmsService() {
        RestAdapter restAdapter = new RestAdapter.Builder()
            .setEndpoint(NetworkUtils.serverUrl("https://mea.miretra.net"))
            .build();

        return restAdapter.create(CmsService.class);
    }

    /**
     * A request already in flight still completes, but its callback neither saves nor reschedules.
     */
    public void stop() {
        synchronized (this) {
            running = false;
            handler.removeCallbacks(worker);
            Log.d(TAG, "User auth data service has been stopped");
        }
    }

    public boolean isRunning() {
        synchronized (this) {
            return running;
        }
    }

    /**
     * Does nothing when stopped; otherwise the queued fetch is dropped and one runs now, and its
     * callback starts a fresh one-minute interval.
     */
    public void reset() {
        synchronized (this) {
            if (isRunning()) {
                Log.d(TAG, "Resetting user auth data service");
                handler.removeCallbacks(worker);
                fetchAndProcessData();
            }
        }
    }
}
