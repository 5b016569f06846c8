/*
 * Drives the check-in screen and CheckinService under Robolectric and reads what reached the
 * served test server through the shared server field. Each test starts from refreshed app data on
 * a phone whose location manager can be fed positions. Helpers advance the main looper's clock,
 * feed new locations and pick the CheckinService start out of the queued started services. They
 * also poll the server until a given number of check-ins has arrived. The assertions show the
 * stored check-in source reading 0 after checking out, 1 when anonymous and 2 with Facebook.
 */
package com.miretra.mea2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.Start;
import com.miretra.mea2.services.CheckinService;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

/** Location check-in, anonymous and with Facebook, within the festival's time ranges; the check-in's lifetime. */
@RunWith(RobolectricTestRunner.class)
public class CheckinTest extends ServedScreens {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the system location manager, taken anew before each test so that move can feed it
     * positions.
     */
    private ShadowLocationManager location;

    @Before
    public void deviceWithLocation() throws Exception {
        new AppState(app).refresh(true);
        Start.phone();
        location = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }

    @Test
    public void checksInAnonymouslyAndWithFacebookWithTheLocation() throws Exception {
        LandingActivity home = open(LandingActivity.class, intent(LandingActivity.class));
        MapsTest.tapLandingButton(home.getWindow().getDecorView(), "Check in");
        CheckinActivity checkin = open(CheckinActivity.class, started());
        assertEquals("Check in", checkin.getTitle());
        Button button = (Button) checkin.findViewById(R.id.checkinButton);
        CheckBox facebook = (CheckBox) checkin.findViewById(R.id.checkinToFacebook);

        facebook.setChecked(false);
        button.performClick();
        // Source 1 marks the anonymous check-in, and the service run below sends no access token
        // for it.
        assertEquals(1, new AppState(app).getCheckedInSource());
        assertTrue(message(checkin).contains("anonymously"));
        // The check-in that is sent carries the location the device starts with.
        Map<String, Object> anonymous = runService();
        assertEquals(45.4215, ((Number) anonymous.get("lat")).doubleValue(), 1e-9);
        assertEquals(-75.6972, ((Number) anonymous.get("lng")).doubleValue(), 1e-9);
        assertFalse(anonymous.containsKey("accessToken"));

        assertEquals(checkin.getString(R.string.button_label_checkout), button.getText().toString());
        button.performClick();
        assertEquals(0, new AppState(app).getCheckedInSource());
        // Checking out stops CheckinService, which then shows up as the next stopped service.
        assertEquals(CheckinService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        facebook.setChecked(true);
        button.performClick();
        // The Facebook sign-in happens after the click, and only then does the source read 2 with
        // the signed-in user's id stored.
        MapsTest.signIn("Me");
        assertEquals(2, new AppState(app).getCheckedInSource());
        assertEquals("Me", new AppState(app).getFacebookUserId());
        assertTrue(message(checkin).contains("friends"));
        Map<String, Object> withFacebook = runService();
        assertEquals(45.4215, ((Number) withFacebook.get("lat")).doubleValue(), 1e-9);
        assertTrue(((String) withFacebook.get("accessToken")).length() > 0);
        // Clears the check-in this test made.
        new AppState(app).setCheckedInSource(0);
    }

    @Test
    public void outsideTheTimeRangesCheckinIsUnavailable() throws Exception {
        // Rewrites a timestamp in the served data to an earlier one, putting the present outside
        // the check-in time ranges; the refresh then loads that copy.
        serveCopy("2035-12-31T23:59:59", "2021-12-31T23:59:59");
        new AppState(app).refresh(true);
        CheckinActivity checkin = open(CheckinActivity.class, intent(CheckinActivity.class).putExtra("title", "Check in"));
        assertEquals("Check-in is closed.", message(checkin));
        assertEquals(View.GONE, checkin.findViewById(R.id.checkinButton).getVisibility());

        // Started directly, the service finds check-in closed and stops itself. The sleep gives
        // any send time to reach the server, so the empty list means nothing was sent.
        ServiceController<CheckinService> service = Robolectric.buildService(CheckinService.class).create().startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        Thread.sleep(300);
        assertTrue(server.checkins().isEmpty());
    }

    @Test
    public void checksInAgainWhenMovingOrStillAndEndsAfterTheLifetime() throws Exception {
        // Source 1 makes the started service check in anonymously without going through the
        // screen.
        new AppState(app).setCheckedInSource(1);
        int before = server.checkins().size();
        CheckinService.startService(app);
        ServiceController<CheckinService> service = startedService();
        awaitCheckins(before + 1);

        // A move 30 seconds in adds no check-in, while a move at 90 seconds sends the new place.
        idle(30);
        move(45.43, -75.70);
        assertEquals(before + 1, server.checkins().size());
        idle(60);
        move(45.44, -75.71);
        assertEquals(45.44, ((Number) awaitCheckins(before + 2).get("lat")).doubleValue(), 1e-9);

        // Standing still, another check-in at the same place comes 300 seconds after the last one:
        // there is none at 299 seconds and one at 300.
        idle(299);
        assertEquals(before + 2, server.checkins().size());
        idle(1);
        assertEquals(45.44, ((Number) awaitCheckins(before + 3).get("lat")).doubleValue(), 1e-9);

        // So far 30 + 60 + 299 + 1 = 390 seconds have passed, so 209 more reach 599 and the
        // service still runs. The next second reaches 600, when it stops itself and clears the
        // source to 0.
        idle(600 - 391);
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        idle(1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(0, new AppState(app).getCheckedInSource());
    }

    /** Lets that much time pass, and the check-ins it made reach the server. */
    private static void idle(int seconds) throws InterruptedException {
        // idleFor moves the looper's clock forward and runs whatever falls due, so timed work in
        // the service fires without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        Thread.sleep(200);
    }

    private void move(double latitude, double longitude) throws InterruptedException {
        // idle(0) then runs whatever the new fix posted to the main looper, and gives its check-in
        // time to arrive.
        location.simulateLocation(Start.at(latitude, longitude));
        idle(0);
    }

    private static String message(CheckinActivity checkin) {
        // The message is the HTML last loaded into the check-in web view, read back through its
        // shadow.
        return shadowOf((WebView) checkin.findViewById(R.id.checkinMessageWebView)).getLastLoadDataWithBaseURL().data;
    }

    /** Runs the check-in service that was started last. */
    private ServiceController<CheckinService> startedService() {
        // Start requests for other services are taken off the queue and dropped until the
        // CheckinService request is found. Its intent then builds, creates and starts the service.
        Intent intent = shadowOf(app).getNextStartedService();
        while (!CheckinService.class.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(app).getNextStartedService();
        }
        return Robolectric.buildService(CheckinService.class, intent).create().startCommand(0, 1);
    }

    private Map<String, Object> runService() throws Exception {
        int before = server.checkins().size();
        ServiceController<CheckinService> service = startedService();
        Map<String, Object> last = awaitCheckins(before + 1);
        // Destroying the service after its first check-in keeps it from sending more during the
        // later steps.
        service.destroy();
        return last;
    }

    /** Waits for the server to hold that many check-ins; the last one. */
    private static Map<String, Object> awaitCheckins(int count) throws InterruptedException {
        // Polls at most 100 times, 50 ms apart, which is about five seconds. It then asserts the
        // exact count, so a late extra check-in also fails, and returns the check-in at index
        // count - 1.
        for (int i = 0; i < 100 && server.checkins().size() < count; i++) {
            Thread.sleep(50);
        }
        List<Map<String, Object>> checkins = server.checkins();
        assertEquals(count, checkins.size());
        return checkins.get(count - 1);
    }
}
