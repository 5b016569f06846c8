/*
 * Builds and runs an event app's landing screen. Once AppState delivers AppData, it lays out
 * configurable buttons in top, middle and bottom areas, then starts the banners, the background
 * image, push-channel subscriptions and a delayed data-sync service, and routes each button tap to
 * another screen by the button's function. Data arrives through onAppDataLoad and
 * onAppDataChanged, and both can lead to initLandingScreen, which rebuilds the button views and
 * the two chat-button maps. Delegate check-in and check-out send the page's tag list to the CMS
 * through Retrofit, store the result as DelegatesChatCheckInInfo in AppState, rebuild the buttons
 * and start or stop DelegateMessagesService, whose callbacks refresh the unread markers. The first
 * load delivered to onAppDataLoad waits until the calendar permission request has been answered.
 */
package com.miretra.mea2.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.miretra.mea.app.R;
import com.miretra.mea2.AlertChannelSubscriptions;
import com.miretra.mea2.AppState;
import com.miretra.mea2.activities.fragments.AlertDetailsDialog;
import com.miretra.mea2.models.Alert;
import com.miretra.mea2.models.AlertChannel;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Button;
import com.miretra.mea2.models.Counter;
import com.miretra.mea2.models.Criteria;
import com.miretra.mea2.models.DataUpdateResult;
import com.miretra.mea2.models.Festival;
import com.miretra.mea2.models.HttpNotAuthorizedException;
import com.miretra.mea2.models.Image;
import com.miretra.mea2.models.InformationItem;
import com.miretra.mea2.models.JsonPage;
import com.miretra.mea2.models.NewsItem;
import com.miretra.mea2.models.Page;
import com.miretra.mea2.models.ParseAlertNotification;
import com.miretra.mea2.models.RssNewsItem;
import com.miretra.mea2.models.UserAuthData;
import com.miretra.mea2.models.checkin.DelegatesChatCheckInInfo;
import com.miretra.mea2.models.configurations.AlertsButtonConfig;
import com.miretra.mea2.models.configurations.CalendarButtonConfig;
import com.miretra.mea2.models.configurations.LinkButtonConfig;
import com.miretra.mea2.models.configurations.MapButtonConfig;
import com.miretra.mea2.models.configurations.PageButtonConfig;
import com.miretra.mea2.models.configurations.PageListButtonConfig;
import com.miretra.mea2.models.configurations.QuizButtonConfig;
import com.miretra.mea2.models.configurations.RssButtonConfig;
import com.miretra.mea2.models.configurations.ScannerButtonConfig;
import com.miretra.mea2.models.tags.PageTag;
import com.miretra.mea2.rss.DownloadRssFeedTask;
import com.miretra.mea2.rss.RssMessage;
import com.miretra.mea2.services.CmsService;
import com.miretra.mea2.services.DataSynchronizer;
import com.miretra.mea2.services.DelegateMessagesService;
import com.miretra.mea2.services.StringConverter;
import com.miretra.mea2.services.TypedJsonString;
import com.miretra.mea2.services.UserAuthService;
import com.miretra.mea2.views.AutoResizeTextView;
import com.miretra.mea2.views.AutoResizeTextViewGroup;
import com.miretra.mea2.views.BannerView;
import com.miretra.mea2.views.SlideshowLayout;
import com.miretra.util.HardwareUtils;
import com.miretra.util.ImageLoader;
import com.miretra.util.network.NetworkUtils;
import com.google.gson.Gson;
import com.whamcitylights.lib.WhamController;
import com.whamcitylights.lib.activity.WhamActivity;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Receives loaded data from AppState, background data changes from AppData, alert dialog
 * dismissals, and new-message events from DelegateMessagesService that drive the unread markers on
 * chat buttons.
 */
