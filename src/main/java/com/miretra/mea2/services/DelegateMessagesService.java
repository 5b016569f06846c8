package com.miretra.mea2.services;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.miretra.mea2.AppState;
import com.miretra.util.network.HttpClientFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Polls the chat server for the unread 1:1 (user) and group (room) messages of the checked-in
 * delegate or registered group chat user, and tells its one listener, on the main thread, when they
 * change. Opening a chat marks it read here and on the server.
 */
public class DelegateMessagesService {
	private static final String TAG = DelegateMessagesService.class.getSimpleName();
	private static final String CHAT_API = "https://mea.miretra.net/festival/%d/api/v54/chat/";
	static final long POLL_INTERVAL = 15000;

	private static DelegateMessagesService instance;

	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private Timer timer;
	private long delegatePageId;
	private String delegateName;
	private long appId;
	private UpdateListener listener;
	private Map<Long, Integer> unreadUsers = new HashMap<Long, Integer>();
	private Map<String, Integer> unreadRooms = new HashMap<String, Integer>();

	public interface UpdateListener {
		void onNewUnreadMessages();
	}

	private DelegateMessagesService(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized DelegateMessagesService getInstance(Context context) {
		if (instance == null)
			instance = new DelegateMessagesService(context);
		return instance;
	}

	/** Starts polling for this page; a running poll for the same page goes on. */
	public synchronized void start(long selfPageId, String selfName) {
		if (timer != null && selfPageId == delegatePageId)
			return;
		stop();
		delegatePageId = selfPageId;
		delegateName = selfName;
		appId = new AppState(context).getAppId();
		timer = new Timer(TAG, true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				poll();
			}
		}, 0, POLL_INTERVAL);
	}

	public synchronized void stop() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		delegatePageId = 0;
		delegateName = null;
		unreadUsers = new HashMap<Long, Integer>();
		unreadRooms = new HashMap<String, Integer>();
	}

	public synchronized boolean isRunning() {
		return timer != null;
	}

	public synchronized void setListener(UpdateListener listener) {
		this.listener = listener;
	}

	public synchronized long getDelegatePageId() {
		return delegatePageId;
	}

	public synchronized boolean hasUnreadUserMessages(long pageId) {
		Integer count = unreadUsers.get(pageId);
		return count != null && count > 0;
	}

	public synchronized boolean hasUnreadRoomMessages(String roomId) {
		Integer count = unreadRooms.get(roomId);
		return count != null && count > 0;
	}

	/**
	 * Marks the 1:1 chat with this page and the page's group room read; group rooms are named by
	 * the page id.
	 */
	public synchronized void markAsRead(final long pageId) {
		unreadUsers.remove(pageId);
		unreadRooms.remove(Long.toString(pageId));
		if (timer != null) {
			final String url = chatUrl("read") + "&room=" + pageId;
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					try {
						HttpResponse response = HttpClientFactory.getClient().execute(new HttpPost(url));
						EntityUtils.consume(response.getEntity());
					} catch (Exception e) {
						Log.w(TAG, "Could not mark chat read: " + e);
					}
				}
			}, 0);
		}
	}

	private synchronized String chatUrl(String action) {
		return String.format(java.util.Locale.US, CHAT_API, appId) + action + "?pageId=" + delegatePageId;
	}

	/** One poll of the unread counts; the listener hears of any change. */
	void poll() {
		long pageId;
		String url;
		synchronized (this) {
			if (timer == null)
				return;
			pageId = delegatePageId;
			url = chatUrl("unread");
		}
		try {
			HttpResponse response = HttpClientFactory.getClient().execute(new HttpGet(url));
			String body = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), "UTF-8");
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK || body == null)
				return;
			JSONObject json = new JSONObject(body);
			Map<Long, Integer> users = new HashMap<Long, Integer>();
			JSONObject usersJson = json.optJSONObject("users");
			if (usersJson != null) {
				for (Iterator<String> keys = usersJson.keys(); keys.hasNext();) {
					String key = keys.next();
					users.put(Long.parseLong(key), usersJson.getInt(key));
				}
			}
			Map<String, Integer> rooms = new HashMap<String, Integer>();
			JSONObject roomsJson = json.optJSONObject("rooms");
			if (roomsJson != null) {
				for (Iterator<String> keys = roomsJson.keys(); keys.hasNext();) {
					String key = keys.next();
					rooms.put(key, roomsJson.getInt(key));
				}
			}
			final UpdateListener toTell;
			synchronized (this) {
				if (timer == null || pageId != delegatePageId || (users.equals(unreadUsers) && rooms.equals(unreadRooms)))
					return;
				unreadUsers = users;
				unreadRooms = rooms;
				toTell = listener;
			}
			if (toTell != null)
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						toTell.onNewUnreadMessages();
					}
				});
		} catch (java.io.IOException e) {
			Log.w(TAG, "Could not read unread messages: " + e);
		} catch (JSONException | NumberFormatException e) {
			Log.w(TAG, "Bad unread messages answer: " + e);
		}
	}
}
