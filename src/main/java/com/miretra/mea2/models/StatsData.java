package com.miretra.mea2.models;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.miretra.util.JSONUtils;
import com.miretra.util.network.HttpClientFactory;

import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.message.BasicNameValuePair;
import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects data about the app's usage and uploads it to the server in batches
 */
public class StatsData {

	/**
	 * The stats file is named per app id, for example app 7 gives "stats_7.json".
	 */
	private static final String STATS_JSON_FILE_PREFIX = "stats_";
	private static final String STATS_JSON_FILE_SUFFIX = ".json";
	private static final String DEVICE_ID = "deviceId";
	private static final String CLIENT_ID = "clientId";

	// Delay between stats uploads to the server
	private static final long BATCH_DELAY = 30000; // 30 seconds
	private static final String TAG = "StatsData";
	// Current sub-totals per type/instance of event
	private JSONObject stats;
	// Upload schedule timer
	private Timer timer;
	// Store the context so we can save the data to disk
	private Context context = null;
	// Keep track of the app ID
	private long appId;
	// Buffers data during a stats upload to ensure no data is lost
	private Queue<KeyValuePair> buffer = new LinkedList<>();
	// Whether a stats upload is currently running
	private boolean uploadInProgress;

	public StatsData(Context context, long appId) {
		this.context = context;
		this.appId = appId;
	}

	/** Get the filename of the json **/
	private String getStatsFileName(){
		return STATS_JSON_FILE_PREFIX + appId + STATS_JSON_FILE_SUFFIX;
	}

	/** Get a counter for a given key **/
	public Counter getCounter(Counter.Type key) {
		// These assert checks run only when assertions are enabled.
		assert !key.toString().contains("<id>") : "This key needs an id";
		return getCounter(key.toString(), "");
	}

	/** Get a counter for a given key. In theory it should be int but in reality it could be long... **/
	public Counter getCounter(Counter.Type key, long id){
		assert id >= 0 : "WHAT DID YOU DO!? Int less than 0?";
		assert key.toString().contains("<id>") : "Either you've called this incorrectly or the key doesn't need an id";
		return getCounter(key.toString(), id+"");
	}

	/** Get a counter for a given key **/
	public Counter getCounter(Counter.Type key, String id){
		assert id != null : "WHAT DID YOU DO!? No id?";
		assert key.toString().contains("<id>") : "Either you've called this incorrectly or the key doesn't need an id";
		return getCounter(key.toString(), id);
	}

	/** Create a counter for a given key and id **/
	private Counter getCounter(final String key, final String id){
		return new Counter() {
			@Override
			public void increment() {
				// The "<id>" placeholder is replaced on every call, so key "x:<id>" with id 42 is
				// counted as "x:42".
				track(key.replace("<id>", id), 1);
			}

			@Override
			public void add(int amount) {
				track(key.replace("<id>", id), amount);
			}
		};
	}

	/** Track a QrCode scan **/
	public void trackQrCodeScan(String data, long delegateId){
		if (data == null || data.isEmpty()) {
			return;
		}
		// The key holds the scan time in whole seconds, so identical scans within the same second
		// share one count. For example, time 1234, delegate 7 and data "abc" give
		// "qrscan:1234:7:abc".
		long time = (new DateTime().getMillis()/1000L);
		String formattedKey = String.format("qrscan:%d:%d:%s", time, delegateId, data);
		track(formattedKey, 1);
	}

	/** Track the favorite events **/
	public void trackFavoriteEvent(long eventId, long delegateId, boolean added){
		String formattedKey = String.format("favorites:events:%s:%d:%d", added?"add":"remove", delegateId, eventId);
		track(formattedKey, 1);
	}

	/** Track a survey **/
	public void trackSurveyFinished(long delegateId){
		String formattedKey = String.format("survey:%d", delegateId);
		track(formattedKey, 1);
	}

