/*
 * Robolectric tests of the continuous QR scanner opened from the home screen of app 1747. Before
 * each test, openScanner grants camera and storage, registers the beep sound with the media player
 * shadow, keeps the created player, taps Scan and opens the started screen. scan posts a
 * decode-succeeded message straight to the barcode view's private handler, so results arrive as if
 * from the camera decoder; counted reads what was recorded in stats_1747.json, and status reads
 * the text the scanner shows. Tests that pin the Joda clock rely on the After step to restore the
 * system clock.
 */
package com.miretra.mea2.activities;

import com.miretra.mea2.TestProcess;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.util.JSONUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.joda.time.DateTimeUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The QR scanner from home: each new scan counted in stats, duplicates skipped, vCard fields, URLs opened. */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest extends HomeFixture {

    private ContinuousCaptureActivity scanner;
    /**
     * Set by the media player create listener, so it holds the last player made while the scanner
     * runs.
     */
    private MediaPlayer beep;

    @Before
    public void openScanner() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Media info with a 120 ms duration and no preparation delay lets the shadow player load
        // the raw beep resource.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.beep),
                new ShadowMediaPlayer.MediaInfo(120, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> beep = player);
        // Tapping Scan on home starts the scanner intent, which open then builds and settles.
        tap(landing(1747), "Scan");
        scanner = open(ContinuousCaptureActivity.class, started());
    }

    @After
    public void realClock() {
        // Restoring the system clock keeps fixed times from one test out of the next.
        DateTimeUtils.setCurrentMillisSystem();
    }

    /** The scanner view decodes the text, as the camera's decoder hands it on. */
    private void scan(String text) throws Exception {
        BarcodeView view = ((CompoundBarcodeView) scanner.findViewById(R.id.barcode_scanner)).getBarcodeView();
        // The private field is read by reflection, so this helper breaks if the library renames
        // resultHandler.
        Field handler = BarcodeView.class.getDeclaredField("resultHandler");
        handler.setAccessible(true);
        // The message carries the decode-succeeded id and a QR result with no raw bytes or points,
        // the shape the view's handler takes apart.
        Message.obtain((Handler) handler.get(view), com.google.zxing.client.android.R.id.zxing_decode_succeeded,
                new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null)).sendToTarget();
        // Idling the main looper delivers the message and runs the scanner's handling before the
        // test reads status or stats.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the scans counted in stats. */
    private List<String> counted() {
        List<String> texts = new ArrayList<>();
        // The stats file is named by the app id, so these tests read only app 1747's counts.
        JSONObject stats = JSONUtils.loadJSONObjectFromFile(app, "stats_1747.json");
        for (Iterator<String> keys = stats.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (key.startsWith("qrscan:")) {
                // A limit of 4 keeps the scanned text whole: the three parts after "qrscan" split
                // off, and any colon inside the text, as in a URL, stays in part 3.
                texts.add(key.split(":", 4)[3]);
            }
        }
        return texts;
    }

    private String status() {
        return ((TextView) scanner.findViewById(com.google.zxing.client.android.R.id.zxing_status_view)).getText().toString();
    }

    @Test
    public void scansAreCountedOnceWithTheirVCardFieldsAndUrlsOpen() throws Exception {
        // The screen starts with a black background and its prompt text.
        assertEquals(Color.BLACK, ((ColorDrawable) scanner.findViewById(R.id.scanner_root).getBackground()).getColor());
        assertEquals("Scan a code", ((TextView) scanner.findViewById(R.id.scanner_top_text)).getText().toString());
        String card = "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Ann Lee\r\nORG:North;Sales\r\nEMAIL:ann@example.org\r\nEND:VCARD";
        scan(card);
        // The same card scanned again at once is a duplicate and is neither counted nor shown a
        // second time.
        scan(card);
        scan("https://www.example.org/talks");

        // A vCard is counted as its name, the first ORG part and the email, each followed by a
        // space; ";Sales" is dropped.
        assertTrue(counted().contains("Ann Lee North ann@example.org "));
        assertTrue(counted().contains("https://www.example.org/talks "));
        assertEquals(2, counted().size());
        // The status lists the newest scan first, then the card's name and organisation lines,
        // then the count.
        assertEquals("https://www.example.org/talks\nAnn Lee\nNorth\nScanned: 2", status());
        // The beep player must have started for a counted scan.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(beep).getState());
        Intent page = started();
        assertEquals(WebBrowserActivity.class.getName(), page.getComponent().getClassName());
        // A scanned URL opens in WebBrowserActivity, passed in the extra named by the full class
        // name.
        assertEquals("https://www.example.org/talks", page.getStringExtra("com.miretra.mea2.activities.WebBrowserActivity.url"));
    }

    @Test
    public void aRepeatCountsAgainOnlyAfterTheDuplicateTimeout() throws Exception {
        // The repeat 3,500 ms after the first scan is skipped; the one at 7,001 ms, 3,501 ms after
        // the skipped one, counts as a second scan.
        DateTimeUtils.setCurrentMillisFixed(1700000000000L);
        scan("badge-7");
        DateTimeUtils.setCurrentMillisFixed(1700000003500L);
        scan("badge-7");
        assertEquals("badge-7\nScanned: 1", status());
        DateTimeUtils.setCurrentMillisFixed(1700000007001L);
        scan("badge-7");
        assertEquals("badge-7\nbadge-7\nScanned: 2", status());
        assertEquals(2, counted().size());
    }

    @Test
    public void vCardFieldsFollowTheConfiguredOrderAndPlainTextKeepsItsLines() throws Exception {
        scan("BEGIN:VCARD\nEMAIL;TYPE=work:bo@example.org\nORG:South\nFN:Bo\nEND:VCARD");
        // Fields come out name first, then organisation, whatever their order in the card; the
        // EMAIL line carrying a TYPE parameter adds nothing.
        assertEquals("[Bo South ]", counted().toString());
        scan("Row 5\nSeat 12");
        // Plain text keeps its own line break in the status, above the earlier card's name.
        assertEquals("Row 5\nSeat 12\nBo\nScanned: 2", status());
    }

    @Test
    public void aKeyPressedBeforeTheDataLoadsIsLeftToTheScreen() throws Exception {
        // A fresh process: the screen shows while its data still loads.
        TestProcess.reset();
        // Built without open, so nothing is settled and the screen's data is still loading.
        ContinuousCaptureActivity fresh = Robolectric.buildActivity(ContinuousCaptureActivity.class,
                intent(ContinuousCaptureActivity.class)).create().start().resume().get();
        KeyEvent camera = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA);
        // Before the data loads the key is reported unhandled, leaving it to the default handling.
        assertFalse(fresh.onKeyDown(KeyEvent.KEYCODE_CAMERA, camera));
        settle();
        // Once settled, the same camera key is handled by the scanner.
        assertTrue(fresh.onKeyDown(KeyEvent.KEYCODE_CAMERA, camera));
    }
}
