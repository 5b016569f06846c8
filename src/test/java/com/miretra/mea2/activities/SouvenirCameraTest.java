/*
 * Runs the souvenir camera flow on a simulated landscape phone with an accelerometer, against the
 * data of app 1747. openCamera taps the home button and opens the camera screen and then the
 * viewfinder it starts, leaving both in the fields cam and previewIntent. framed then returns the
 * viewfinder's result to cam and waits for the framed bitmap, so openCamera must run first.
 * accelerate sends timed sensor readings that drive the shake countdown and the choice of frame
 * orientation. The stub MediaStoreProvider answers the app's scan request when the gallery is
 * opened.
 */
package com.miretra.mea2.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.Surface;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.miretra.mea.app.R;
import com.miretra.mea2.Start;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;

/** The souvenir camera from home: frames, a shot by button or shake, the framed photo and what it offers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Start.PhotoCamera.class)
public class SouvenirCameraTest extends HomeFixture {

    /** The device's media store: a file it scans gets a content Uri. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static, so the test can read what the provider instance saw. It keeps its value from one
         * test to the next in the same JVM.
         */
        static String scanned;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Records the argument of the last call.
            // shotIsFramedSavedAndOfferedForSharingAndTheContest checks that it is the saved
            // file's canonical path.
            scanned = arg;
            Bundle out = new Bundle();
            // Answers the same fixed content Uri whatever method or argument arrives. The gallery
            // intent's data is expected to be exactly this string.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The remaining operations return null or zero, so call is the only one that returns
            // anything.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Set by openCamera. framed uses it to receive the viewfinder's result, and the tests use it
     * for menu clicks and the contest button.
     */
    private SouvenirCamActivity cam;
    /**
     * The intent cam started for the viewfinder. framed passes it back to receiveResult so the
     * result matches that request.
     */
    private Intent previewIntent;
    private SensorManager sensors;
    /**
     * Sensor timestamp in nanoseconds. accelerate raises it by 0.2 s per event, so it only ever
     * grows.
     */
    private long sensorTime;

    @Before
    public void phone() throws Exception {
        // Selects and refreshes the festival data before any screen opens, so the camera button
        // and frames come from app 1747.
        appState.setAppId(1747);
        appState.refresh(true);
        Start.phone();
        // A phone showing the landscape viewfinder.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Registers an accelerometer so getDefaultSensor finds one and the viewfinder's listeners
        // receive the events from accelerate.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    private SouvenirCameraPreview openCamera() throws Exception {
        // The first started() gives the camera screen's intent. Opening that screen starts the
        // viewfinder, so the next started() gives previewIntent.
        tap(landing(1747), "Souvenir camera");
        cam = open(SouvenirCamActivity.class, started());
        previewIntent = started();
        assertEquals(SouvenirCameraPreview.class.getName(), previewIntent.getComponent().getClassName());
        return open(SouvenirCameraPreview.class, previewIntent);
    }

    /** The viewfinder's result handed back to the camera screen; answers the framed photo it shows. */
    private Bitmap framed(SouvenirCameraPreview preview) throws Exception {
        // Settling first lets the shot's pending work finish. After that the viewfinder must be
        // finishing with RESULT_OK.
        Start.settle();
        assertTrue(preview.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
        // Delivers the viewfinder's result intent to cam as the answer to previewIntent, which
        // starts the background framing.
        shadowOf(cam).receiveResult(previewIntent, Activity.RESULT_OK, shadowOf(preview).getResultIntent());
        ImageView framedImage = (ImageView) cam.findViewById(R.id.framed_image);
        // The framing runs in the background, and may take a while on a busy machine.
        for (int wait = 0; framedImage.getDrawable() == null && wait < 100; wait++) {
            Thread.sleep(100);
            Start.settle();
        }
        return ((BitmapDrawable) framedImage.getDrawable()).getBitmap();
    }

    private void accelerate(float x, float y, float z) {
        // 200000000 ns is 0.2 s, so three jolts span 0.6 s of sensor time.
        sensorTime += 200000000L;
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] {x, y, z}).setTimestamp(sensorTime).build());
        // Runs the listener work posted to the main looper, so the effect of each reading is
        // visible straight away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Chooses the greatest name by String.compareTo, which is a plain character order. For names
     * like IMG_ followed by digits of equal length, that is the last in time. An empty folder
     * gives null.
     */
    private static File newest(File folder) {
        File newest = null;
        for (File file : folder.listFiles()) {
            if (newest == null || file.getName().compareTo(newest.getName()) > 0) {
                newest = file;
            }
        }
        return newest;
    }

    @Test
    public void shotIsFramedSavedAndOfferedForSharingAndTheContest() throws Exception {
        SouvenirCameraPreview preview = openCamera();
        ImageView overlay = (ImageView) preview.findViewById(R.id.camera_frame_outline);
        // The landscape frame overlay is 48 pixels wide in this data.
        assertEquals(48, overlay.getDrawable().getIntrinsicWidth());
        preview.findViewById(R.id.camera_shutter).performClick();

        Bitmap photo = framed(preview);
        // The framed photo takes the frame's 48×32 size, not the camera picture's size.
        assertEquals(48, photo.getWidth());
        assertEquals(32, photo.getHeight());
        // The corner keeps the frame's cyan, while the centre pixel is strongly red (red above
        // 200, green below 60).
        assertEquals(Color.CYAN, photo.getPixel(0, 0));
        int middle = photo.getPixel(24, 16);
        assertTrue(Color.red(middle) > 200 && Color.green(middle) < 60);
        // The stored JPEG is the newest file in the app's media folder. Decoding it at width 48
        // shows that the framed image was saved, not the raw shot.
        File saved = newest(com.miretra.util.IOUtils.getOutputMediaFolder(cam, false));
        assertEquals(48, BitmapFactory.decodeStream(new FileInputStream(saved)).getWidth());

        shadowOf(cam).clickMenuItem(R.id.share);
        // The share menu starts a chooser; the real share intent is the chooser's EXTRA_INTENT.
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", share.getType());
        assertEquals(Uri.fromFile(saved), share.getParcelableExtra(Intent.EXTRA_STREAM));

        Button contest = (Button) cam.findViewById(R.id.button_souvenir_cam_contest);
        assertEquals("Enter the contest", contest.getText().toString());
        contest.performClick();
        Intent mail = started();
        assertEquals("message/rfc822", mail.getType());
        // The contest mail goes to the one address in the data and attaches the same saved file
        // that was shared.
        assertArrayEquals(new String[] {"contest@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(Uri.fromFile(saved), mail.getParcelableExtra(Intent.EXTRA_STREAM));

        // Earlier shots lie in the folder too, listed in no set order; the gallery opens the last.
        for (int day = 10; day < 28; day++) {
            new File(saved.getParentFile(), "IMG_202401" + day + "_120000_000.jpg").createNewFile();
        }
        // Registering under the authority "media" sends the app's scan call to the stub above.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        shadowOf(cam).clickMenuItem(R.id.open_gallery);
        Intent gallery = null;
        // The gallery is opened after background work, so this polls up to 50 times at 100 ms,
        // about 5 s.
        for (int wait = 0; gallery == null && wait < 50; wait++) {
            Thread.sleep(100);
            Start.settle();
            gallery = started();
        }
        assertEquals(saved.getCanonicalPath(), MediaStoreProvider.scanned);
        assertEquals(Intent.ACTION_VIEW, gallery.getAction());
        assertEquals("content://media/external/images/media/1", gallery.getDataString());
    }

    @Test
    public void shakeCountsDownShootsAndReopensTheCamera() throws Exception {
        SouvenirCameraPreview preview = openCamera();
        assertEquals(android.view.View.VISIBLE, preview.findViewById(R.id.shake_to_photo_message).getVisibility());
        // Three readings of 30 m/s² along x, about three times gravity, 0.2 s apart, start the
        // countdown.
        for (int jolt = 0; jolt < 3; jolt++) {
            accelerate(30, 0, 0);
        }
        TextView countdown = (TextView) preview.findViewById(R.id.shake_to_photo_countdown);
        // The digits 3, 2 and 1 each show for 1.5 s, so the shot falls about 4.5 s after the
        // shake.
        for (String shown : new String[] {"3", "2", "1"}) {
            assertEquals(shown, countdown.getText().toString());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        }
        assertEquals(48, framed(preview).getWidth());
        // Three seconds after the shot, the camera screen starts the viewfinder again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(SouvenirCameraPreview.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void aShutterTapDuringTheShakeCountdownTakesOnePhoto() throws Exception {
        SouvenirCameraPreview preview = openCamera();
        for (int jolt = 0; jolt < 3; jolt++) {
            accelerate(30, 0, 0);
        }
        // The countdown runs out after the tap's shot: that shot stays the only one.
        preview.findViewById(R.id.camera_shutter).performClick();
        // Six seconds outlasts the 4.5 s countdown that was started before the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Start.settle();
        // The default true makes a missing extra fail as well, so the result must state outright
        // that the shot came from the tap.
        assertFalse(shadowOf(preview).getResultIntent().getBooleanExtra(SouvenirCameraPreview.EXTRA_TAKE_PHOTO_ACTION_IS_SHAKE, true));
    }

    @Test
    public void aShotWithNoFrameChosenTakesTheDefaultFrame() throws Exception {
        // A tablet's unturned screen is landscape; this festival has a portrait frame only.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_0);
        // Serves the data with tag list 902 replaced by an empty one.
        serveCopy("\"tagIds\":[902]", "\"tagIds\":[]");
        SouvenirCameraPreview preview = openCamera();
        preview.findViewById(R.id.camera_shutter).performClick();
        Bitmap photo = framed(preview);
        // The default frame is 513×682, portrait, even though the screen is landscape.
        assertEquals(513, photo.getWidth());
        assertEquals(682, photo.getHeight());
    }

    @Test
    public void uprightShotTakesThePortraitFramesSize() throws Exception {
        SouvenirCameraPreview preview = openCamera();
        // Gravity along y is a phone held upright, so the shot uses the portrait frame: 32×48 with
        // a magenta corner.
        accelerate(0, SensorManager.GRAVITY_EARTH, 0);
        Start.settle();
        preview.findViewById(R.id.camera_shutter).performClick();
        Bitmap photo = framed(preview);
        assertEquals(32, photo.getWidth());
        assertEquals(48, photo.getHeight());
        assertEquals(Color.MAGENTA, photo.getPixel(0, 0));
    }
}