	/** Track the data **/
	private void track(final String key, int value) {
		synchronized (this) {
			// Make sure we are not uploading to the server
			if (uploadInProgress) {
				Log.d(TAG, "Stats upload is in progress, buffering new data");
				buffer.add(new KeyValuePair(key, value));
				return;
			}
			try {
				if(!getStats().isNull(key)){
					//get the current
					int curCount = getStats().getInt(key);
					getStats().put(key, curCount + value);
				}else{
					getStats().put(key, value);
				}
			} catch (JSONException e) {
				Log.e(TAG, "Could not track stats", e);
				Crashlytics.logException(e);
			}
			// Write the new json to the file
			writeJSON(getStatsFileName(), getStats());

			if (timer == null) {
				timer = new Timer();
				Log.d(TAG, "Stats data received, upload timer is set");
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						onTimerElapsed();
					}
				}, BATCH_DELAY);
			}
		}
	}

	/** Get the stats JSON object **/
	private JSONObject getStats(){
		if(this.stats == null)
			stats = loadJSON(getStatsFileName());
		return stats;
	}

	/** Load the data from the json file **/
	private JSONObject loadJSON(String file) {
		JSONObject json = JSONUtils.loadJSONObjectFromFile(context, file);
		return (json == null) ? new JSONObject() : json;
	}

	/** Write the json to the file **/
	private void writeJSON(String fileName, JSONObject json) {
		try {
			//write to file
			OutputStream os = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			os.write(json.toString().getBytes());
			os.close();
		} catch (Exception e) {
			Log.e(TAG, "Failed to upload stats data: ", e);
			Crashlytics.logException(e);
		}
	}

	private void onTimerElapsed() {
		Log.d(TAG, "Upload timer is elapsed");
		JSONObject statsToPost;
		List<NameValuePair> params;
		synchronized (this) {
			// Clearing the timer lets the next tracked value schedule a new batch. After a failed
			// post the kept counts go out with that batch.
			timer = null;
			try {
				statsToPost = getStats();
				// If there is no data to post, return
				if(statsToPost.length() <= 0)
					return;
				params = buildPostParams(statsToPost);
				Log.d(TAG, "Posting stats to app ID " + appId + ": " + statsToPost);
			} catch (JSONException e) {
				Crashlytics.logException(e);
				return;
			}
			// The network call runs outside the lock, so track() callers are not blocked. They
			// buffer instead.
			uploadInProgress = true;
		}

		try {
			if (uploadStats(params)) {
				Log.d(TAG, "Stats data was uploaded successfully");
				synchronized (this) {
					// The file and the cached object are both cleared only after a confirmed
					// upload.
					writeJSON(getStatsFileName(), new JSONObject());
					stats = null;
				}
			}
		} catch (Exception e) {
		}
		synchronized (this) {
			// The flag is reset before the replay. Otherwise track() would queue each value again.
			uploadInProgress = false;
			while (!buffer.isEmpty()) {
				KeyValuePair bufferedData = buffer.remove();
				if (bufferedData != null) {
					track(bufferedData.getKey(), bufferedData.getValue());
				}
			}
		}
	}

	/** Upload stats **/
	private boolean uploadStats(List<NameValuePair> params) {
		boolean success = false;
		HttpResponse response;
		try {
			// Only HTTP 200 counts as success.
			HttpPost post = new HttpPost("https://api.example/festival/" + appId + "/api/v54/stats");
			post.setEntity(new UrlEncodedFormEntity(params));
			HttpClient client = HttpClientFactory.getClient();
			response = client.execute(post);
		}
		catch (HttpHostConnectException httpe) {
			Log.d(TAG, "Failed to upload stats data: ", httpe);
			return false;
		}
		catch (Exception e) {
			Log.e(TAG, "Failed to upload stats data: ", e);
			return false;
		}
		if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			Log.w(TAG, "Failed to upload stats data. Status code: " + response.getStatusLine().getStatusCode());
		} else {
			success = true;
		}
		return success;
	}

	/** Build the POST params **/
	private List<NameValuePair> buildPostParams(JSONObject statsToPost) throws JSONException{
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair(DEVICE_ID, getDeviceId()));
		params.add(new BasicNameValuePair(CLIENT_ID, getClientId()));
		// Pairs are numbered from 1. Two keys give deviceId, clientId, key1, value1, key2, value2.
		Iterator<String> iter = statsToPost.keys();
		int ctr = 0;
		while(iter.hasNext()){
			String key = iter.next();
			ctr++;
			params.add(new BasicNameValuePair("key"+ctr, key));
			params.add(new BasicNameValuePair("value"+ctr, statsToPost.getInt(key)+""));
		}
		return params;
	}

	/**
	 * Returns the SHA-1 of the serial as 40 hex characters, or "NO_VALUE" when SHA-1 is
	 * unavailable.
	 */
	private static String getDeviceId() {
		String deviceId = "NO_VALUE";
		MessageDigest sha;
		try {
			sha = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e1) {
			return deviceId;
		}
		byte data[] = Build.SERIAL.getBytes();
		byte [] result = sha.digest(data);
		deviceId = hexEncode(result);
		return deviceId;
	}

	private static String getClientId() {
		return getDeviceId();
	}

	private static String hexEncode( byte[] aInput){
		StringBuilder result = new StringBuilder();
		char[] digits = {'0', '1', '2', '3', '4','5','6','7','8','9','a','b','c','d','e','f'};
		for ( int idx = 0; idx < aInput.length; ++idx) {
			byte b = aInput[idx];
			// Masking before the shift keeps the sign from spreading, so byte 0xA5 (-91) gives 'a'
			// then '5'.
			result.append( digits[ (b&0xf0) >> 4 ] );
			result.append( digits[ b&0x0f] );
		}
		return result.toString();
	}

	private class KeyValuePair {
		private final String key;
		private final int value;

		public KeyValuePair(String key, int value) {
			this.key = key;
			this.value = value;
		}

		public String getKey() {
			return key;
		}

		public int getValue() {
			return value;
		}
	}

	public long getAppId() {
		return appId;
	}
}
