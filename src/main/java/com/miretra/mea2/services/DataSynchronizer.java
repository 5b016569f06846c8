package com.miretra.mea2.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.miretra.mea2.AppState;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.DataUpdateResult;
import com.miretra.mea2.models.HttpNotAuthorizedException;
import com.miretra.mea2.models.UserData;

/**
 * Refreshes the data of the current app now and then in the background, tells the listeners
 * registered with AppState on the main thread when something changed or the server refused the
 * user's key, and pushes the user's page data. Starting it again while it runs changes nothing.
 */
public class DataSynchronizer extends Service {

    private static final String TAG = "DataSynchronizer";
    /** Time between two refreshes in ms. */
    public static final long SYNC_INTERVAL = 5 * 60 * 1000;

    private Handler handler;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronize();
                }
            }, TAG).start();
            handler.postDelayed(this, SYNC_INTERVAL);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!running) {
            running = true;
            handler = new Handler();
            handler.post(tick);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        if (handler != null) {
            handler.removeCallbacks(tick);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** One refresh of the data and push of the user data; runs on a background thread. */
    void synchronize() {
        AppState appState = new AppState(this);
        try {
            DataUpdateResult result = appState.refresh(false);
            if (result != null) {
                AppState.notifyListeners(result);
            }
        } catch (HttpNotAuthorizedException e) {
            AppData appData = appState.loadData();
            AppState.notifyListeners(new DataUpdateResult(appData, null, true));
        } catch (Exception e) {
            Log.w(TAG, "Could not refresh the app data", e);
        }
        UserData user = appState.getUser();
        if (user != null) {
            try {
                user.synchronize();
            } catch (Exception e) {
                Log.w(TAG, "Could not push the user data", e);
            }
        }
    }
}
