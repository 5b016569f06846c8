/*
 * Runs as a started service that posts the device's position to the check-in server.
 * onStartCommand reads the festival's settings, registers for location updates and makes a first
 * check-in; onLocationChanged posts when the moving interval has passed, and the stationaryCheckin
 * runnable reposts the last position after a quiet spell. Fields are touched on the main thread
 * through the main-looper Handler and location callbacks, while the HTTP posts run one at a time
 * on a single-thread executor.
 */
package com.miretra.mea2.services;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.gson.Gson;
import com.miretra.mea2.AppState;
import com.miretra.mea2.models.Festival;
import com.miretra.mea2.models.checkin.CheckinInfo;
import com.miretra.util.IOUtils;
import com.miretra.util.network.HttpClientFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Checks the user in with the device's location, anonymously or with a Facebook access token:
 * {@code POST https://api.example/festival/{appId}/api/v54/checkins} {"lat","lng","accessToken"?}.
 * Once at the start, again when the device has moved (at most every moving interval), and again
 * with the same position when it has stood still for the stationary interval. It stops itself, and
 * the user is checked out, when the festival's check-in lifetime has passed since the last start;
 * it does not start outside the festival's check-in time ranges.
 */
public class CheckinService extends Service implements LocationListener {

    private static final String TAG = "CheckinService";
    private static final String EXTRA_ACCESS_TOKEN = TAG + ".accessToken";
    private static final String CHECKINS_URL = "https://api.example/festival/%d/api/v54/checkins";

    /** Starts an anonymous check-in. */
    public static void startService(Context context) {
        context.startService(new Intent(context, CheckinService.class));
    }

    /** Starts a check-in with the user's Facebook access token. */
    public static void startService(Context context, String accessToken) {
        context.startService(new Intent(context, CheckinService.class).putExtra(EXTRA_ACCESS_TOKEN, accessToken));
    }

    /** The friends' last check-ins, as the server lists them for the token; empty when it fails. Not on the main thread. */
    public static List<CheckinInfo> getFriends(Context context, String accessToken) {
        long appId = new AppState(context).loadData().getFestival().getId();
        String url = String.format(CHECKINS_URL, appId) + "/friends?accessToken=" + Uri.encode(accessToken);
        try {
            HttpResponse response = HttpClientFactory.getClient().execute(new HttpGet(url));
            // Any exception, including a Gson parse error, leads to the empty list.
            String body = new String(IOUtils.readFullBytes(response.getEntity().getContent()), "UTF-8");
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                // Copied into an ArrayList because Arrays.asList is fixed-size, so callers can add
                // or remove entries.
                return new ArrayList<>(Arrays.asList(new Gson().fromJson(body, CheckinInfo[].class)));
            }
            Log.w(TAG, "Friends not loaded: HTTP " + response.getStatusLine().getStatusCode());
        } catch (Exception e) {
            Log.e(TAG, "Friends not loaded", e);
        }
        return new ArrayList<>();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private LocationManager locationManager;
    private String accessToken;
    private long appId;
    private long movingInterval;
    private long stationaryInterval;
    /**
     * Newest known position, replaced by every update even when no post follows, so the stationary
     * check-in sends the latest one.
     */
    private Location lastLocation;
    /**
     * elapsedRealtime of the last post; 0 before any, so the first update normally passes the
     * moving-interval test.
     */
    private long lastCheckinTime;

    private final Runnable stationaryCheckin = new Runnable() {
        @Override
        public void run() {
            checkin(lastLocation);
        }
    };

    private final Runnable expire = new Runnable() {
        @Override
        public void run() {
            // The checked-in state is reset before stopSelf, and onDestroy then drops the
            // remaining callbacks and location updates.
            new AppState(CheckinService.this).setCheckedInSource(0);
            stopSelf();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppState appState = new AppState(this);
        Festival festival = appState.loadData().getFestival();
        if (!festival.isCheckinEnabled()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        appId = festival.getId();
        // A null intent is taken as anonymous; with START_REDELIVER_INTENT the last intent, token
        // included, comes back after the process is restarted.
        accessToken = intent == null ? null : intent.getStringExtra(EXTRA_ACCESS_TOKEN);
        // The festival gives seconds; e.g. 60 becomes 60000 ms for the Handler and the location
        // requests.
        movingInterval = festival.getCheckinMovingInterval() * 1000;
        stationaryInterval = festival.getCheckinStationaryInterval() * 1000;
        // A repeated start clears the previous expire and stationary runnables, so the lifetime is
        // counted again from this start.
        handler.removeCallbacksAndMessages(null);

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(this);
        lastLocation = null;
        for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
            // GPS needs fine location permission, the network provider coarse; a provider that is
            // off or lacks permission is skipped.
            String permission = provider.equals(LocationManager.GPS_PROVIDER) ? Manifest.permission.ACCESS_FINE_LOCATION : Manifest.permission.ACCESS_COARSE_LOCATION;
            if (locationManager.isProviderEnabled(provider) && ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
                locationManager.requestLocationUpdates(provider, movingInterval, 0, this, Looper.getMainLooper());
                Location known = locationManager.getLastKnownLocation(provider);
                // Keeps the newest last-known position across providers, e.g. GPS time 1000 and
                // network time 2000 picks the network one.
                if (known != null && (lastLocation == null || known.getTime() > lastLocation.getTime())) {
                    lastLocation = known;
                }
            }
        }
        // Runs even with no position: the post is then skipped but the stationary retry is still
        // scheduled.
        checkin(lastLocation);
        handler.postDelayed(expire, festival.getCheckinLifetime() * 1000);
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
        // Posts at most once per moving interval, e.g. with 60000 ms and a post at 100000, an
        // update at 130000 is only stored and the stationary run posts it later.
        if (SystemClock.elapsedRealtime() - lastCheckinTime >= movingInterval) {
            checkin(location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears pending stationary and expire runnables so none runs on a destroyed service;
        // shutdown lets a queued post finish but takes no new ones.
        handler.removeCallbacksAndMessages(null);
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        executor.shutdown();
    }

    /** Posts the location (none yet: nothing) and waits the stationary interval for the next. */
    private void checkin(final Location location) {
        handler.removeCallbacks(stationaryCheckin);
        // Every call, with or without a location, restarts the stationary timer, so a repost comes
        // only after stationaryInterval without other check-ins.
        handler.postDelayed(stationaryCheckin, stationaryInterval);
        if (location == null) {
            return;
        }
        lastCheckinTime = SystemClock.elapsedRealtime();
        final String url = String.format(CHECKINS_URL, appId);
        // Final copies of url and token are taken on the main thread so the background task reads
        // no field that a later start may change.
        final String token = accessToken;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject body = new JSONObject().put("lat", location.getLatitude()).put("lng", location.getLongitude());
                    if (token != null) {
                        body.put("accessToken", token);
                    }
                    HttpPost post = new HttpPost(url);
                    post.setEntity(new StringEntity(body.toString(), ContentType.APPLICATION_JSON));
                    HttpResponse response = HttpClientFactory.getClient().execute(post);
                    if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                        Log.w(TAG, "Check-in refused: HTTP " + response.getStatusLine().getStatusCode());
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Check-in failed", e);
                }
            }
        });
    }
}
