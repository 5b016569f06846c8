/*
 * Runs a camera screen that decodes barcodes continuously, drops repeats that fall inside a time
 * window, and reports and shows each scan it accepts. Startup happens in stages: onCreate asks for
 * camera and storage permissions; once they are granted, the layout, title and beep player are set
 * up and app data loading starts; the loaded-data callback then applies the optional button config
 * and starts decoding. Each decoded result goes through onScanComplete, which checks and prunes a
 * map of last-accepted times. Accepted results are counted, queued, beeped, sent to stats with
 * vCard fields extracted, shown as the latest lines, and optionally opened as URLs. The barcode
 * view stays null until data has loaded, so the lifecycle hooks check it before use.
 */
package com.miretra.mea2.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.checkin.DelegatesChatCheckInInfo;
import com.miretra.mea2.models.configurations.ScannerButtonConfig;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

/**
 * Implements OnAppDataLoadedListener so that appState.loadData(this) can call back onAppDataLoad,
 * which is where scanning starts.
 */
public class ContinuousCaptureActivity extends ActionBarFragmentActivity implements AppState.OnAppDataLoadedListener {

    public static final String EXTRA_BUTTON_CONFIG = "qr_scanner_button_config";

    private static final String TAG = ContinuousCaptureActivity.class.getSimpleName();
    /**
     * Request code checked in onRequestPermissionsResult; results with any other code are ignored
     * there.
     */
    private static final int PERMISSIONS_REQUEST = 11;
    /**
     * Default duplicate window in milliseconds, also used when the config gives null or zero.
     */
    private static final int DEFAULT_PAUSE = 3500;
    /**
     * Caps both the number of queued results and the total number of lines shown in the status
     * text.
     */
    private static final int NUMOF_LAST_SCANS_TO_DISPLAY = 3;

    private AppState appState;
    /**
     * Key is the scanned text, value is when that text was last accepted; entries older than
     * duplicateTimeout are pruned on every scan.
     */
    private Map<String, DateTime> scanMap = new Hashtable<String, DateTime>();
    /**
     * vCard property names to extract, taken from the config; when null or empty, whole payload
     * lines are used instead.
     */
    private List<String> vCardFields;
    private ScannerButtonConfig config;
    /**
     * Window in milliseconds within which the same text is rejected; it is DEFAULT_PAUSE until the
     * config is applied.
     */
    private Integer duplicateTimeout;
    private boolean openUrlsEnabled;
    private boolean openUrlsExternally;
    private boolean beepEnabled;
    /**
     * Accepted scans since the activity was created, shown after "Scanned:" in the status text.
     */
    private int scanCount;
    /**
     * Recent accepted results, oldest first; displayLastScans trims it to
     * NUMOF_LAST_SCANS_TO_DISPLAY.
     */
    private LinkedList<BarcodeResult> scanQueue = new LinkedList<BarcodeResult>();
    /**
     * Refreshed by getCheckinInfo each time a scan is reported.
     */
    private DelegatesChatCheckInInfo checkInInfo;

    private CompoundBarcodeView barcodeView;
    private MediaPlayer mediaPlayer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // AppState is created here, but data loading waits until permissions are granted.
        appState = new AppState(this);