public class LandingActivity extends ActionBarFragmentActivity implements AppData.AppDataListener, AppState.OnAppDataLoadedListener,
		AlertDetailsDialog.AlertDetailsDialogListener, DelegateMessagesService.UpdateListener {

	/**
	 * Result extra that a child screen sets to true when stored credentials were rejected;
	 * onActivityResult checks it before any request code and then clears the credentials and shows
	 * the expired-credentials dialog.
	 */
	public static final String EXTRA_ACTIVITY_RESULT_CREDENTIALS_EXPIRED = "EXTRA_ACTIVITY_RESULT_CREDENTIALS_EXPIRED";
	/**
	 * Result extra asking for logout; it is read only in the last branch of onActivityResult, so
	 * it counts only for request codes that no earlier branch handled.
	 */
	public static final String EXTRA_ACTIVITY_RESULT_REQUEST_LOGOUT = "requestLogout";
	/**
	 * These three launch extras are copied from this activity's own intent into the map screen's
	 * extras by onButtonMapClicked, and only when they are present.
	 */
	public static final String EXTRA_CLOSEST_BY_PLACE_CHILD_ID = "EXTRA_CLOSEST_BY_PLACE_CHILD_ID";
	public static final String EXTRA_CLOSEST_BY_AVERAGE_CHILD_ID = "EXTRA_CLOSEST_BY_AVERAGE_CHILD_ID";
	public static final String EXTRA_CLOSEST_PLACE_ID = "EXTRA_CLOSEST_PLACE_ID";

	/**
	 * Column count of the middle grid, indexed by the number of middle buttons; counts at or
	 * beyond the array length use 4 columns. Example: 5 buttons give 3 columns (one full row of 3,
	 * then 2 in the last row), and 8 buttons give 4 columns (two full rows). Index 0 is never
	 * used, because placeMiddleButtons returns early on an empty list.
	 */
	private static final int[] COLUMN_COUNTS = new int[]{0, 1, 2, 3, 2, 3, 3, 4, 4, 3, 4, 4, 4, 4, 4, 4, 4};
	private static final String TAG = LandingActivity.class.getCanonicalName();

	/**
	 * Request code whose ChildSelectionActivity results, RESULT_CHANGE and RESULT_NO_CHANGE, are
	 * told apart in onActivityResult.
	 */
	public static final int REQUEST_PICK_CHILD = 81;
	public static final String BUNDLE_KEY_SPLASH_IMAGE = TAG + ".splashImageUrl";

	// Request code for startActivityForResult()
	public static final int REQUEST_SHOW_ACTIVITY = 86;

	/**
	 * Static, so all instances of this class share it. searchCalendar builds it lazily, and
	 * initLandingScreen resets it to null so that the next search is built from the new data.
	 */
	protected static Intent searchCalendarIntent;

	/**
	 * Request code of the startup WRITE_CALENDAR request; onRequestPermissionsResult continues
	 * startup for this code whatever the user answered.
	 */
	private static final int STARTUP_PERMISSIONS_REQUEST = 1;

	private final ButtonComparator buttonComparator = new ButtonComparator();
	private BannerView banners = null;
	/**
	 * Holds the dialog shown last. Each new dialog overwrites it, and dismissDialog closes and
	 * clears it, including from onDestroy.
	 */
	private Dialog dialog;
	/**
	 * App id at the last onStop (or at creation); onStart compares it with AppState's current app
	 * id to notice an app switch.
	 */
	private long lastAppId;
	/**
	 * Data timestamp from the last onStop or initLandingScreen. It is 0 until one of those runs,
	 * and onStart ignores it while it is 0.
	 */
	private long dataLastUpdated;
	/**
	 * Limits the surveys alert to one showing per activity instance.
	 */
	private boolean surveysAlertShown;

	/**
	 * Language the buttons were last built in. onStart compares it to detect a language change,
	 * and it also picks the English or French unavailable message for the WHAM_CITY_LIGHTS button.
	 */
	private String lastLocale;
	/**
	 * Intent of the last DataSynchronizer start, kept so that onCredentialsExpired and
	 * onBackPressed can stop that service.
	 */
	private Intent dataUpdateServiceIntent;
	/**
	 * Carries the delayed DataSynchronizer start posted by startDataUpdateService; onBackPressed
	 * removes its pending callbacks.
	 */
	private final Handler dataUpdateHandler = new Handler();
	private SwipeRefreshLayout swipeRefreshLayout;
	/**
	 * Roles of the saved user. They are set only when API_LOCKDOWN is enabled, and
	 * initLandingButtons reads them to decide whether the admin button of one app id is shown.
	 */
	private Set<UserAuthData.Role> userRoles;

	/**
	 * Created only while a WHAM_CITY_LIGHTS button is being placed; the click handler opens the
	 * light show only when it is non-null.
	 */
	private WhamController whamController = null;
	/**
	 * Collects the middle-button labels of the current grid; initLandingButtons recreates it on
	 * every rebuild.
	 */
	private AutoResizeTextViewGroup middleButtonsGroup;
	/**
	 * Title color from the festival, given a full alpha before use; null keeps the color from the
	 * layout.
	 */
	private Integer buttonTitleColor;
	private ImageLoader imageLoader;
	private AppData appData;
	/**
	 * Id of a notification alert that was missing from local data, or -1 for none.
	 * initLandingScreen retries showAlert with it after every rebuild while it is set.
	 */
	private long pendingAlertId = -1;

	private AppState appState;
	/**
	 * Last check-in info seen, refreshed as a side effect of every getCheckinInfo call; onResume
	 * compares it with AppState's current value to detect a check-in change.
	 */
	private DelegatesChatCheckInInfo checkInInfo;
	/**
	 * Cached lookup result; see getAppSwitchProgressView.
	 */
	private View appSwitchProgressView;

	/**
	 * Request codes of the delegate login screen: a plain login, a login whose cancellation closes
	 * this activity, and a login that continues to the page list of the last clicked button.
	 */
	private static final int REQUEST_DELEGATE_LOGIN = 83;
	private static final int REQUEST_DELEGATE_LOGIN_EXIT_ON_CANCEL = 84;
	private static final int REQUEST_DELEGATE_LOGIN_FOR_PAGE_LIST = 85;

	// Landing buttons that open delegate chats and per-page group chats, keyed by button id.
	private Map<Long, ButtonViewWrapper> delegateChatButtons = new HashMap<Long, ButtonViewWrapper>();
	/**
	 * Both maps are cleared at the start of initLandingButtons and refilled by addChatButton while
	 * the views are placed, so they hold only views of the current screen.
	 */
	private Map<Long, ButtonViewWrapper> groupChatButtons = new HashMap<Long, ButtonViewWrapper>();

	/**
	 * Sets up the screen and starts the permission step. An app id of -1 in AppState sends the
	 * user to MyEventAppActivity instead, and this activity finishes before any layout is
	 * inflated.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crashlytics.log("savedInstanceState is: " + (savedInstanceState == null ? "null"
				: "not null"));
		appState = new AppState(this);
		if (appState.getAppId() == -1) {
			MyEventAppActivity.startActivity(this);
			finish();
			return;
		}

		setContentView(R.layout.activity_landing);

		// choose the right navigation bar fragments, and hide/show the appropriate buttons
		if(getAppType() == Festival.AppType.WINTERLUDE){
			initWinterludeNavigationBar();
		}

		// The progress overlay stays up until initLandingScreen hides it after the first data
		// delivery.
		setAppSwitchProgressViewVisibility(true);

		// Recorded so that onStart can spot a language change made while this activity was
		// stopped.
		this.lastLocale = getResources().getConfiguration().locale.getLanguage();
		imageLoader = new ImageLoader(this, true);

		this.lastAppId = appState.getAppId();

		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe);

		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Pull-to-refresh relies on the swipe spinner instead of a progress dialog
				// (showProgress is false) and still shows both the success and the error messages.
				refreshData(getString(R.string.refresh), false, true, true);
			}
		});

		// Data loading is chained after the permission step; see onStartUpPermissionsReceived.
		requestPermissions();
	}

	/**
	 * Asks only for WRITE_CALENDAR. When it is already granted, startup continues at once;
	 * otherwise the answer arrives in onRequestPermissionsResult.
	 */
	private void requestPermissions() {
		int writeCalendarPermission = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_CALENDAR);

		if (writeCalendarPermission != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,
					new String[]{
							Manifest.permission.WRITE_CALENDAR
					},
					STARTUP_PERMISSIONS_REQUEST);
		} else {
			onStartUpPermissionsReceived();
		}
	}

	/**
	 * Every answer, granted or denied, continues startup, because grantResults is never read; a
	 * denial does not stop the data load.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case STARTUP_PERMISSIONS_REQUEST:
				onStartUpPermissionsReceived();
				break;
		}
	}

	/**
	 * The load reports to this activity's onAppDataLoad, which builds the screen.
	 */
	private void onStartUpPermissionsReceived() {
		appState.loadData(this);
	}

	/**
	 * Configures the navigation bar, and hides/shows the appropriate buttons.
	 */
	private void initWinterludeNavigationBar() {
		findViewById(R.id.navigation_bar).setVisibility(View.VISIBLE);
		findViewById(R.id.title_bar).setVisibility(View.VISIBLE);
		initNavigationBar();
		hideNavbarButton(NavigationBarActivity.NavigationBarButton.Home);
		hideNavbarButton(NavigationBarActivity.NavigationBarButton.Back);
		showNavbarButton(NavigationBarActivity.NavigationBarButton.Search);
		showNavbarButton(NavigationBarActivity.NavigationBarButton.Settings);
	}

	/**
	 * Reloads data only when something changed while the activity was stopped: the language, the
	 * data timestamp saved in onStop, or the selected app, checked in that order. Example: after
	 * the language is switched in settings, getLanguage no longer equals lastLocale, so loadData
	 * runs and onAppDataLoad rebuilds the buttons with the new titles.
	 */
	@Override
	public void onStart() {
		super.onStart();

		boolean loadDataRequired = false;

		// Applies the stored language first, so that the locale check below sees the language the
		// app will actually use.
		appState.initLanguage();

		if (!getResources().getConfiguration().locale.getLanguage().equals(this.lastLocale)) {
			loadDataRequired = true;
		} else if (this.dataLastUpdated != 0 && this.dataLastUpdated != appState.getDataLastUpdated()) {
			loadDataRequired = true;
		} else if (this.lastAppId != appState.getAppId()) {
			loadDataRequired = true;
		}

		if (loadDataRequired) {
			appState.loadData(this);
		}

		// Registered on every start and removed in onStop, so this activity receives data-change
		// callbacks only between onStart and onStop.
		appState.addListener(this);
		if (this.banners != null) {
			Log.d(TAG, "Starting banners on the landing screen");
			this.banners.reload();
			this.banners.start();
		}
	}

	/**
	 * Saves the app id and data timestamp that onStart compares against, stops the banners and
	 * cancels any pending app-version check.
	 */
	@Override
	public void onStop() {
		super.onStop();

		appState.removeListener(this);
		appState.cancelAppVersionUpdate();

		if (this.banners != null) {
			Log.d(TAG, "Stopping banners on the landing screen");
			this.banners.stop();
		}

		if (this.appData != null) {
			// Taken from the data actually shown, so that a later change of AppState's app id
			// shows up as a difference in onStart.
			this.lastAppId = this.appData.getAppId();
		}

		this.dataLastUpdated = appState.getDataLastUpdated();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Reattaches this activity as the chat listener only when the service is already running; when
	 * the service is started, startChatMessagingService attaches it instead.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		DelegateMessagesService service = DelegateMessagesService.getInstance(getApplicationContext());
		if (service.isRunning()) {
			service.setListener(this);
		}

		if (appState != null) {
			// This is used for updating the tag
			// "check-in" and showing/hiding the
			// delegates list in the landing
			// screen.
			appState.loadData(new AppState.OnAppDataLoadedListener() {
				@Override
				public void onAppDataLoad(AppData appData) {
					LandingActivity.this.appData = appData;
					DelegatesChatCheckInInfo newInfo = appState.getDelegatesChatCheckInInfo();
					// Compares references first and then uses equals, and a null on only one side
					// counts as a change. A real change rebuilds the buttons through
					// onCheckinStatusChanged; otherwise only the unread markers are refreshed.
					if (checkInInfo != newInfo) {
						boolean changed = true;
						if (checkInInfo != null) {
							changed = !checkInInfo.equals(newInfo);
						} else {
							changed = !newInfo.equals(checkInInfo);
						}

						if (changed) {
							onCheckinStatusChanged();
						} else {
							updateUnreadMessageMarkers(false);
						}
					}
				}
			});
		}
	}

	/**
	 * Buttons shown only to GUEST or AUTHED users depend on check-in, so the whole button set is
	 * rebuilt, the markers are recomputed and the alert channel subscriptions are updated in
	 * AppState.
	 */
	private void onCheckinStatusChanged() {
		initLandingButtons(appData);
		updateUnreadMessageMarkers(false);
		appState.updateAlertChannelSubscriptions();
	}

	/**
	 * Closes the tracked dialog before the activity's window goes away.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.banners = null;
		dismissDialog();
	}

	/**
	 * Turning to portrait restarts the banners and reloads data, so onAppDataLoad rebuilds the
	 * grid for the new width; any other orientation only stops the banners.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		Log.d(TAG, "Switching orientation on the landing screen: " + newConfig.orientation);

		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (this.banners != null) {
				Log.d(TAG, "Starting banners on the landing screen");
				this.banners.start();
			}

			appState.loadData(this);
		} else {
			if (this.banners != null) {
				Log.d(TAG, "Stopping banners on the landing screen");
				this.banners.stop();
			}
		}
	}

	/**
	 * Branches are checked in order and only the first match runs. Expired credentials win over
	 * every request code, and the search and logout extras are read only for requests not handled
	 * above, such as REQUEST_SHOW_ACTIVITY.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK && data != null
				&& data.getBooleanExtra(EXTRA_ACTIVITY_RESULT_CREDENTIALS_EXPIRED, false)) {
			onCredentialsExpired(appState.loadData());
		} else if (requestCode == REQUEST_PICK_CHILD && resultCode == ChildSelectionActivity.RESULT_CHANGE) {
			// A different child app was chosen, so the switch overlay is shown again while that
			// app's data loads.
			setAppSwitchProgressViewVisibility(true);
		} else if (requestCode == REQUEST_PICK_CHILD && resultCode == ChildSelectionActivity.RESULT_NO_CHANGE) {
			// onButtonChildSelectionClicked set banners to null before leaving, so the view is
			// looked up again before the banners restart.
			this.banners = ((BannerView) findViewById(R.id.banners));
			if (this.banners != null) {
				Log.d(TAG, "Starting banners on the landing screen");
				this.banners.start();
			}
		} else if ((requestCode == REQUEST_DELEGATE_LOGIN)) {
			if (resultCode == Activity.RESULT_OK) {
				handleDelegateLoginResult(data, null);
			}
		} else if ((requestCode == REQUEST_DELEGATE_LOGIN_EXIT_ON_CANCEL)) {
			if (resultCode == Activity.RESULT_OK) {
				handleDelegateLoginResult(data, null);
			} else {
				// This code is used by finishDelegateCheckout, so cancelling the login that
				// follows a check-out closes the landing screen.
				finish();
			}
		} else if ((requestCode == REQUEST_DELEGATE_LOGIN_FOR_PAGE_LIST)) {
			if (resultCode == Activity.RESULT_OK) {
				handleDelegateLoginResult(data, new Runnable() {
					@Override
					public void run() {
						// Runs only after the check-in has completed, and reopens the page list
						// for the button id remembered by handleLandingButtonClicked.
						Intent intent = new Intent(getApplicationContext(), PageListActivity.class);
						long buttonId = AppState.getLastButtonId();
						Button button = appData.findButton(buttonId);
						intent.putExtra("buttonId", buttonId);
						if (button != null) {
							intent.putExtra("title", button.getTitle());
						}
						startActivity(intent);
					}
				});
			}
		} else if (data != null) {
			boolean navbarSearchButtonClicked = data.getBooleanExtra("NAV_BAR_SEARCH_BUTTON_WAS_CLICKED", false);
			if (navbarSearchButtonClicked) {
				searchCalendar();
			}
			if (data.getBooleanExtra(EXTRA_ACTIVITY_RESULT_REQUEST_LOGOUT, false)) {
				onButtonLogoutClicked(this.appData.getFestival());
			}
		}
	}

	/**
	 * Reads the login screen's extras and checks the delegate in only when a page id is given and
	 * differs from the page already checked in. Example: a page_id of 0, or one equal to the
	 * current selfPageId, does nothing, and the callback is not run either. The profile picture
	 * url is passed on only when the user chose to show it. onAppDataLoad also calls this with the
	 * launch intent, whose missing extras give page_id 0.
	 */
	private void handleDelegateLoginResult(Intent data, Runnable callback) {
		boolean showMe = data.getBooleanExtra("is_show_me", false);
		boolean showMyPict = data.getBooleanExtra("is_show_my_profile_pic", false);
		String profileImageUrl = null;
		if (showMyPict) {
			profileImageUrl = data.getStringExtra("profile_pic_url");
		}

		long pageId = data.getLongExtra("page_id", 0);
		DelegatesChatCheckInInfo info = getCheckinInfo();
		long selfPageId = (info != null ? info.getSelfPageId() : 0);
		if (pageId != 0 && pageId != selfPageId) {
			checkInDelegate(pageId, showMe, profileImageUrl, callback);
		}
	}

	/**
	 * Resolves the page from the loaded data, since the CMS update starts from the page's current
	 * tag ids.
	 */
	private void checkInDelegate(long pageId, boolean publishCheckinStatus,
			String delegateProfileImageUrl, Runnable callback) {
		Page page = appData.findPageById(pageId);
		checkInDelegateInCMS(page, publishCheckinStatus, delegateProfileImageUrl, callback);
	}

	/**
	 * Builds a partial page update holding the tag ids and the profile image url, sends it to the
	 * CMS behind a blocking progress dialog, and continues in onCmsCheckinComplete on success or
	 * onCmsCheckinFailed on failure.
	 */
	private void checkInDelegateInCMS(final Page page, final boolean publishCheckinStatus,
			final String userProfileImageUrl, final Runnable callback) {
		JSONObject pageUpdateObj = new JSONObject();
		final PageTag checkedInTag = appData.getPageTag("checkedin");
		// When the data has no checkedin tag, the tag list is left out of the update and only the
		// image url is sent.
		if (checkedInTag != null) {
			List<Long> pageTagIds = page.getTagIds();
			JSONArray newPageTagIds = new JSONArray();
			boolean checkedInTagFound = false;
			// Rebuilds the tag list so that the checked-in tag is kept or added when publishing
			// and dropped otherwise; null ids are skipped. Example: tags [5, checkedin, 9] with
			// publishing off give [5, 9], and tags [5] with publishing on give [5, checkedin].
			for (Long tagId : pageTagIds) {
				if (tagId != null) {
					if (tagId == checkedInTag.getId()) {
						checkedInTagFound = true;
						if (publishCheckinStatus) {
							newPageTagIds.put(tagId);
						}
					} else {
						newPageTagIds.put(tagId);
					}
				}
			}

			if (!checkedInTagFound && publishCheckinStatus) {
				newPageTagIds.put(checkedInTag.getId());
			}

			try {
				pageUpdateObj.put("tagIds", newPageTagIds);
			} catch (JSONException e1) {
				Crashlytics.logException(e1);
				Toast.makeText(this, "Check in failed: " + e1.toString(), Toast.LENGTH_LONG).show();
			}
		}
		try {
			// Null is replaced by an empty string before it goes into the JSON.
			pageUpdateObj.put("profileImageUrl", (userProfileImageUrl == null ? "": userProfileImageUrl));
		} catch (JSONException e1) {
			//ignore
		}

		RestAdapter restAdapter = new RestAdapter.Builder().setConverter(new StringConverter()).setEndpoint(NetworkUtils.serverUrl("https://cms.example")).build();
		CmsService cmsService = restAdapter.create(CmsService.class);
		// An indeterminate, non-cancelable dialog stored in the shared dialog field; both Retrofit
		// callbacks close it through dismissDialog.
		dialog = ProgressDialog.show(LandingActivity.this, this.getString(R.string.page_details_checkin_progress_title),
				this.getString(R.string.page_details_checkin_progress), true, false, null);
		
		TypedJsonString sendData = new TypedJsonString(pageUpdateObj.toString());
		
		cmsService.updatePage(appState.getAppId(), 54, page.getId(),
				sendData, new retrofit.Callback<String>() {

					@Override
					public void failure(RetrofitError error) {
						dismissDialog();
						onCmsCheckinFailed();
						Crashlytics.log(Log.ERROR, TAG, "Faield to check-in: " + error.getMessage());
					}

					@Override
					public void success(String data, Response response) {
						dismissDialog();
						Toast.makeText(LandingActivity.this, R.string.checked_in_successfully_message, Toast.LENGTH_LONG).show();
						onCmsCheckinComplete(data, page, userProfileImageUrl, publishCheckinStatus, callback);
					}

				});
	}

	/**
	 * Applies the result locally. With no response body, the checked-in tag is added to the cached
	 * page by hand when publishing; with a body, the page is rebuilt from the returned JSON and
	 * replaces the cached one. A body that cannot be parsed is logged and ends the flow before the
	 * check-in is recorded.
	 */
	private void onCmsCheckinComplete(String data, Page page, String delegateProfileImageUrl, boolean publishCheckinStatus, Runnable callback) {
		if (data == null) {
			// No page returned: update the local page tags instead
			if (publishCheckinStatus) {
				final PageTag checkedInTag = appData.getPageTag("checkedin");
				if (checkedInTag != null) {
					page.addTag(checkedInTag.getId());
					appData.updatePage(page);
				}
			}
		} else {
			// Refresh pages
			try {
				Page newPage = new JsonPage(new JSONObject(data), appData);
				appData.updatePage(newPage);
				page = newPage;
			} catch (JSONException e) {
				Crashlytics.logException(e);
				return;
			}
		}

		finishDelegateCheckin(page, delegateProfileImageUrl, callback);
	}

	/**
	 * Shows an error dialog and leaves the local check-in state unchanged.
	 */
	private void onCmsCheckinFailed() {
		showErrorMessage(this.getString(R.string.page_details_checkin_failed));
	}

	/**
	 * Stores the check-in in AppState first, because onCheckinStatusChanged reads it when it
	 * rebuilds the buttons; then it starts the chat service and runs the optional follow-up, such
	 * as opening the page list.
	 */
	private void finishDelegateCheckin(Page page, String delegateProfileImageUrl, Runnable callback) {
		DelegatesChatCheckInInfo info = new DelegatesChatCheckInInfo();
		info.setSelfPageId(page.getId());
		info.setPageTitle(page.getTitle());
		info.setProfileImageUrl(delegateProfileImageUrl);
		appState.setDelegatesChatCheckInInfo(info);
		onCheckinStatusChanged();
		startChatMessagingService(info);

		if (callback != null) {
			callback.run();
		}
	}

	/**
	 * This activity becomes the listener only when chat buttons are on screen, since only those
	 * carry unread markers; the service is started with the delegate's page either way.
	 */
	private void startChatMessagingService(DelegatesChatCheckInInfo info) {
		DelegateMessagesService service = DelegateMessagesService.getInstance(getApplicationContext());

		if ((delegateChatButtons != null && !delegateChatButtons.isEmpty()) ||
				(groupChatButtons != null && !groupChatButtons.isEmpty())) {
			service.setListener(this);
		}

		service.start(info.getSelfPageId(), info.getPageTitle());
	}

	/**
	 * Passes true, so markers that are already visible are left as they are; see the overload
	 * below.
	 */
	@Override
	public void onNewUnreadMessages() {
		updateUnreadMessageMarkers(true);
	}

	/**
	 * Runs the same check over the delegate chat buttons and the per-page group chat buttons, each
	 * with its own kind of unread test.
	 */
	private void updateUnreadMessageMarkers(boolean isNewMessageReceived) {
		updateUnreadMessageMarkers(delegateChatButtons, isNewMessageReceived, PageListButtonConfig.ChatType.DELEGATES);
		updateUnreadMessageMarkers(groupChatButtons, isNewMessageReceived, PageListButtonConfig.ChatType.PER_PAGE);
	}

	/**
	 * For each chat button, lists the pages the button would show and turns its marker on at the
	 * first page with unread messages, or off when none has any. When not checked in, every marker
	 * is hidden. On a new-message event, a marker that is already on is left alone, which skips
	 * reloading the pages. For delegate chats, the user's own page never turns a marker on.
	 */
	private void updateUnreadMessageMarkers(Map<Long, ButtonViewWrapper> buttonList, boolean isNewMessageReceived,
			PageListButtonConfig.ChatType chatType) {
		if (buttonList != null && !buttonList.isEmpty()) {
			DelegatesChatCheckInInfo info = getCheckinInfo();
			DelegateMessagesService service = DelegateMessagesService.getInstance(this);
			for (Iterator<Long> i = buttonList.keySet().iterator(); i.hasNext();) {
				ButtonViewWrapper buttonWrapper = buttonList.get(i.next());
				if (info == null) {
					buttonWrapper.setUnreadMarker(false);
				} else if (!buttonWrapper.hasUnreadMarker() || !isNewMessageReceived) {
					Button button = buttonWrapper.getButton();
					PageButtonConfig config = button.getPageConfig();
					long[] filterTagIds = null;
					if (config != null) {
						filterTagIds = config.getTagIds();
					}
					List<Page> pages = PageListActivity.loadPages(appData, filterTagIds, button.getAuthUserTagPrefix(),
							button.getAuthUserTagStrategy(),
							getCheckinInfo(), false, null);
					// When no page list is returned, the marker keeps its previous state.
					if (pages != null) {
						buttonWrapper.setUnreadMarker(false);
						for (Iterator<Page> pi = pages.iterator(); pi.hasNext();) {
							Page page = pi.next();
							boolean markerVisible = false;
							if (chatType == PageListButtonConfig.ChatType.DELEGATES) {
								markerVisible = page.getId() != service.getDelegatePageId()
										&& service.hasUnreadUserMessages(page.getId());
							} else if (chatType == PageListButtonConfig.ChatType.PER_PAGE) {
								markerVisible = service.hasUnreadRoomMessages(Long.toString(page.getId()));
							}
							if (markerVisible) {
								buttonWrapper.setUnreadMarker(true);
								break;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Caches the view once a lookup succeeds; a null result is logged and looked up again on the
	 * next call.
	 */
	private View getAppSwitchProgressView() {
		if (this.appSwitchProgressView == null) {
			this.appSwitchProgressView = this.findViewById(R.id.switch_progress_container);
			if (this.appSwitchProgressView == null) {
				Crashlytics.log("findViewById(R.id.switch_progress_container) returned NULL");
			}
		}
		return this.appSwitchProgressView;
	}

	private void setAppSwitchProgressViewVisibility(boolean isVisible) {
		View progressView = getAppSwitchProgressView();
		if (progressView != null) {
			progressView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Entry point for loaded data. Under API_LOCKDOWN a saved user key is required: with none, the
	 * user returns to the initial screen. With a key that differs from the one the data was
	 * fetched under, the new key is stored and reloadAllDataAndContinue builds the screen later.
	 * Otherwise the screen is built at once, a delegate login carried by the launch intent is
	 * applied, and an alert from a notification is opened.
	 */
	@Override
	public void onAppDataLoad(AppData appData) {
		super.onAppDataLoad(appData);

		this.appData = appData;

		Festival festival = appData.getFestival();

		setAppTitleBarText(festival.getTitle());

		if (festival.featureEnabled(Festival.Feature.API_LOCKDOWN)) {
			UserAuthData user = appState.getSavedUserAuthData(appData.getAppId());
			this.userRoles = user == null ? null : user.getRoles();
			String savedUserKey = (user == null ? null : user.getKey());
			if (savedUserKey == null || savedUserKey.isEmpty()) {
				this.returnToInitialActivity(true);
			} else {
				// Starts the user-auth service with the saved key before that key is compared with
				// the key the data belongs to.
				UserAuthService.getInstance(this).start(appData.getAppId(), "api",
						user.getKey());
				String lastAppUserKey = appData.getUserKey();
				// Example: data cached under key A while key B is saved gives compareTo != 0, so
				// the data is fetched again under B before anything is shown.
				if (lastAppUserKey == null || lastAppUserKey.isEmpty() || savedUserKey.compareTo(lastAppUserKey) != 0) {
					appData.setUserKey(savedUserKey);
					reloadAllDataAndContinue();
					// Should not see anything left after this point...
					return;
				}
			}
		}

		initLandingScreen(appData);
		// The delegate login made on the initial screen comes with the launch intent.
		handleDelegateLoginResult(getIntent(), null);

		// Check if a notification is opened and extract the id of the alert.
		ParseAlertNotification alertData = getAlertDataFromNotification(getIntent());
		if (alertData != null) {
			showAlert(appData, alertData.getId());
		}
	}

	/**
	 * Shown at most once per instance and never while the activity is finishing.
	 */
	private void showSurveysAlertMessage(Festival festival) {
		if (!this.surveysAlertShown && !isFinishing()) {
			this.dialog = new AlertDialog.Builder(this)
					.setTitle(festival.getSurveysAlertTitle())
					.setMessage(festival.getSurveysAlertMessage())
					.setPositiveButton(android.R.string.ok, null)
					.show();
			this.surveysAlertShown = true;
		}
	}

	/**
	 * Opens the alert when it is already in local data. Otherwise it remembers the id, reloads the
	 * data behind a progress dialog, and opens the alert if the new data holds it; a null result
	 * shows a not-found message. If the alert is still missing after a successful reload,
	 * pendingAlertId stays set and initLandingScreen tries again on its next rebuild.
	 */
	private void showAlert(AppData appData, final long alertId) {
		if (!isFinishing()) {
			Alert alert = appData.findAlert(alertId);
			if (alert != null) {
				this.pendingAlertId = -1;
				if (!isFinishing()) {
					AlertDetailsDialog.showDialog(this, alert);
				}
			} else {
				this.pendingAlertId = alertId;
				this.dialog = ProgressDialog.show(this, null, this.getString(R.string.loading_data), true, false, null);
				appState.reloadData(new AppState.AppDataReloadTaskListener() {
					@Override
					public void onNotAuthorized(HttpNotAuthorizedException e, AppData appData) {
						dismissDialog();
						onCredentialsExpired(appData);
					}

					@Override
					public void onError(Exception e) {
						dismissDialog();
						showRefreshErrorNotification(getString(R.string.refresh_failed_check_connection));
					}

					@Override
					public void onComplete(DataUpdateResult result) {
						dismissDialog();
						if (result == null) {
							dialog = new AlertDialog.Builder(LandingActivity.this)
									.setTitle(R.string.info)
									.setMessage(getString(R.string.alert_not_found))
									.setPositiveButton(android.R.string.ok, null)
									.show();
						} else {
							Alert alert = result.getAppData().findAlert(alertId);
							if (alert != null && !isFinishing()) {
								pendingAlertId = -1;
								if (!isFinishing()) {
									AlertDetailsDialog.showDialog(LandingActivity.this, alert);
								}
							}
						}
					}
				}, false);
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);

		// Check if a notification is opened and extract the id of the alert.
		// Before the data has loaded, onAppDataLoad shows the alert of the stored intent.
		ParseAlertNotification alertData = getAlertDataFromNotification(intent);
		if (alertData != null && this.appData != null) {
			showAlert(this.appData, alertData.getId());
		}
	}

	/**
	 * Parses the JSON stored under the com.parse.Data extra into a ParseAlertNotification with
	 * Gson; returns null when the intent has no extras or no such key.
	 */
	private ParseAlertNotification getAlertDataFromNotification(Intent intent) {
		ParseAlertNotification notification = null;
		Bundle extras = intent.getExtras();
		if (extras != null) {
			String jsonData = extras.getString("com.parse.Data");
			if (jsonData != null) {
				Gson gson = new Gson();
				notification = gson.fromJson(jsonData, ParseAlertNotification.class);
			}
		}
		return notification;
	}

	/**
	 * Opens MyEventAppActivity, passing the flag as noSplashDelay, and finishes this activity.
	 */
	private void returnToInitialActivity(boolean cancelSplashDelay) {
		Intent intent = new Intent(this, MyEventAppActivity.class);
		intent.putExtra("noSplashDelay", cancelSplashDelay);
		startActivityForResult(intent, 0);
		finish();
	}

	/**
	 * Fetches all data again behind a blocking progress dialog. Success builds the landing screen
	 * from the fresh data, while any error or rejection is handled as expired credentials.
	 */
	private void reloadAllDataAndContinue() {
		this.dialog = ProgressDialog.show(this, "", this.getString(R.string.loading_data), true, false, null);
		appState.reloadData(new AppState.AppDataReloadTaskListener() {
			@Override
			public void onError(Exception e) {
				dismissDialog();
				onCredentialsExpired(null);
			}

			@Override
			public void onComplete(DataUpdateResult result) {
				dismissDialog();
				initLandingScreen(result.getAppData());
			}

			@Override
			public void onNotAuthorized(HttpNotAuthorizedException e, AppData appData) {
				dismissDialog();
				onCredentialsExpired(appData);
			}
		}, true);
	}

	/**
	 * Clearing the field afterwards makes a second call do nothing.
	 */
	private void dismissDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	/**
	 * Starts DataSynchronizer at once when the delay is 0 or less; otherwise the start is posted
	 * on dataUpdateHandler. Example: initLandingScreen passes 180000 ms, so each rebuild posts a
	 * start three minutes later.
	 */
	private void startDataUpdateService(int delayMilliSeconds) {
		this.dataUpdateServiceIntent = new Intent(this.getApplicationContext(), DataSynchronizer.class);
		if (delayMilliSeconds > 0) {
			dataUpdateHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					startService(dataUpdateServiceIntent);
				}
			}, delayMilliSeconds);
		} else {
			startService(dataUpdateServiceIntent);
		}
	}

	/**
	 * Rebuilds the whole screen from one AppData: background, delayed sync, push subscriptions,
	 * theme, check-in state, buttons, chat service, banners and the surveys alert. The check-in
	 * state must be settled before initLandingButtons, because getButtons filters GUEST and AUTHED
	 * buttons by it, and the chat maps filled there decide whether the message service starts.
	 */
	private void initLandingScreen(AppData appData) {
		setAppSwitchProgressViewVisibility(false);
		// The calendar search is built again from this data's buttons when next used.
		searchCalendarIntent = null;

		Festival festival = appData.getFestival();
		loadLandingBackground(appData);

		startDataUpdateService(180 * 1000); // Start asynchronously in 3 minutes from now

		subscribeForPushNotifications(appData);

		configureTheme(festival);

		this.buttonTitleColor = festival.getButtonTitleColour();

		// Check for user to see if delegate is checked-in.
		UserAuthData user = appState.getSavedUserAuthData(appData.getAppId());
		// With API auth, check-in follows the saved user's delegate page: if the page is in the
		// data the user counts as checked in, and if it is missing the check-in is cleared. The
		// user's favorite events are loaded as well.
		if (festival.getAuthType() == Festival.AuthType.API && user != null && user.getDelegatePageId() != 0) {
			Page page = appData.findPageById(user.getDelegatePageId());
			if (page != null) {
				DelegatesChatCheckInInfo info = new DelegatesChatCheckInInfo();
				info.setSelfPageId(page.getId());
				info.setPageTitle(page.getTitle());
				info.setProfileImageUrl(null);
				appState.setDelegatesChatCheckInInfo(info);
			} else {
				appState.setDelegatesChatCheckInInfo(null);
			}
			// Initiate user's event favorites for this festival.
			appState.setFavouriteEvents(user.getFavoriteEventIds(), user.getId());
		} else {
			// Other auth types keep the stored check-in, but drop it when its page no longer
			// exists in the new data.
			DelegatesChatCheckInInfo info = appState.getDelegatesChatCheckInInfo();
			if (info != null) {// Applied for non-auth
				// checked in.
				long pageId = info.getSelfPageId();
				Page page = appData.findPageById(pageId);
				if (page == null) {// invalidated: the page no longer exists.
					appState.setDelegatesChatCheckInInfo(null);
				}
			}
		}

		initLandingButtons(appData);

		DelegatesChatCheckInInfo info = getCheckinInfo();
		if (info != null && ((delegateChatButtons != null && !delegateChatButtons.isEmpty()) ||
				(groupChatButtons != null && !groupChatButtons.isEmpty()))) {
			startChatMessagingService(info);
			updateUnreadMessageMarkers(false);
		}

		startBanners();

		// The surveys alert appears only when the saved user has at least one unfollowed event
		// link.
		if (user != null && user.getUnfollowedEventLinkIds() != null
				&& user.getUnfollowedEventLinkIds().size() > 0) {
			showSurveysAlertMessage(appData.getFestival());
		}

		// Stored for onStart's comparison; see the dataLastUpdated field.
		this.dataLastUpdated = appData.getMaxLastUpdated();

		if (this.pendingAlertId != -1) {
			showAlert(appData, this.pendingAlertId);
		}
	}

	/**
	 * Computes one subscription per channel: ALWAYS_ON channels are always subscribed, channels
	 * without a saved choice follow whether their type is DEFAULT_ON, and all others keep the
	 * user's saved choice. Example: a new DEFAULT_ON channel is subscribed, and once the user
	 * turns it off, the saved false is kept. Null channels are skipped.
	 */
	private void subscribeForPushNotifications(AppData appData) {
		List<AlertChannel> channels = appData.getAlertChannels();
		AlertChannelSubscriptions savedSubscriptions = appState.getSavedAlertChannelSubscriptions();
		AlertChannelSubscriptions newSubscriptions = new AlertChannelSubscriptions();
		for (AlertChannel channel : channels) {
			if (channel != null) {
				long channelId = channel.getId();
				AlertChannel.Type channelType = channel.getType();
				if (channelType == AlertChannel.Type.ALWAYS_ON) {
					newSubscriptions.setSubscription(channelId, true);
				} else if (savedSubscriptions == null || !savedSubscriptions.hasInfo(channelId)) {
					newSubscriptions.setSubscription(channelId, channelType == AlertChannel.Type.DEFAULT_ON);
				} else {
					newSubscriptions.setSubscription(channelId, savedSubscriptions.isSubscribedForChannel(channelId));
				}
			}
		}
		appState.updateAlertChannelSubscriptions(newSubscriptions, appState.isAlertPushNotificationEnabled());
	}

	/**
	 * On small screens the banner view is hidden and never started. Otherwise any running banners
	 * are stopped before the view is looked up again, reloaded and started, so an earlier run is
	 * not left going.
	 */
	private void startBanners() {
		Configuration config = getResources().getConfiguration();
		if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
			// Hide banners on small-screen devices
			findViewById(R.id.banners).setVisibility(View.GONE);
		} else {
			if (this.banners != null) {
				Log.d(TAG, "Stopping banners on the landing screen");
				this.banners.stop();
			}

			this.banners = ((BannerView) findViewById(R.id.banners));
			Log.d(TAG, "Starting banners on the landing screen");
			if (this.banners != null) {
				this.banners.reload();
				this.banners.start();
			}
		}
	}

	/**
	 * Loads the best-fitting background asynchronously; a failed load is only logged and the
	 * current image stays.
	 */
	private void loadLandingBackground(AppData appData) {
		Image landingBackground = findBestBackground(appData);

		if (landingBackground != null) {
			imageLoader.load(landingBackground.getSafeURL(), new ImageLoader.LoadListener() {
				@Override
				public void onLoaded(URL url, Bitmap bmp) {
					if (bmp != null) {
						setLandingBackgroundImage(bmp);
					} else {
						Crashlytics.log(Log.WARN, TAG, "Failed to load landing background image: " + url);
					}
				}
			});
		}
	}

	private void setLandingBackgroundImage(Bitmap bitmap) {
		if (bitmap != null) {
			ImageView landingBackground = (ImageView) findViewById(R.id.landing_image);
			landingBackground.setImageBitmap(bitmap);
		}
	}

	private Image findBestBackground(AppData appData) {
		return ImageLoader.findBestFit(appData.getFestival().getLandingScreenBackgrounds(), this);
	}

	/**
	 * Filters the visible buttons and sorts them, in list order, into the three areas before each
	 * area is built. A button is dropped when its function is null, when it needs camera or
	 * location hardware that the device lacks, or when its position is SETTINGS. Placing a
	 * WHAM_CITY_LIGHTS button also creates the controller and checks for updates.
	 */
	private void initLandingButtons(AppData appData) {
		List<Button> allButtons = getButtons(appData);
		List<Button> topButtons = new ArrayList<Button>();
		List<Button> middleButtons = new ArrayList<Button>();
		List<Button> bottomButtons = new ArrayList<Button>();

		this.delegateChatButtons.clear();
		this.groupChatButtons.clear();
		PackageManager pm = getPackageManager();

		// Load all but unsupported buttons
		for (Button eachButton : allButtons) {
			// For this one app id, a button titled admin is shown only to users whose saved roles
			// include ADMIN, and it is skipped when there are no roles.
			if (appData.getAppId() == 1560 && eachButton.getTitle().equalsIgnoreCase("admin")) {
				if (this.userRoles == null || this.userRoles.isEmpty()) {
					continue;
				} else {
					boolean isAdmin = false;
					for (Iterator<UserAuthData.Role> i = this.userRoles.iterator(); i.hasNext();) {
						if (i.next() == UserAuthData.Role.ADMIN) {
							isAdmin = true;
							break;
						}
					}

					if (!isAdmin) {
						continue;
					}
				}
			}

			Button.Function buttonType = eachButton.getFunction();
			if (buttonType != null &&
					!(buttonType == Button.Function.SOUVENIR_CAM && !pm.hasSystemFeature("android.hardware.camera")) &&
					!(buttonType == Button.Function.CHECKIN && !pm.hasSystemFeature("android.hardware.location")) &&
					eachButton.getPosition() != Button.Position.SETTINGS) {

				// At this point, its type is in supported buttons, and the
				// button is available to put on the screen.
				switch (eachButton.getPosition()) {
					case TOP:
						topButtons.add(eachButton);
						break;
					case MIDDLE:
						middleButtons.add(eachButton);
						break;
					case BOTTOM:
						bottomButtons.add(eachButton);
						break;

					default:
						break;
				}

				if (buttonType == Button.Function.WHAM_CITY_LIGHTS) {
					whamController = WhamController.getInstance(this);
					whamController.checkForUpdates();
				}
			}
		}

		middleButtonsGroup = new AutoResizeTextViewGroup();

		Festival festival = appData.getFestival();
		placeMiddleButtons(festival, middleButtons, !topButtons.isEmpty());
		placeBottomButtons(bottomButtons, appData);
		placeTopButtons(festival, topButtons);
		this.lastLocale = getResources().getConfiguration().locale.getLanguage();
		// Starts the app-version check once the screen has been rebuilt; onStop cancels it.
		appState.checkAppVersionUpdate(this);
	}

	/**
	 * Skips ALERTS buttons when there are no alerts and MORE buttons when there are no information
	 * items. Each view is inserted at index 0, so the list order is reversed on screen, and the
	 * delayed scroll then shows the right end, where the first button sits. Example: [A, B, C]
	 * appear as C, B, A.
	 */
	private void placeTopButtons(Festival festival, List<Button> topButtons) {
		if ((festival != null) && (topButtons != null && !topButtons.isEmpty())) {
			ViewGroup container = (ViewGroup) findViewById(R.id.top_buttons_container);
			if (container != null) {
				container.removeAllViews();
				for (Button button : topButtons) {
					if (button != null) {
						if (button.getFunction() == Button.Function.ALERTS) {
							List<Alert> alerts = appData.getAlerts();
							if (alerts.isEmpty()) {
								continue;
							}
						} else if (button.getFunction() == Button.Function.MORE) {
							List<InformationItem> infoItems = appData.getInformationItems();
							if (infoItems.isEmpty()) {
								continue;
							}
						}
						View buttonView = buildTopButtonView(button, container);
						container.addView(buttonView, 0);

						addChatButton(button, buttonView);
					}
				}

				final HorizontalScrollView hrScrollView =
						(HorizontalScrollView) findViewById(R.id.top_buttons_scrollview);
				hrScrollView.setVisibility(View.VISIBLE);

				// Scroll the horizontal scrollview to the right end once it
				// is populated with data
				// The scroll is posted 300 ms later, after the views added above are in place.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						hrScrollView.fullScroll(View.FOCUS_RIGHT);
					}
				}, 300);
			}
		}
	}

	/**
	 * Same rules as placeTopButtons for the bottom strip: empty ALERTS and MORE buttons are left
	 * out, views are inserted at index 0, and the strip scrolls to its right end after 300 ms.
	 */
	private void placeBottomButtons(List<Button> bottomButtons, AppData appData) {
		if ((appData != null) && (bottomButtons != null && !bottomButtons.isEmpty())) {
			ViewGroup container = (ViewGroup) findViewById(R.id.bottom_buttons);
			if (container != null) {
				container.removeAllViews();

				for (Button button : bottomButtons) {
					if (button != null) {
						if (button.getFunction() == Button.Function.ALERTS) {
							List<Alert> alerts = appData.getAlerts();
							if (alerts.isEmpty()) {
								continue;
							}
						} else if (button.getFunction() == Button.Function.MORE) {
							List<InformationItem> infoItems = appData.getInformationItems();
							if (infoItems.isEmpty()) {
								continue;
							}
						}
						View buttonView = buildBottomButtonView(button, container);
						container.addView(buttonView, 0);

						addChatButton(button, buttonView);
					}
				}

				final HorizontalScrollView hrScrollView =
						(HorizontalScrollView) findViewById(R.id.landing_bottom_buttons_scrollview);
				hrScrollView.setVisibility(View.VISIBLE);

				// Scroll the horizontal scrollview to the right end once it
				// is populated with data
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						hrScrollView.fullScroll(View.FOCUS_RIGHT);
					}
				}, 300);
			}
		}
	}

	/**
	 * Keeps buttons meant for everyone or with no audience set, GUEST buttons only while not
	 * checked in, and AUTHED buttons only while checked in. Example: after check-out, the AUTHED
	 * buttons drop out and the GUEST buttons come back.
	 */
	private List<Button> getButtons(AppData appData) {
		List<Button> res = new ArrayList<Button>();
		if (appData != null) {
			DelegatesChatCheckInInfo checkInInfo = appState.getDelegatesChatCheckInInfo();
			List<Button> buttons = appData.getButtons();
			for (Button button : buttons) {
				Button.DisplayTo displayto = button.getDisplayTo();
				if (displayto == null || displayto == Button.DisplayTo.EVERYONE) {
					res.add(button);
				} else if (checkInInfo == null && displayto == Button.DisplayTo.GUEST) {
					res.add(button);
				} else if (checkInInfo != null && displayto == Button.DisplayTo.AUTHED) {
					res.add(button);
				}
			}
		}

		return res;
	}

	/**
	 * Lays the middle buttons out as full rows in one table and the remainder in a separate
	 * last-row table. The column count comes from COLUMN_COUNTS; the button width is the available
	 * width, minus a horizontal margin on both sides of every column, split evenly; and the height
	 * is capped by a dimension chosen by orientation and by whether top buttons exist. Example: 7
	 * buttons give 4 columns, so one full row of 4 and a last row of 3.
	 */
	private void placeMiddleButtons(final Festival festival, List<Button> middleButtons, boolean topButtonsPresent) {
		TableLayout middleButtonsTable = (TableLayout) findViewById(R.id.landing_buttons);
		middleButtonsTable.removeAllViews();
		TableRow currentRow;
		View buttonView;
		if (festival != null && middleButtons != null && middleButtons.size() != 0) {
			currentRow = new TableRow(this);
			Display display = getWindowManager().getDefaultDisplay();
			int availableWidth = display.getWidth();

			int button_max_size_resource_id = R.dimen.landing_button_max_size;
			final int columnCount;
			if ((middleButtons.size()) >= COLUMN_COUNTS.length) {
				columnCount = 4;
			} else {
				columnCount = COLUMN_COUNTS[middleButtons.size()];
			}

			int orientation = getResources().getConfiguration().orientation;
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				// Landscape uses only 60 percent of the display width; for example, 1920 px
				// becomes 1152 px before the columns are computed.
				availableWidth = (int) (availableWidth * 0.6);
				// Change to smaller icon size in landscape when there are top buttons & more than 2 rows of buttons
				if (topButtonsPresent
						&& ((float)middleButtons.size()/columnCount) > 2) {
					button_max_size_resource_id = R.dimen.landing_button_max_size_landscape_with_top_buttons;
				} else {
					button_max_size_resource_id = R.dimen.landing_button_max_size_landscape;
				}
			} else {
				if (topButtonsPresent
						&& ((float)middleButtons.size()/columnCount) > 3) {
					// Un-hide the top gradient to create contrast when there are
					// more than 3 rows of buttons
					View topGradient = findViewById(R.id.top_gradient);
					if (topGradient != null) {
						topGradient.setVisibility(View.VISIBLE);
					}
				}
			}

			int buttonMaxHeight = getResources().getDimensionPixelSize(button_max_size_resource_id);
			int buttonMargin = getResources().getDimensionPixelSize(R.dimen.landing_button_margin_horizontal);
			// Example: a width of 1080 px, 4 columns and an 8 px margin give (1080 − 64) / 4 = 254
			// px per button, and the height is then the smaller of 254 and the maximum size.
			int buttonWidth = (availableWidth - buttonMargin * columnCount * 2) / columnCount;
			int buttonHeight = Math.min(buttonMaxHeight, buttonWidth);

			boolean displayButtonLabels = festival.shouldDisplayButtonLabels();

			// Indices below numofFullRows * columnCount go into the full rows, and a new row
			// starts whenever the current one reaches columnCount children.
			final int numofFullRows = middleButtons.size() / columnCount;
			for (int i = 0; i < (numofFullRows * columnCount); i++) {
				Button eachButton = middleButtons.get(i);
				if (eachButton != null) {
					if (currentRow.getParent() == null) {
						// Add built row as soon as any child is added
						middleButtonsTable.addView(currentRow);
					}
					buttonView = buildMiddleButtonView(eachButton, displayButtonLabels, buttonHeight, buttonWidth, currentRow);
					currentRow.addView(buttonView);

					addChatButton(eachButton, buttonView);

					if (currentRow.getChildCount() == columnCount) {
						currentRow = new TableRow(this);
					}
				}
			}

			TableLayout lastRowView = (TableLayout) findViewById(R.id.landing_buttons_lastrow);
			lastRowView.removeAllViews();

			// Add the last row buttons
			int numofLastRowButtons = middleButtons.size() % columnCount;
			// With no remainder the last-row table is hidden; otherwise it shows the size %
			// columnCount leftover buttons.
			if (numofLastRowButtons != 0) {
				lastRowView.setVisibility(View.VISIBLE);
				currentRow = new TableRow(this);
				for (int i = numofFullRows * columnCount; i < middleButtons.size(); i++) {
					Button eachButton = middleButtons.get(i);
					if (eachButton != null) {
						if (currentRow.getParent() == null) {
							// Add built row as soon as any child is added
							lastRowView.addView(currentRow);
						}
						buttonView = buildMiddleButtonView(eachButton, displayButtonLabels, buttonHeight,  buttonWidth, currentRow);

						currentRow.addView(buttonView);

						addChatButton(eachButton, buttonView);

						if (currentRow.getChildCount() == columnCount) {
							currentRow = new TableRow(this);
						}
					}
				}
			} else {
				lastRowView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Registers PAGE_LIST buttons configured for delegate chat or per-page chat, keyed by button
	 * id, so their unread markers can be updated later. A later view with the same id replaces the
	 * earlier one.
	 */
	private void addChatButton(Button button, View buttonView) {
		if (button != null && button.getFunction() == Button.Function.PAGE_LIST) {
			PageListButtonConfig config = button.getPageListConfig();
			if (config != null) {
				if (config.getChat() == PageListButtonConfig.ChatType.DELEGATES) {
					this.delegateChatButtons.put(button.getId(), new ButtonViewWrapper(button, buttonView));
				} else if (config.getChat() == PageListButtonConfig.ChatType.PER_PAGE) {
					this.groupChatButtons.put(button.getId(), new ButtonViewWrapper(button, buttonView));
				}
			}
		}
	}

	/**
	 * Maps the festival theme to a style; any other theme value keeps the current theme.
	 */
	private void configureTheme(Festival festival) {
		Festival.Theme theme = festival.getTheme();
		if (theme == Festival.Theme.BLACK) {
			setTheme(R.style.LandingActivityTheme_Black);
		} else if (theme == Festival.Theme.WHITE) {
			setTheme(R.style.LandingActivityTheme_White);
		} else if (theme == Festival.Theme.GREY) {
			setTheme(R.style.LandingActivityTheme_Grey);
		} else if (theme == Festival.Theme.WINTERLUDE) {
			setTheme(R.style.LandingActivityTheme_Winterlude);
		}
	}

	/**
	 * The banners are stopped and dropped before leaving; onActivityResult looks them up again on
	 * RESULT_NO_CHANGE.
	 */
	private void onButtonChildSelectionClicked() {
		if (this.banners != null) {
			Log.d(TAG, "Stopping banners on the landing screen");
			this.banners.stop();
			this.banners = null;
		}

		ChildSelectionActivity.startActivity(this);
	}

	private void onButtonMoreClicked() {
		Intent intent = new Intent(this, InfoItemsActivity.class);
		startActivityForResult(intent, REQUEST_SHOW_ACTIVITY);
	}

	private void onButtonAlertsClicked(AlertsButtonConfig config) {
		Intent intent = new Intent(this, AlertsActivity.class);
		if (config != null){
			intent.putExtra("buttonConfig",config);
		}
		startActivityForResult(intent, REQUEST_SHOW_ACTIVITY);
	}

	private void onButtonRefreshClicked(String buttonTitle) {
		refreshData(buttonTitle, true, true, true);
	}

	/**
	 * Reloads the data after resetting UserAuthService. On success, the progress dialog or swipe
	 * spinner stays for at least 2 seconds, and changed data goes through onAppDataChanged. An
	 * error shows the time of the last successful update when there is one, and a rejection is
	 * handled as expired credentials.
	 */
	private void refreshData(final String progressTitle, final boolean showProgress, final boolean showSuccessMessage, final boolean showErrorMessage) {
		if (showProgress) {
			this.dialog = ProgressDialog.show(LandingActivity.this, progressTitle, this.getString(R.string.loading_data), true, false, null);
		}
		final long progressStartTime = new Date().getTime();
		// We reset the instance to make sure that it starts over with the last
		// stored user-key
		UserAuthService.getInstance(this).reset();
		appState.reloadData(new AppState.AppDataReloadTaskListener() {
			@Override
			public void onError(Exception e) {
				synchronized (this) {
					if (swipeRefreshLayout != null) {
						swipeRefreshLayout.setRefreshing(false);
					}
					dismissDialog();
					if (showErrorMessage) {
						// A last-successful-update time of 0 means there has been none, so only
						// the connection hint is shown.
						long time = appState.loadData().getLastSuccessfulUpdate();
						String msg;
						if (time == 0){
							msg = getString(R.string.refresh_failed_check_connection);
						} else {
							msg = getString(R.string.refresh_failed_check_connection) + ". " + getString(R.string.last_successful_update) + ": " + new Date(time).toLocaleString();
						}
						showRefreshErrorNotification(msg);
					}
				}
			}

			@Override
			public void onComplete(DataUpdateResult result) {
				long progressEndTime = new Date().getTime();
				long runTime = progressEndTime - progressStartTime;
				// Pads short reloads up to two seconds: a 500 ms reload closes its dialog after a
				// further 1500 ms, while a 3000 ms reload closes it at once.
				if (runTime < 2000) {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							synchronized (this) {
								if (swipeRefreshLayout != null) {
									swipeRefreshLayout.setRefreshing(false);
								}
								dismissDialog();
								if (showSuccessMessage) {
									showRefreshCompleteNotification();
								}
							}
						}
					}, 2000 - runTime);
				} else {
					synchronized (this) {
						if (swipeRefreshLayout != null) {
							swipeRefreshLayout.setRefreshing(false);
						}
						dismissDialog();
						if (showSuccessMessage) {
							showRefreshCompleteNotification();
						}
					}
				}

				// A null result means there is nothing to apply; the dialog is closed in either
				// case.
				if (result != null) {
					onAppDataChanged(result);
				}
			}

			@Override
			public void onNotAuthorized(HttpNotAuthorizedException e, AppData appData) {
				synchronized (this) {
					dismissDialog();
				}

				onCredentialsExpired(appData);
			}
		}, false);
	}

	/**
	 * Stops the sync service and the user-auth service, clears the saved credentials and the user
	 * key when data is given, and then shows the expired-credentials dialog.
	 */
	private void onCredentialsExpired(AppData appData) {
		if (dataUpdateServiceIntent != null) {
			stopService(this.dataUpdateServiceIntent);
		}
		UserAuthService.getInstance(this).stop();
		if (appData != null) {
			appState.saveUserAuthData(appData.getAppId(), null);
			appData.setUserKey(null);
		}

		showCredentialsExpiredDialog();
	}

	/**
	 * The dialog cannot be cancelled, so the only way on is OK, which returns to the initial
	 * screen without the splash delay.
	 */
	private void showCredentialsExpiredDialog() {
		if (!isFinishing()) {
			this.dialog = (new AlertDialog.Builder(this))
					.setTitle(R.string.warning)
					.setCancelable(false)
					.setMessage(R.string.credentials_expired_message)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog1, int which) {
							returnToInitialActivity(true);
						}
					})
					.create();
			this.dialog.show();
		}
	}

	@Override
	public void onBackPressed() {
		// A start still waiting is dropped too, so it cannot start the service again.
		dataUpdateHandler.removeCallbacksAndMessages(null);
		// Stops any sync service this screen has already started before leaving.
		if (dataUpdateServiceIntent != null) {
			this.stopService(this.dataUpdateServiceIntent);
		}
		super.onBackPressed();
	}

	/**
	 * Each of these message dialogs is skipped while the activity is finishing, and each is stored
	 * in the dialog field so that dismissDialog can close it.
	 */
	protected void showRefreshCompleteNotification() {
		if (!isFinishing()) {
			this.dialog = (new AlertDialog.Builder(this))
					.setTitle(R.string.success)
					.setMessage(R.string.data_successfully_refreshed)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							return;
						}
					})
					.show();
		}
	}

	protected void showQuizAlreadyTaken() {
		if (!isFinishing()) {
			this.dialog = (new AlertDialog.Builder(this))
					.setMessage(R.string.quiz_already_taken)
					.setPositiveButton(R.string.ok, null)
					.show();
		}
	}

	protected void showRefreshErrorNotification(String message) {
		if (!isFinishing()) {
			this.dialog = (new AlertDialog.Builder(this))
					.setTitle(R.string.error)
					.setMessage(message)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							return;
						}
					})
					.show();
		}
	}

	private void onButtonSettingsClicked() {
		Intent intent = new Intent(this.getApplicationContext(), SettingsActivity.class);
		startActivityForResult(intent, REQUEST_SHOW_ACTIVITY);
	}

	/**
	 * Inflates a top-strip button whose tap reaches onLandingButtonClicked through the view's tag.
	 * For a LOGOUT button, the checked-in profile picture replaces the configured icon; a
	 * malformed picture url is logged and falls back to the icon, and with no url at all the
	 * launcher icon is used. The title color gets a full alpha, so 0x336699 becomes 0xff336699.
	 */
	private View buildTopButtonView(final Button button, final ViewGroup parent) {
		View ret = null;
		if (button != null && parent != null) {
			ret = this.getLayoutInflater().inflate((R.layout.landing_button_top), parent, false);
			ImageView buttonIcon = (ImageView) ret.findViewById(R.id.button_icon);
			ret.setTag(button);
			ret.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onLandingButtonClicked((Button) v.getTag());
				}
			});

			String labelText = button.getTitle();
			ret.setContentDescription(labelText);

			Image icon = button.getIcon();
			URL url = null;
			if (button.getFunction() == Button.Function.LOGOUT) {
				DelegatesChatCheckInInfo info = getCheckinInfo();
				String urlStr = (info != null ? info.getProfileImageUrl() : null);
				if (urlStr != null) {
					try {
						url = new URL(urlStr);
					} catch (MalformedURLException e) {
						Crashlytics.logException(e);
						url = null;
					}
				}
			}

			if (url == null) {
				url = (icon != null ? icon.getURL() : null);
			}
			if (url != null) {
				imageLoader.loadInto(url, buttonIcon);
			} else {
				// Set default image
				buttonIcon.setImageResource(R.drawable.ic_launcher);
			}

			AutoResizeTextView buttonLabel =
					(AutoResizeTextView) ret.findViewById(R.id.button_label);
			buttonLabel.setText(labelText);
			if (this.buttonTitleColor != null) {
				buttonLabel.setTextColor(0xff000000 | this.buttonTitleColor);
			}
			buttonLabel.setTag(button);
		}

		return ret;
	}

	/**
	 * Same icon, label and color rules as buildTopButtonView, using the bottom layout; here the
	 * title is not set as the content description.
	 */
	private View buildBottomButtonView(final Button button, final ViewGroup parent) {
		View ret = null;
		if (button != null && parent != null) {
			ret = this.getLayoutInflater().inflate((R.layout.landing_button_bottom), parent, false);
			ImageView buttonIcon =
					(ImageView) ret.findViewById(R.id.button_icon);
			ret.setTag(button);
			ret.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onLandingButtonClicked((Button) v.getTag());
				}
			});

			Image icon = button.getIcon();
			URL url = null;
			if (button.getFunction() == Button.Function.LOGOUT) {
				DelegatesChatCheckInInfo info = getCheckinInfo();
				String urlStr = (info != null ? info.getProfileImageUrl() : null);
				if (urlStr != null) {
					try {
						url = new URL(urlStr);
					} catch (MalformedURLException e) {
						Crashlytics.logException(e);
						url = null;
					}
				}
			}

			if (url == null) {
				url = (icon != null ? icon.getURL() : null);
			}
			if (url != null) {
				imageLoader.loadInto(url, buttonIcon);
			} else {
				// Set default image
				buttonIcon.setImageResource(R.drawable.ic_launcher);
			}

			final AutoResizeTextView buttonLabel =
					(AutoResizeTextView) ret.findViewById(R.id.button_label);
			String labelText = button.getTitle();
			buttonLabel.setText(labelText);
			if (this.buttonTitleColor != null) {
				buttonLabel.setTextColor(0xff000000 | this.buttonTitleColor);
			}
			buttonLabel.setTag(button);
		}

		return ret;
	}

	/**
	 * Builds one grid cell sized to the computed width and height. The icon, not the whole cell,
	 * takes the tap, and its id is reset to -1, so it can no longer be found by R.id.button_icon
	 * afterwards. Shown labels get padding around the icon and join middleButtonsGroup; otherwise
	 * the label view is gone.
	 */
	private View buildMiddleButtonView(final Button button, final boolean displayLabel, int buttonHeight,
			int buttonWidth, final ViewGroup parent) {

		View buttonView = this.getLayoutInflater().inflate((R.layout.landing_button), parent, false);
		ImageView buttonIcon = ((ImageView) buttonView.findViewById(R.id.button_icon));
		buttonIcon.getLayoutParams().width = buttonWidth;
		buttonIcon.getLayoutParams().height = buttonHeight;

		if (displayLabel) {
			int horizontalPadding = getResources().getDimensionPixelSize(R.dimen.landing_button_icon_padding_horizontal);
			int verticalPadding = getResources().getDimensionPixelSize(R.dimen.landing_button_icon_padding_vertical);
			buttonIcon.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
		}

		buttonIcon.setId(-1);
		buttonIcon.setTag(button);
		buttonIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onLandingButtonClicked((Button) v.getTag());
			}
		});

		String labelText = button.getTitle();
		buttonIcon.setContentDescription(labelText);

		// Load button icon image if necessary
		Image icon = button.getIcon();
		URL url = null;
		if (button.getFunction() == Button.Function.LOGOUT) {
			DelegatesChatCheckInInfo info = getCheckinInfo();
			String urlStr = (info != null ? info.getProfileImageUrl() : null);
			if (urlStr != null) {
				try {
					url = new URL(urlStr);
				} catch (MalformedURLException e) {
					Crashlytics.logException(e);
					url = null;
				}
			}
		}

		if (url == null) {
			url = (icon != null ? icon.getURL() : null);
		}
		if (url != null) {
			imageLoader.loadInto(url, buttonIcon);
		} else {
			// Set default image
			buttonIcon.setImageResource(R.drawable.ic_launcher);
		}

		AutoResizeTextView buttonLabel = (AutoResizeTextView) buttonView.findViewById(R.id.landing_button_label);
		buttonLabel.setMaxWidth(buttonWidth);
		if (displayLabel) {
			buttonLabel.setClickable(true);
			buttonLabel.setText(labelText);
			this.middleButtonsGroup.addView(buttonLabel);
			if (this.buttonTitleColor != null) {
				buttonLabel.setTextColor(0xff000000 | this.buttonTitleColor);
			}
		} else {
			buttonLabel.setVisibility(View.GONE);
		}

		return buttonView;
	}

	/**
	 * Runs the button's action after any access-code check: at once when no code is needed, or
	 * from the dialog callback after a correct code. Both paths fetch AppData through
	 * appState.loadData before handling the click.
	 */
	private void onLandingButtonClicked(final Button button) {
		boolean verificationNotRequired = verifyButtonAccessCode(button, new IVerifyButtonAccessCodeCallBack() {
			@Override
			public void onVerificationComplete(boolean valid) {
				if (valid) {
					appState.loadData(new AppState.OnAppDataLoadedListener() {
						@Override
						public void onAppDataLoad(AppData appData) {
							handleLandingButtonClicked(appData, button);
						}
					});
				}
			}
		});

		if (verificationNotRequired) {
			appState.loadData(new AppState.OnAppDataLoadedListener() {
				@Override
				public void onAppDataLoad(AppData appData) {
					handleLandingButtonClicked(appData, button);
				}
			});
		}
	}

	/**
	 * Reads the current check-in from AppState and also stores it in checkInInfo, which onResume
	 * uses to detect changes.
	 */
	private DelegatesChatCheckInInfo getCheckinInfo() {
		checkInInfo = appState.getDelegatesChatCheckInInfo();
		return checkInInfo;
	}

	private boolean isCheckedIn() {
		return (getCheckinInfo() != null);
	}

	/**
	 * Login is refused with a message when the user is already checked in.
	 */
	private void onButtonLoginClicked(Festival festival) {
		if (isCheckedIn()) {
			Toast.makeText(this, R.string.already_checked_in_message, Toast.LENGTH_LONG).show();
		} else {
			showDelegateLoginScreen(festival, REQUEST_DELEGATE_LOGIN);
		}
	}

	/**
	 * With API auth, logout stops the user-auth service, clears the saved credentials and the
	 * check-in, and closes this screen; other auth types check out through the CMS. When not
	 * checked in, only a message is shown.
	 */
	private void onButtonLogoutClicked(Festival festival) {
		if (isCheckedIn()) {
			if (festival.getAuthType() == Festival.AuthType.API) {
				UserAuthService.getInstance(this).stop();
				appState.saveUserAuthData(appData.getAppId(), null);
				appState.setDelegatesChatCheckInInfo(null);

				PreferenceManager.getDefaultSharedPreferences(this).edit().commit();

				finish();
			} else {
				checkOutDelegate();
			}
		} else {
			Toast.makeText(this, R.string.already_checked_out_message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * INTERNAL auth opens the internal login screen; every other type opens the external one,
	 * which is told whether to ask for an email. The result returns to onActivityResult under the
	 * given request code.
	 */
	private void showDelegateLoginScreen(Festival festival, int requestCode) {
		if (festival.getAuthType() == Festival.AuthType.INTERNAL) {
			Intent intent = new Intent(this, DelegateInternalLoginActivity.class);
			startActivityForResult(intent, requestCode);
		} else {
			Intent intent = new Intent(this, DelegateExternalLoginActivity.class);
			intent.putExtra(DelegateExternalLoginActivity.EXTRA_ASK_FOR_EMAIL, festival.isAuthAskForEmail());
			startActivityForResult(intent, requestCode);
		}
	}

	/**
	 * Does nothing when the user is not checked in.
	 */
	private void checkOutDelegate() {
		DelegatesChatCheckInInfo info = getCheckinInfo();
		if (info != null) {
			Page page = appData.findPageById(info.getSelfPageId());
			final PageTag checkedInTag = appData.getPageTag("checkedin");
			checkOutDelegateInCms(page, checkedInTag);
		}
	}

	/**
	 * Sends the page's tag ids to the CMS without the checked-in tag and without null ids; when
	 * the data has no checkedin tag, all non-null ids are sent. Success continues in
	 * onCmsCheckoutComplete, while failure shows an error and keeps the check-in.
	 */
	private void checkOutDelegateInCms(final Page page, final PageTag checkedInTag) {
		List<Long> pageTagIds = page.getTagIds();
		JSONArray newPageTagIds = new JSONArray();
		for (Long tagId : pageTagIds) {
			if (tagId != null && (checkedInTag == null || tagId != checkedInTag.getId())) {
				newPageTagIds.put(tagId);
			}
		}

		JSONObject pageUpdateObj = new JSONObject();
		try {
			pageUpdateObj.put("tagIds", newPageTagIds);
		} catch (JSONException e1) {
			Crashlytics.logException(e1);
			Toast.makeText(this, "Check out failed: " + e1.toString(), Toast.LENGTH_LONG).show();
			return;
		}

		RestAdapter restAdapter = new RestAdapter.Builder().setConverter(new StringConverter()).setEndpoint(NetworkUtils.serverUrl("https://cms.example")).build();
		CmsService cmsService = restAdapter.create(CmsService.class);
		dialog = ProgressDialog.show(LandingActivity.this, this.getString(R.string.page_details_checkout_progress_title),
				this.getString(R.string.page_details_checkout_progress), true, false, null);
		
		TypedJsonString sendData = new TypedJsonString(pageUpdateObj.toString());
		
		cmsService.updatePage(appState.getAppId(), 54, page.getId(),
				sendData, new retrofit.Callback<String>() {
					
					@Override
					public void failure(RetrofitError error) {
						Crashlytics.log(Log.ERROR, TAG, "Faield to check-out: " + error);
						dismissDialog();
						onCmsCheckoutFailed();
					}

					@Override
					public void success(String data, Response response) {
						dismissDialog();
						Toast.makeText(LandingActivity.this, R.string.checked_out_successfully_message, Toast.LENGTH_LONG).show();
						onCmsCheckoutComplete(data, page);
					}

				});
	}

	private void onCmsCheckoutFailed() {
		showErrorMessage(this.getString(R.string.page_details_checkout_failed));
	}

	/**
	 * With a response body, the cached page is replaced from the returned JSON; without one, the
	 * tag is removed locally. Unlike check-in, a parse error is only logged and the check-out
	 * still finishes.
	 */
	private void onCmsCheckoutComplete(String data, Page page) {
		if (data != null) {
			// Refresh pages
			Page newPage;
			try {
				newPage = new JsonPage(new JSONObject(data), appData);
				appData.updatePage(newPage);
			} catch (JSONException e) {
				Crashlytics.logException(e);
			}
		} else {
			final PageTag checkedInTag = appData.getPageTag("checkedin");
			if (checkedInTag != null) {
				page.removeTag(checkedInTag.getId());
				appData.updatePage(page);
			}
		}

		finishDelegateCheckout();
	}

	/**
	 * Clears the check-in in AppState and in the cached field before the buttons are rebuilt,
	 * stops the chat service, and asks for a new login; cancelling that login closes this
	 * activity.
	 */
	private void finishDelegateCheckout() {
		appState.setDelegatesChatCheckInInfo(null);
		checkInInfo = null;
		onCheckinStatusChanged();
		DelegateMessagesService service = DelegateMessagesService.getInstance(getApplicationContext());
		service.stop();
		showDelegateLoginScreen(this.appData.getFestival(), REQUEST_DELEGATE_LOGIN_EXIT_ON_CANCEL);
	}

	protected void showErrorMessage(String message) {
		if (!isFinishing()) {
			this.dialog = (new AlertDialog.Builder(this))
					.setTitle(R.string.error)
					.setMessage(message)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							return;
						}
					})
					.show();
		}
	}

	/**
	 * Dispatches on the button's function. Functions that start their own screen or flow return
	 * early; the rest build an intent that, when non-null, gets the button title and the slideshow
	 * flag and is started with REQUEST_SHOW_ACTIVITY. The button id is remembered in AppState
	 * before dispatch and reset to -1 for unhandled functions.
	 */
	private void handleLandingButtonClicked(AppData appData, Button button) {
		Intent intent = null;
		Button.Function buttonType = button.getFunction();
		if (buttonType != null) {
			Festival festival = appData.getFestival();
			boolean hasSlideshow = festival.featureEnabled(Festival.Feature.SLIDESHOW);
			AppState.setLastButtonId(button.getId());
			switch (buttonType) {
				case LOGIN:
					onButtonLoginClicked(festival);
					break;

				case LOGOUT:
					onButtonLogoutClicked(festival);
					break;

				case CALENDAR:
					intent = new Intent(this.getApplicationContext(), EventListActivity.class);
					intent.putExtra("buttonId", button.getId());

					CalendarButtonConfig calendarConfig = button.getCalendarConfig();
					if (calendarConfig != null) {
						intent.putExtra("featuredTagId", calendarConfig.getFeaturedTagId());
					}

					break;

				case FAVORITES_CALENDAR:
					intent = new Intent(this.getApplicationContext(), EventListActivity.class);
					intent.putExtra("buttonId", button.getId());
					intent.putExtra("favsOnly", true);
					break;

				case PAGE:
					intent = onButtonPageClicked(appData, button);
					break;

				case PAGE_LIST:
					intent = onButtonPageListClicked(appData, button);
					break;

				case NEWS:
					intent = new Intent(this.getApplicationContext(), NewsItemListActivity.class);
					break;

				case SOUVENIR_CAM:
					PackageManager pm = getPackageManager();
					// Hardware is checked again at click time, and without a camera no screen
					// opens.
					if (!pm.hasSystemFeature("android.hardware.camera")) {
						intent = null;
					} else {
						intent = new Intent(this.getApplicationContext(), SouvenirCamActivity.class);
						appState.getStats().getCounter(Counter.Type.PHOTO).increment();
					}
					break;

				case MAP:
					onButtonMapClicked(appData, button);
					return;

				case LINK:
					LinkButtonConfig linkButtonConfig = button.getLinkConfig();
					// Custom-scheme links are commands handled by getIntentFromCustomLinkButton,
					// which can switch apps and yields no intent. Other links open either in the
					// in-app browser or in an external viewer, depending on openInternally.
					String urlStr = linkButtonConfig.getUrlAsString();
					if (urlStr.compareTo("mea://checkin/chat?ios_through_button=3246") == 0) {
						// Launch delegate chat activity. This exact link is tested before the
						// general mea:// prefix, which would otherwise take it.
						Button delegatesButton = appData.findButton(3246L);
						if (delegatesButton != null) {
							handleLandingButtonClicked(appData, delegatesButton);
						}
						return;
					} else if (urlStr.toLowerCase().startsWith("mea://")) {
						intent = getIntentFromCustomLinkButton(appData, urlStr);
					} else {
						URL url = linkButtonConfig.getUrl();
						if (url == null) {
							Log.w(TAG, "Invalid URL provided for link button");
						} else {
							String originalUrl = url.toExternalForm();
							String modifiedUrl = originalUrl;
							// When the host text, the lightbox segment and the device check all
							// match, replaceAll removes each lightbox segment together with an
							// optional following slash; otherwise the url is opened unchanged.
							if (originalUrl.contains("m.flickr.com") && originalUrl.contains("lightbox") &&  HardwareUtils.isDeviceSamsungS3()) {
								// On a Samsung S3, open the link without "lightbox"
								modifiedUrl = originalUrl.replaceAll("lightbox/?", "");
								Log.d(TAG, "Detected a Samsung S3. Open link \"" + modifiedUrl + "\" instead of \"" + originalUrl + "\"");
							}
							if (linkButtonConfig.openInternally()) {
								intent = new Intent(this.getApplicationContext(), WebBrowserActivity.class);
								intent.putExtra("com.miretra.mea2.activities.WebBrowserActivity.url", modifiedUrl);
							} else {
								intent = new Intent(Intent.ACTION_VIEW, Uri.parse(modifiedUrl));
							}
						}
					}
					break;

				case ADMISSION:
					intent = new Intent(this.getApplicationContext(), WebBrowserActivity.class);
					intent.putExtra("com.miretra.mea2.activities.WebBrowserActivity.html", festival.getAdmission());
					String ticketPhoneNumber = festival.getTicketPhoneNumber();
					// The phone number and the ticket url are added only when they are present.
					if (ticketPhoneNumber != null && !"".equals(ticketPhoneNumber)) {
						intent.putExtra("com.miretra.mea2.activities.WebBrowserActivity.ticket_phone", ticketPhoneNumber);
					}
					URL ticketUrl = festival.getTicketURL();
					if (ticketUrl != null) {
						intent.putExtra("com.miretra.mea2.activities.WebBrowserActivity.ticket_url", ticketUrl.toExternalForm());
					}

					appState.getStats().getCounter(Counter.Type.ADMISSION).increment();
					break;

				case SPONSOR:
				case SPONSORS:
					intent = new Intent(this.getApplicationContext(), SponsorListActivity.class);
					break;

				case INFO:
					intent = new Intent(this.getApplicationContext(), WebBrowserActivity.class);
					intent.putExtra("com.miretra.mea2.activities.WebBrowserActivity.html", festival.getDescription());
					appState.getStats().getCounter(Counter.Type.INFO).increment();
					break;

				case CHECKIN:
					pm = getPackageManager();
					if (pm.hasSystemFeature("android.hardware.location")) {
						intent = new Intent(this.getApplicationContext(), CheckinActivity.class);
					}
					break;

				case WHAM_CITY_LIGHTS:
					Date start = festival.getWhamCityLightsStart();
					Date end = festival.getWhamCityLightsEnd();
					Date now = Calendar.getInstance(getResources().getConfiguration().locale).getTime();
					// The light show opens only strictly between the configured start and end, and
					// only when the controller exists. Otherwise the language picks an English or
					// French unavailable message, and any other language opens nothing.
					if (whamController != null && start != null && end != null && (start.before(now) && end.after(now))) {
						whamController.addSong(1, WhamController.SongLocation.ASSETS, "scores/songs/trueThrushRadio.js");
						whamController.setDemoSongNumber(1);
						intent = new Intent(this.getApplicationContext(), WhamActivity.class);
						break;
					}

					if ("en".equals(lastLocale)) {
						intent = new Intent(this.getApplicationContext(), WebBrowserActivity.class);
						intent.putExtra("com.miretra.mea2.activities.WebBrowserActivity.html", festival.getWhamCityLightsUnavailableMessageEnglish());
					} else if ("fr".equals(lastLocale)) {
						intent = new Intent(this.getApplicationContext(), WebBrowserActivity.class);
						intent.putExtra("com.miretra.mea2.activities.WebBrowserActivity.html", festival.getWhamCityLightsUnavailableMessageFrench());
					}
					break;
				case ARTEZ:
					intent = new Intent(this.getApplicationContext(), ArtezActivity.class);
					String eventId = festival.getArtezEventId();
					intent.putExtra("ArtezEventId", eventId);
					intent.putExtra("ArtezButtonId", button.getId());
					break;
					
				case RSS:
					onButtonRssClicked(button.getRssConfig(), appData, button.getId(), button.getTitle(), false);
					return;

				case MORE:
					onButtonMoreClicked();
					return;

				case ALERTS:
					onButtonAlertsClicked(button.getAlertsButtonConfig());
					return;

				case SETTINGS:
					onButtonSettingsClicked();
					return;

				case CHILD_SELECTION:
					onButtonChildSelectionClicked();
					return;

				case REFRESH:
					onButtonRefreshClicked(button.getTitle());
					return;

				case SLIDESHOW:
					onButtonSlideshowClicked();
					return;

				case QR_SCANNER:
					intent = new Intent(this.getApplicationContext(), ContinuousCaptureActivity.class);
					ScannerButtonConfig scannerButtonConfig = button.getScannerConfig();
					if (scannerButtonConfig != null) {
						intent.putExtra("qr_scanner_button_config", scannerButtonConfig);
					}
					break;

				case QUIZ:
					intent = new Intent(this.getApplicationContext(), QuizInfoActivity.class);
					QuizButtonConfig quizButtonConfig = button.getQuizConfig();
					if (quizButtonConfig != null) {
						// A one-time quiz already taken for this app shows a message instead of
						// opening.
						if (quizButtonConfig.isOneTimeQuiz()) {
							if (appState.isQuizTaken(appState.getAppId())) {
								showQuizAlreadyTaken();
								return;
							}
						}
						intent.putExtra("quiz_button_config", quizButtonConfig);
					}
					break;

				default:
					// Unknown functions clear the remembered button id.
					AppState.setLastButtonId(-1);
					break;
			}

			if (intent != null) {
				intent.putExtra("title", button.getTitle());
				intent.putExtra(SlideshowLayout.BUNDLE_KEY_HAS_SLIDESHOW, hasSlideshow);

				startActivityForResult(intent, REQUEST_SHOW_ACTIVITY);
			}
		}
	}

	private void onButtonSlideshowClicked() {
		this.startSlideShow(true);
	}

	private void startSlideShow(boolean allowInitialPortraitOrientation) {
		SlideshowActivity.startActivity(this, allowInitialPortraitOrientation);
	}

	/**
	 * Opens the configured page. With no page id or no config, it takes the first page that the
	 * button's tag filter returns for the current user and check-in. Returns null when neither
	 * gives a page, so no screen opens.
	 */
	private Intent onButtonPageClicked(AppData appData, Button button) {
		PageButtonConfig config = button.getPageConfig();
		long pageId = (config == null ? 0 : config.getPageId());
		Intent intent = null;

		if (pageId == 0 ){
			List<Page> pages = PageListActivity.loadPages(appData, config!=null ? config.getTagIds() : null, button.getAuthUserTagPrefix(), button.getAuthUserTagStrategy(), getCheckinInfo(), false, null);
			if(pages != null && !pages.isEmpty()){
				pageId = pages.get(0).getId();
			}
		}

		if (pageId != 0) {
			intent = new Intent(this.getApplicationContext(),
					PageDetailsActivity.class);
			intent.putExtra("pageId", pageId);
		}
		return intent;
	}

	/**
	 * Chooses the screen by ordering. SEQUENTIAL opens the first matching page along with the ids
	 * of all matches, MERGED opens the merged view of the tags, a delegate chat list may require
	 * login first, and anything else opens the plain page list.
	 */
	private Intent onButtonPageListClicked(AppData appData, Button button) {
		PageListButtonConfig config = button.getPageListConfig();
		PageListButtonConfig.Ordering ordering = (config == null ? null : config.getOrdering());
		Festival festival = appData.getFestival();
		Intent intent = null;

		if (ordering == PageListButtonConfig.Ordering.SEQUENTIAL) {
			Criteria<Page> criteria = appData.buildPageCriteriaFromFilterTags(button.getPageListConfig()
					.getTagIds());

			// Orders pages by the concatenation of their tag names, with null pages and null tag
			// lists first. Example: tags [a, b] give ab and tags [b] give b, so the first page
			// sorts before the second.
			Comparator<Page> comparator = new Comparator<Page>() {
				@Override
				public int compare(Page lhs, Page rhs) {
					int ret = 0;
					if (lhs == null && rhs == null) {
						ret = 0;
					} else if (lhs == null) {
						ret = -1;
					} else if (rhs == null) {
						ret = 1;
					} else {
						List<PageTag> lhsTags = lhs.getTags();
						List<PageTag> rhsTags = rhs.getTags();

						if (lhsTags == null && rhsTags == null) {
							ret = 0;
						} else if (lhsTags == null) {
							ret = -1;
						} else if (rhsTags == null) {
							ret = 1;
						} else {
							String lhsTagNames = "";
							for (PageTag tag : lhsTags) {
								if (tag != null) {
									lhsTagNames += tag.getName();
								}
							}

							String rhsTagNames = "";
							for (PageTag tag : rhsTags) {
								if (tag != null) {
									rhsTagNames += tag.getName();
								}
							}

							ret = lhsTagNames.compareTo(rhsTagNames);
						}
					}

					return ret;
				}
			};
			List<Page> pages = appData.findPages(criteria, comparator);
			// pageIds keeps the comparator's order, and the details screen receives them in that
			// order.
			long[] pageIds = new long[pages.size()];
			int pageCount = pages.size();
			for (int i = 0; i < pageCount; i++) {
				pageIds[i] = pages.get(i).getId();
			}

			// When no page matches, no intent is built and nothing opens.
			if (!pages.isEmpty()) {
				intent = new Intent(this.getApplicationContext(), PageDetailsActivity.class);
				intent.putExtra("title", button.getTitle());
				intent.putExtra("pageId", pageIds[0]);
				intent.putExtra("pageIds", pageIds);
				intent.putExtra("backColor", button.getHeaderBackground());

				// The stored position must equal the name of a NavigationButtonGroupLocation
				// constant, because valueOf throws otherwise.
				String controlsPosition = festival.getAndroidSequentialPageControlsPosition();
				if (controlsPosition != null) {
					intent.putExtra("nbgLocation",
							PageDetailsActivity.NavigationButtonGroupLocation.valueOf(controlsPosition));
				}
			}
		} else if (ordering == PageListButtonConfig.Ordering.MERGED) {
			intent = new Intent(this.getApplicationContext(), MergedPagesActivity.class);
			intent.putExtra("tagIds", button.getPageListConfig().getTagIds());
		} else if (config != null && config.getChat() == PageListButtonConfig.ChatType.DELEGATES) {
			// When login is forced and the user is not checked in, null is returned; the page list
			// then opens after login through REQUEST_DELEGATE_LOGIN_FOR_PAGE_LIST.
			if (config.isForceLoginForChat() && !isCheckedIn()) {
				showDelegateLoginScreen(festival, REQUEST_DELEGATE_LOGIN_FOR_PAGE_LIST);
			} else {
				intent = new Intent(this.getApplicationContext(), PageListActivity.class);
				intent.putExtra("buttonId", button.getId());
			}
		} else {
			intent = new Intent(this.getApplicationContext(), PageListActivity.class);
			intent.putExtra("buttonId", button.getId());
		}

		return intent;
	}
	
	/**
	 * Forwards the closest-child and closest-place ids from this activity's intent, along with the
	 * button's ordering and its ascending flag. A festival with neither directions nor maps goes
	 * straight to the map display with -1; otherwise the map landing screen opens. Every click
	 * increments the MAP counter.
	 */
	private void onButtonMapClicked(AppData appData, Button button) {
		Bundle extras = new Bundle();
		Intent intent = getIntent();
		if (intent != null) {
			if (intent.hasExtra(EXTRA_CLOSEST_BY_AVERAGE_CHILD_ID)) {
				long id = getIntent().getLongExtra(EXTRA_CLOSEST_BY_AVERAGE_CHILD_ID, -1L);
				extras.putLong(EXTRA_CLOSEST_BY_AVERAGE_CHILD_ID, id);
			}
			if (intent.hasExtra(EXTRA_CLOSEST_BY_PLACE_CHILD_ID)) {
				long id = getIntent().getLongExtra(EXTRA_CLOSEST_BY_PLACE_CHILD_ID, -1L);
				extras.putLong(EXTRA_CLOSEST_BY_PLACE_CHILD_ID, id);
			}
			if (intent.hasExtra(EXTRA_CLOSEST_PLACE_ID)) {
				long id = getIntent().getLongExtra(EXTRA_CLOSEST_PLACE_ID, -1L);
				extras.putLong(EXTRA_CLOSEST_PLACE_ID, id);
			}
		}
		MapButtonConfig buttonConfig = button.getMapConfig();
		if (buttonConfig != null) {
			MapButtonConfig.Ordering ordering = buttonConfig.getOrdering();
			// The ascending flag is set on the ordering object returned by the config before it is
			// serialized into the extras.
			ordering.setAscending(buttonConfig.isAscending());
			extras.putSerializable("ordering", ordering);
		}

		Festival festival = appData.getFestival();
		String directions = festival.getDirections();
		if ((directions == null || directions.isEmpty()) && festival.getMaps().isEmpty()) {
			MapDisplayActivity.startActivity(this, button.getTitle(), -1, extras);
		} else {
			Intent mapStartIntent = new Intent(this.getApplicationContext(), MapLandingActivity.class);
			mapStartIntent.putExtras(extras);
			mapStartIntent.putExtra("title", button.getTitle());
			startActivityForResult(mapStartIntent, REQUEST_SHOW_ACTIVITY);
		}

		appState.getStats().getCounter(Counter.Type.MAP).increment();
	}

	/**
	 * Splits on the scheme prefix and on / or ?, so token 1 is the command and token 2 its
	 * argument. Example: child/42 after the prefix gives the command child and id 42, which
	 * switches to child app 42. Children are searched in the current festival, or in its parent's
	 * when it has none. Every path returns null, and the child command acts through
	 * switchToChildApp.
	 */
	private Intent getIntentFromCustomLinkButton(AppData appData, String urlStr) {
		String [] tokens  = urlStr.split("mea://|[/?]");
		if (tokens.length < 2) {
			return null;
		}

		if (tokens[1].equalsIgnoreCase("child")) {
			if (tokens.length < 3) {
				Log.e(TAG, "Child command misses child id: " + urlStr);
			} else {
				long childId;
				try {
					childId = Long.parseLong(tokens[2]);
				} catch (NumberFormatException nfe) {
					Crashlytics.logException(nfe);
					return null;
				}
				Festival.Child child = null;
				List<Festival.Child> children = appData.getFestival().getChildren();
				if (children == null || children.size() < 1) {
					Festival parent = appData.getFestival().getParent();
					if (parent == null) {
						Log.w(TAG, "The festival doesn't have children/siblings. Can't switch to child app: " + childId);
						return null;
					}
					children = parent.getChildren();
				}

				if (children == null || children.size() < 1) {
					Log.w(TAG, "The festival doesn't have children/siblings. Can't switch to child app: " + childId);
					return null;
				}

				for (Festival.Child eachChild : children) {
					if (eachChild != null) {
						if (eachChild.getId() == childId) {
							child = eachChild;
							break;
						}
					}
				}

				if (child == null) {
					Log.w(TAG, "Can't switch to child app, the festival doesn't have child with id: " + childId);
					return null;
				}

				switchToChildApp(child);
			}
		}
		return null;
	}

	/**
	 * Stores the new app id and loads its data into onAppDataLoad, keeping the progress overlay up
	 * until initLandingScreen hides it.
	 */
	private void switchToChildApp(Festival.Child child) {
		appState.setAppId(child.getId());
		setAppSwitchProgressViewVisibility(true);
		appState.loadData(this);
	}

	private interface IVerifyButtonAccessCodeCallBack {
		public void onVerificationComplete(boolean valid);
	}

	/**
	 * Returns true when the button has no access code or the stored code already matches, and the
	 * caller then runs the action itself. Otherwise it shows an input dialog, returns false, and
	 * reports later through the callback: a matching entry is stored for next time and reports
	 * true, a wrong entry shows a message and reports false, and cancel reports false.
	 */
	protected boolean verifyButtonAccessCode(final Button button, final IVerifyButtonAccessCodeCallBack callback) {
		boolean verificationNotRequired = true;

		if (button != null) {
			final String accessCode = button.getAccessCode();
			if (accessCode != null && !accessCode.isEmpty()) {
				// Check if access code is stored locally.
				String storedCode = appState.getButtonAccessCode(button.getId());
				if (storedCode == null || accessCode.compareTo(storedCode) != 0) {
					verificationNotRequired = false;

					final EditText input = new EditText(this);
					dialog = new AlertDialog.Builder(this)
							.setTitle(R.string.button_access_verification_dialog_title)
							.setView(input)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									String value = input.getText().toString();
									if (callback != null) {
										boolean userInputValid = accessCode.compareTo(value) == 0;
										if (userInputValid) {
											appState.setButtonAccessCode(button.getId(), accessCode);
										} else {
											Toast.makeText(LandingActivity.this,
													R.string.button_access_verification_invalid_code, Toast.LENGTH_LONG).show();
										}
										callback.onVerificationComplete(userInputValid);
									}
								}
							})
							.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									if (callback != null) {
										callback.onVerificationComplete(false);
									}
								}
							})
							.show();
				}
			}
		}
		return verificationNotRequired;
	}

	/**
	 * Handles background updates. A failed authorization goes to the expired-credentials path;
	 * otherwise the new data is kept, the banners reload when they changed, and the whole screen
	 * is rebuilt only when the festival, buttons or alerts changed.
	 */
	@Override
	public void onAppDataChanged(DataUpdateResult data) {
		if (data != null) {
			if (data.isHttpAuthorizationFailed()) {
				onCredentialsExpired(data.getAppData());
			} else {
				this.appData = data.getAppData();
				if (data.isBannersChanged() && this.banners != null) {
					this.banners.onAppDataLoad(data.getAppData());
				}

				if (data.isFestivalChanged() || data.isButtonsChanged() || data.isAlertsChanged()) {
					initLandingScreen(data.getAppData());
				}
			}
		}
	}

	/**
	 * Downloads the feed in a background task behind a progress dialog, then opens the news list
	 * with the non-null messages wrapped as news items. An error shows a dialog, and an empty or
	 * null result opens nothing. Nothing happens when the data, the config or the feed url is
	 * missing.
	 */
	private void onButtonRssClicked(RssButtonConfig config, AppData appData, long buttonId, final String screenTitle, final boolean hasSlideshow) {
		if (appData != null && config != null && config.getFeedUrl() != null) {
			final ProgressDialog pd = ProgressDialog.show(LandingActivity.this, screenTitle, "Loading...",
					true, false, null);
			DownloadRssFeedTask task = new DownloadRssFeedTask() {
				@Override
				protected void onPostExecute(List<RssMessage> messages) {
					// Dismiss progress dialog first...
					pd.dismiss();

					if (lastError != null){
						dialog = (new AlertDialog.Builder(LandingActivity.this))
								.setTitle("Error")
								.setMessage("Failed to load RSS feed")
								.setPositiveButton("OK", null)
								.show();
					}else if(messages != null && messages.size() >= 1){
						ArrayList<NewsItem> rssnewsItems = new ArrayList<NewsItem>();
						for (RssMessage message : messages) {
							if (message != null) {
								rssnewsItems.add(new RssNewsItem(message));
							}
						}
						Intent intent = new Intent(getApplicationContext(), NewsItemListActivity.class);
						intent.putExtra("title", screenTitle);
						intent.putExtra(SlideshowLayout.BUNDLE_KEY_HAS_SLIDESHOW, hasSlideshow);
						intent.putParcelableArrayListExtra("NEWS_ITEM_LIST", rssnewsItems);
						startActivity(intent);
					}
				}
			};
			task.execute(config.getFeedUrl());
		}
	}

	@Override
	public void onDismissed(long alertId) {}

	/**
	 * Orders buttons by area (top, middle, bottom, then any other), with nulls first, and then by
	 * weight: ascending within an area, except bottom, which is descending. Example: bottom
	 * buttons with weights 1 and 3 come out as 3, then 1.
	 */
	private static class ButtonComparator implements Comparator<Button> {
		@Override
		public boolean equals(Object object) {
			return false;
		}

		@Override
		public int compare(Button lhs, Button rhs) {
			int ret = 0;
			if (lhs == rhs) {
				ret = 0;
			} else if (lhs == null) {
				ret = -1;
			} else if (rhs == null) {
				ret = 1;
			} else {
				int lhsPos, rhsPos;
				switch (lhs.getPosition()) {
					case TOP:
						lhsPos = 0;
						break;
					case MIDDLE:
						lhsPos = 1;
						break;
					case BOTTOM:
						lhsPos = 2;
						break;
					default:
						lhsPos = 3;
						break;
				}
				switch (rhs.getPosition()) {
					case TOP:
						rhsPos = 0;
						break;
					case MIDDLE:
						rhsPos = 1;
						break;
					case BOTTOM:
						rhsPos = 2;
						break;
					default:
						rhsPos = 3;
						break;
				}
				if (lhsPos != rhsPos) {
					ret = lhsPos - rhsPos;
				} else {
					if (lhs.getPosition() == Button.Position.BOTTOM) {
						ret = (int) (rhs.getWeight() - lhs.getWeight());
					} else {
						ret = (int) (lhs.getWeight() - rhs.getWeight());
					}
				}
			}
			return ret;
		}

	}

	/**
	 * Pairs a chat button with its view so that the unread marker child, found by
	 * R.id.unread_marker, can be read and toggled; a view without that child reports no marker and
	 * ignores changes.
	 */
	private class ButtonViewWrapper {
		private final Button button;
		private final View view;

		public ButtonViewWrapper(Button button, View view) {
			this.button = button;
			this.view = view;
		}

		public Button getButton() {
			return button;
		}

		public View getView() {
			return view;
		}

		public boolean hasUnreadMarker() {
			View marker = null;
			if (this.view != null) {
				marker = this.view.findViewById(R.id.unread_marker);
			}
			return (marker != null && marker.getVisibility() == View.VISIBLE);
		}

		public void setUnreadMarker(boolean isMarkerVisible) {
			View marker = null;
			if (this.view != null) {
				marker = this.view.findViewById(R.id.unread_marker);
			}
			if (marker != null) {
				marker.setVisibility(isMarkerVisible ? View.VISIBLE : View.GONE);
			}
		}
	}

	@Override
	protected void onNavbarButtonSearchClicked() {
		searchCalendar();
	}

	private void searchCalendar() {
		// The intent is cached in a static field, built from the first CALENDAR button and reused
		// until initLandingScreen builds the screen for new data.
		if (searchCalendarIntent == null) {
			searchCalendarIntent = getDefaultCalendarSearchIntent();
		}

		if (searchCalendarIntent != null) {
			// The startSearch flag is put on the cached intent before every launch.
			searchCalendarIntent.putExtra("startSearch", true);

			startActivityForResult(searchCalendarIntent, REQUEST_SHOW_ACTIVITY);
		}
	}

	/**
	 * Builds the intent from the first CALENDAR button in the data, copying its ordering, filter
	 * tags, featured tag, title and the slideshow flag; returns null without data or without a
	 * calendar button.
	 */
	private Intent getDefaultCalendarSearchIntent() {
		Intent intent = null;
		if (appData != null) {
			List<Button> buttons = appData.getButtons();
			if (buttons != null) {
				Button calendarButton = null;
				for (Button button : buttons) {
					if (button.getFunction() == Button.Function.CALENDAR) {
						calendarButton = button;
						break;
					}
				}

				if (calendarButton != null) {
					intent = new Intent(this.getApplicationContext(), EventListActivity.class);
					intent.putExtra("ordering", calendarButton.getCalendarConfig().getOrdering());
					intent.putExtra("filterTagIds", calendarButton.getCalendarConfig().getFilterTagIds());
					intent.putExtra("buttonId", calendarButton.getId());

					CalendarButtonConfig calendarConfig = calendarButton.getCalendarConfig();
					if (calendarConfig != null) {
						intent.putExtra("featuredTagId", calendarConfig.getFeaturedTagId());
					}
					intent.putExtra("title", calendarButton.getTitle());
					intent.putExtra(SlideshowLayout.BUNDLE_KEY_HAS_SLIDESHOW,
							appData.getFestival().featureEnabled(Festival.Feature.SLIDESHOW));
				}
			}
		}
		return intent;
	}
}