        requestPermissions();
    }


    /**
     * Request runtime permissions
     */
    private void requestPermissions() {
        List<String> missingPermissions = new ArrayList<String>();
        // Camera and external storage are both checked and only the missing ones are requested; if
        // none are missing, setup continues straight away.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(android.Manifest.permission.CAMERA);
        }
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (!missingPermissions.isEmpty()) {
            // Request missing permissions
            String [] permArray = missingPermissions.toArray(new String[0]);
            // The answer arrives later, in onRequestPermissionsResult, under the same request
            // code.
            ActivityCompat.requestPermissions(this, permArray, PERMISSIONS_REQUEST);
        } else {
            onPermissionsGranted();
        }
    }


    /**
     * Execute code dependent on the permissions requests above
     */
    private void onPermissionsGranted() {
        // The layout has to be in place before onAppDataLoad looks up views with findViewById.
        setContentView(R.layout.continuous_scan);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A "title" intent extra overrides the default screen title.
        String title = getIntent().getStringExtra("title");
        if (title == null) {
            title = getString(R.string.scanner_screen_title);
        }
        setTitle(title);

        // Assign the 'beep' resource from the raw folder.
        int resID = getResources().getIdentifier("beep", "raw", getPackageName());
        mediaPlayer = MediaPlayer.create(this, resID);

        duplicateTimeout = DEFAULT_PAUSE;

        // AppState calls back onAppDataLoad, and only there is barcodeView assigned. Until then it
        // stays null, which is why onResume, onPause and onKeyDown check it.
        appState.loadData(this);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                boolean allPermissionsGranted = grantResults.length > 0;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allPermissionsGranted = false;
                        break;
                    }
                }

                if (allPermissionsGranted) {
                    onPermissionsGranted();
                } else {
                    Toast.makeText(this, R.string.camera_and_storage_permissions_required, Toast.LENGTH_LONG).show();
                    finish();
                }
                return;
            }
        }
    }


    @Override
    public void onAppDataLoad(AppData appData) {
        // The config is optional; without it, beep and URL opening stay off, no vCard filtering is
        // done and the window stays DEFAULT_PAUSE.
        config = getIntent().getParcelableExtra(EXTRA_BUTTON_CONFIG);
        if (config != null) {
            // The config gets the loaded app data before any of its getters are read.
            config.setAppData(appData);

            Integer color = config.getBgColor();
            if (color != null) {
                findViewById(R.id.scanner_root).setBackgroundColor(color);
            }

            String titleText = config.getTopTitle();
            if (titleText != null) {
                TextView topTitleView = ((TextView)findViewById(R.id.scanner_top_text));
                topTitleView.setVisibility(View.VISIBLE);
                topTitleView.setText(titleText);

                color = config.getTopTitleColor();
                if (color != null) {
                    topTitleView.setTextColor(color);
                }
            }

            String bottomText = config.getBottomText();
            if (bottomText != null) {
                TextView bottomTitleView = ((TextView)findViewById(R.id.scanner_bottom_text));
                bottomTitleView.setVisibility(View.VISIBLE);
                bottomTitleView.setText(bottomText);

                color = config.getBottomTextColor();
                if (color != null) {
                    bottomTitleView.setTextColor(color);
                }
            }

            duplicateTimeout = config.getDuplicateTimeout();
            // With a zero window, almost every repeat would pass the strict greater-than test, so
            // zero falls back to 3500 ms just as null does.
            if (duplicateTimeout == null || duplicateTimeout == 0)
                duplicateTimeout = DEFAULT_PAUSE;
            beepEnabled = config.isSoundEnabled();
            openUrlsEnabled = config.openUrlsEnabled();
            openUrlsExternally = config.openUrlsExternally();
            vCardFields = config.getVcardFields();
        }

        // This is the only assignment; after it, onResume, onPause and onKeyDown pass calls to
        // this view.
        barcodeView = (CompoundBarcodeView) findViewById(R.id.barcode_scanner);
        // Clears the status line until the first scan is accepted.
        barcodeView.setStatusText("");
        barcodeView.decodeContinuous(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                onScanComplete(result);
            }

            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints) {
            }
        });
    }


    protected void onScanComplete(BarcodeResult result) {
        // With a 3500 ms window, text accepted at t=0 is skipped when seen again at t=2000, and
        // accepted again at t=4000 because 4000 > 3500, which resets its time to 4000.
        String text = result.getText();
        DateTime time = scanMap.get(text);
        if (time != null) {
            DateTime currentTime = new DateTime();
            long interval = currentTime.getMillis() - time.getMillis();
            // The test is strictly greater, so a repeat that arrives exactly at the window
            // boundary is still a duplicate.
            if (interval > duplicateTimeout) {
                scanMap.put(text, currentTime);

                cleanScanMap();

                onScanAccepted(result);
            }
            else {
                // Skip duplicates
                cleanScanMap();
            }
        }
        else {
            scanMap.put(text, new DateTime());

            cleanScanMap();

            onScanAccepted(result);
        }
    }


    /**
     * Removes entries older than the duplicate timeout from the scan map.
     * Also removes NULL entries
     */
    private void cleanScanMap() {
        // Keys are collected first and removed after the loop, because removing from a Hashtable
        // while iterating its keySet throws ConcurrentModificationException.
        List<String> keysToRemove = new ArrayList<String>();
        DateTime currentTime = new DateTime();
        for (String key : scanMap.keySet()) {
            DateTime time = scanMap.get(key);

            if (time == null) {
                keysToRemove.add(key);

                Log.w(TAG, "Removed NULL value entry from the scan hash table: " + key);
                continue;
            }

            long interval = currentTime.getMillis() - time.getMillis();
            // Uses the same strict comparison as onScanComplete, so an entry is kept for as long
            // as it could still block a repeat.
            if (interval > duplicateTimeout) {
                keysToRemove.add(key);
            }
        }

        for (String key : keysToRemove) {
            scanMap.remove(key);
            Log.v(TAG, "Removed entry from the scan hash table: " + key);
        }
    }


    protected void onScanAccepted(BarcodeResult result) {
        // The count and queue are updated before the display is rebuilt, so the new scan appears
        // in the status text.
        scanCount++;

        scanQueue.add(result);

        if (beepEnabled)
            mediaPlayer.start();

        // Report the result to the stats tracker
        sendScannedValue(result);

        // Display the last three scans
        displayLastScans();

        // URL opening runs last, after the scan has been reported and displayed.
        if (openUrlsEnabled)
            openScannedUrl(result);
    }


    private void openScannedUrl(BarcodeResult result) {
        String scannedValue = result.getText();
        URL url;
        try {
            // Only text that java.net.URL accepts, with a protocol it knows such as http, is
            // opened; anything else returns quietly.
            url = new URL(scannedValue);
        }
        catch (MalformedURLException e) {
            return;
        }

        Intent intent;
        // In external mode, any app that handles ACTION_VIEW gets the URL; otherwise the in-app
        // WebBrowserActivity receives it under URL_KEY.
        if (openUrlsExternally) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()));
        }
        else {
            intent = new Intent(getApplicationContext(), WebBrowserActivity.class);
            intent.putExtra(WebBrowserActivity.URL_KEY, url.toString());
        }

        // While the launched activity is in front, onPause pauses the barcode view.
        startActivityForResult(intent, 0);
    }


    /**
     * Reports the scanned result to the stats tracker
     * @param result Scan result
     */
    private void sendScannedValue(BarcodeResult result) {
        String scannedValue = result.getText();

        if (scannedValue == null || scannedValue.isEmpty()) {
            return;
        }

        // Lines are joined with a trailing space, so ["alpha", "beta"] becomes "alpha beta ".
        String res = "";
        List<String> lines = processVCard(scannedValue);
        // A vCard that contains none of the configured fields yields an empty list, and nothing is
        // reported.
        if (lines == null || lines.isEmpty())
            return;

        for (String line : lines) {
            res += line + " ";
        }

        DelegatesChatCheckInInfo info = getCheckinInfo();
        // Page id 0 is sent when no check-in info is available.
        long pageId = info != null ? info.getSelfPageId() : 0;

        Log.v(TAG, "Sending scan result: " + res);
        appState.getStats().trackQrCodeScan(res, pageId);
    }


    private DelegatesChatCheckInInfo getCheckinInfo() {
        // Get the latest check-in info
        checkInInfo = appState.getDelegatesChatCheckInInfo();

        return checkInInfo;
    }


    /**
     * Attempts to parse the vCard(if that is the one) and grab the required fields.
     * If not a vCard, returns the input payload.
     */
    private List<String> processVCard(String data) {
        List<String> res = new ArrayList<String>();
        if (data == null || data.isEmpty()) {
            return res;
        }

        // Split to individual lines
        List<String> lines = Arrays.asList(data.split("\\r?\\n"));

        // Payloads that are not vCards, or any payload when no fields are configured, come back as
        // all of their lines.
        if (!data.contains("BEGIN:VCARD") || vCardFields == null || vCardFields.isEmpty()) {
            return lines;
        }

        // Output follows the order of vCardFields rather than the card; only the first matching
        // line counts for each field, and fields absent from the card add nothing.
        for (String field : vCardFields) {
            for (String line : lines) {
                // The property name must be followed directly by a colon, so a field "TEL" does
                // not match a line "TEL;TYPE=cell:...".
                if (line.startsWith(field + ":")) {
                    // The value runs from after the last colon up to the next semicolon; for
                    // "N:Doe;John;;;" the start is 2 and the semicolon is at 5, giving "Doe".
                    int startIdx = line.lastIndexOf(':') + 1;
                    int lastIdx = line.indexOf(';', startIdx);
                    if (lastIdx == -1) {
                        res.add(line.substring(startIdx));
                        break;
                    }
                    else {
                        res.add(line.substring(startIdx, lastIdx));
                        break;
                    }
                }
            }
        }

        return res;
    }


    /**
     * Updates the last three lines of the scanner display with the content of the last 3 scanned barcodes
     */
    protected void displayLastScans() {
        // Fill the text for the last 3 results (space permitting) and display it on the scan
        while (scanQueue.size() > NUMOF_LAST_SCANS_TO_DISPLAY)
            scanQueue.remove();

        // After trimming, the queue holds at most three results, with the newest last.
        String statusText = "";

        int numOfProcessedLines = 0;
        // Walks from newest to oldest, taking up to three lines from each scan and stopping at
        // three in total; if the newest scan yields two lines, only the first line of the scan
        // before it is shown.
        for (int j = scanQueue.size(); j > 0 && numOfProcessedLines < NUMOF_LAST_SCANS_TO_DISPLAY; j--) {
            BarcodeResult result = scanQueue.get(j-1);
            if (result != null) {
                String scanText = result.getText();
                if (scanText != null) {
                    List<String> lines = processVCard(scanText);
                    int linesToProcess = Math.min(lines.size(), NUMOF_LAST_SCANS_TO_DISPLAY);
                    for (int i = 0; i < linesToProcess && numOfProcessedLines < NUMOF_LAST_SCANS_TO_DISPLAY; i++) {
                        String currentLineText = lines.get(i);
                        statusText += currentLineText + "\n";
                        numOfProcessedLines++;
                    }
                }
            }
        }

        // Append the scan count to the status text
        String text = String.format("%sScanned: %d", statusText, scanCount);

        // Every scan line ends with a newline, so the count sits on its own line, for example
        // "alpha\nScanned: 4".
        barcodeView.setStatusText(text);

        Log.v(TAG, "Scanner status text set: " + text);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // barcodeView is null until app data has loaded, so an early resume does nothing.
        if (barcodeView != null) {
            barcodeView.resume();
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        if (barcodeView != null) {
            barcodeView.pause();
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The barcode view, once assigned, gets each key first; only keys it does not consume reach
        // the default handling.
        return (barcodeView != null && barcodeView.onKeyDown(keyCode, event)) || super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mediaPlayer stays null when permissions were denied, because onPermissionsGranted never
        // ran.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up button finishes this activity and goes back to whatever screen started it.
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
