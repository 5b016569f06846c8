package com.miretra.mea2.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.adapters.ChildListAdapter;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Counter;
import com.miretra.mea2.models.DataUpdateResult;
import com.miretra.mea2.models.Festival;
import com.miretra.mea2.models.HttpNotAuthorizedException;
import com.miretra.mea2.models.Image;
import com.miretra.mea2.models.UserAuthData;
import com.miretra.mea2.models.checkin.DelegatesChatCheckInInfo;
import com.miretra.mea2.services.CmsService;
import com.miretra.util.ImageLoader;
import com.miretra.util.network.NetworkUtils;

import io.fabric.sdk.android.Fabric;

import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MyEventAppActivity extends Activity implements AppState.OnAppDataLoadedListener {

	public static final String EXTRA_NO_SPLASH_DELAY   = "noSplashDelay";
	
	private static final String TAG = MyEventAppActivity.class.getCanonicalName();
	
	private ChildListAdapter childrenListAdapter;
	private AlertDialog      dialog;
	private AppState         appState;
	private AppData          appData;
	private boolean          appDataLoaded;

	private Handler	         splashDelayHandler;
	private Runnable         splashDelayWorker;
	// DateTime used to calculate the amount of time it took for the app to load. That time
	// is reduced from the auto-continue value gathered from the server.
	private DateTime         startTime;
	private boolean          splashDelayEnabled;
	private boolean          delayTimerElapsed;
	private boolean          delayTimerCanceled;
	
	/**
	 * Guards appDataLoaded, delayTimerElapsed, delayTimerCanceled and passwordCheckStarted, which the
	 * timer, the tap and the refresh all touch.
	 */
	private final String     flagsSyncRoot = "flagsSyncRoot";
	private boolean 		 passwordCheckStarted;

	private URL currentSplashImageUrl;
	
	public static void startActivity(Context parent) {
		Intent intent = new Intent(parent, MyEventAppActivity.class);
		parent.startActivity(intent);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Crash reporting is set up first, so later failures can be logged through Crashlytics.
		CrashlyticsCore crashlytics = new CrashlyticsCore.Builder().disabled(false).build();
	    Fabric.with(this, new Crashlytics.Builder().core(crashlytics).build());

		setContentView(R.layout.activity_splash);
		appState = new AppState(this);
	    
	    // A missing extra counts as false. Passing true skips the timed splash: the wait counts as
	    // already over, so only the data load is awaited.
	    splashDelayEnabled = (getIntent() == null || !getIntent().getBooleanExtra(EXTRA_NO_SPLASH_DELAY, false));
	    if(!splashDelayEnabled) {
	    	delayTimerElapsed = true;
	    } else {
	    	currentSplashImageUrl = appState.getSplashScreenURL();
	    	setSplashBackground(currentSplashImageUrl);
	    	
			ImageView backgroundView = (ImageView)findViewById(R.id.splash_img);
			backgroundView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap ends the wait early. proceedToFirstActivity still waits until the data
					// has loaded.
					synchronized(flagsSyncRoot) {
						delayTimerCanceled = true;
					}
					setLoadingIndicatorVisibility(View.VISIBLE);
					proceedToFirstActivity();
				}
			});
	    }
		startTime = new DateTime();
		appDataLoaded = false;
		appState.loadData(this);
	}
	
	private void setLoadingIndicatorVisibility(int visibility) {
		findViewById(R.id.loading_indicator).setVisibility(visibility);
	}
	
	@Override
	public void onAppDataLoad(AppData appDataParam) {
		appData = appDataParam;
		Festival festival = appData.getFestival();
		
		// Start timer delay here.
		if (splashDelayEnabled) {
			Duration timeElapsedSinceStart = new Duration(startTime, new DateTime());
			// The auto-continue time is shortened by the time loading took. For example, 5 seconds
			// gives 5000 ms; if loading took 1200 ms, the timer fires after 3800 ms. If loading
			// took 5000 ms or more, the wait counts as over at once.
			initDelayTimer(timeElapsedSinceStart.getMillis(), festival.getWelcomeAutoContinueSeconds() * 1000);
		}

		// If current locale is unsupported, switch to the first supported language.
		String currentLanguage = appState.getPreferredLanguage();
		// The festival must list at least one language, since the first one is the fallback.
		if (!Arrays.asList(festival.getLanguages()).contains(currentLanguage)) {
			appState.setPreferredLanguage(festival.getLanguages()[0]);
		}
		
		// Show the best fitting splash image from the loaded data right away.
		Image splashScreenImage = findBestSplashScreen(appData);
		// Saving the URL in app state lets the next launch show this image from onCreate before
		// any data is loaded.
		if (splashScreenImage != null) {
			URL newSplashImageUrl = splashScreenImage.getSafeURL();
			if (newSplashImageUrl != null && !newSplashImageUrl.equals(currentSplashImageUrl)) {
				currentSplashImageUrl = newSplashImageUrl;
				appState.setSplashScreenURL(currentSplashImageUrl);
				setSplashBackground(splashScreenImage.getSafeURL());
			}
		}
		
		/**
		 * Refresh by reloading data without UI
		 */
		if(NetworkUtils.isNetworkAvailable(this)) {
			// Every callback ends in onRefreshComplete, so appDataLoaded is set even when the
			// refresh fails. On error or a null result, the data already loaded is used.
			appState.reloadData(new AppState.AppDataReloadTaskListener() {
				@Override
				public void onError(Exception e) {
					onRefreshComplete(appData);
				}

				@Override
				public void onComplete(DataUpdateResult result) {
					if(result != null) {
						onRefreshComplete(result.getAppData());
					} else {
						onRefreshComplete(appData);
					}
				}

				@Override
				public void onNotAuthorized(HttpNotAuthorizedException e, AppData appData) {
					appState.saveUserAuthData(appData.getAppId(), null);
					appData.setUserKey(null);
					onRefreshComplete(appData);
				}
			}, false);
		} else {
			onRefreshComplete(appData);
		}
	}

	/**
	 * A non-positive remaining time marks the wait as over without posting anything.
	 */
	private void initDelayTimer(long timeElapsedSinceStartMillis, long welcomeAutoContinueSecondsMillis) {
		long splashTimeLeftMillis = welcomeAutoContinueSecondsMillis - timeElapsedSinceStartMillis;
		if(splashTimeLeftMillis <= 0) {
			synchronized(flagsSyncRoot) {
				delayTimerElapsed = true;
			}
		} else {
			// Setup new timer.
			splashDelayHandler = new Handler(getMainLooper());
			splashDelayWorker = new Runnable() {
				@Override
				public void run() {
					// Removes any pending copy so the worker runs only once.
					splashDelayHandler.removeCallbacks(splashDelayWorker);
					synchronized(flagsSyncRoot) {
						delayTimerElapsed = true;
					}
					setLoadingIndicatorVisibility(View.VISIBLE);
					proceedToFirstActivity();
				}
			};
			
			delayTimerElapsed = false;
			splashDelayHandler.postDelayed(splashDelayWorker, splashTimeLeftMillis);
		}
	}
	
	/**
	 * Marks the data as loaded. If the wait is already over, it moves on now. Otherwise it only
	 * refreshes the splash image and leaves moving on to the timer or a tap.
	 */
	private void onRefreshComplete(AppData appData) {
		synchronized(flagsSyncRoot) {
			appDataLoaded = true;
			// proceedToFirstActivity takes this same lock again. Java monitors are reentrant, so
			// the nested synchronized block does not block.
			if(delayTimerElapsed || delayTimerCanceled) {
				proceedToFirstActivity();
				return;
			}
		}
		// If splashcreen image inside the app was changed let's update the UI.
		Image splashScreenImage = findBestSplashScreen(appData);
		if (splashScreenImage != null) {
			URL newSplashImageUrl = splashScreenImage.getSafeURL();
			if (newSplashImageUrl != null && !newSplashImageUrl.equals(currentSplashImageUrl)) {
				currentSplashImageUrl = newSplashImageUrl;
				appState.setSplashScreenURL(currentSplashImageUrl);
				setSplashBackground(splashScreenImage.getSafeURL());
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	
		// Change splash screen picture.
		// If splashcreen image inside the app was changed let's update the UI.
		Image splashScreenImage = findBestSplashScreen(appData);
		if (splashScreenImage != null) {
			URL newSplashImageUrl = splashScreenImage.getSafeURL();
			if (newSplashImageUrl != null && !newSplashImageUrl.equals(currentSplashImageUrl)) {
				currentSplashImageUrl = newSplashImageUrl;
				appState.setSplashScreenURL(currentSplashImageUrl);
				setSplashBackground(splashScreenImage.getSafeURL());
			}
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		appState.initLanguage();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Stops the splash timer and the child auto-select countdown and closes any open dialog,
		// so none acts on a destroyed activity.
		if (splashDelayHandler != null) {
			splashDelayHandler.removeCallbacks(splashDelayWorker);
		}
		if (childrenListAdapter != null) {
			childrenListAdapter.cancelAutoSelectTimer();
		}
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		super.onDestroy();
	}
	
	/**
	 * Returns null on any exception, after logging it. onConfigurationChanged can call this before
	 * any data has loaded; appData is then null and the failure ends up here.
	 */
	private Image findBestSplashScreen(AppData appData) {
		Image image = null;
		try {
			image = ImageLoader.findBestFit(appData.getFestival().getSplashScreenBackgrounds(), this);
		} catch (Exception e) {
			Log.e(TAG, "Failed to find best splash screen", e);
			Crashlytics.logException(e);
		}
		
		return image;
	}
	
	@SuppressWarnings("deprecation")
	private void setSplashBackground(URL background) {
		if (background != null) {
			ImageView backgroundView = (ImageView)findViewById(R.id.splash_img);
			// The tag holds the URL last loaded into the view, so the same image is not loaded
			// twice.
			if(backgroundView.getTag() == null || !backgroundView.getTag().equals(background)) {
				ImageLoader imageLoader = new ImageLoader(this);
				imageLoader.loadInto(background, backgroundView);
				backgroundView.setTag(background);
			}
		}
	}
	
	/**
	 * Runs the password check only once. Data must be loaded, and the splash wait must be over
	 * (timer elapsed or splash tapped). The splash tap, the end of the refresh and the timer can
	 * each call this, in any order, and all but one return early.
	 */
	private void proceedToFirstActivity() {
		// This will be invoked from three places:
		// 1. After the app data refresh was complete.
		// 2. After the splash screen delay time has elapsed.
		// 3. After a user clicked on the splash screen to indicate that he's advancing to the next screen.
		synchronized (flagsSyncRoot) {
			if (!appDataLoaded) return;
			if (!delayTimerCanceled && !delayTimerElapsed) return;
			
			/**
			 * The splash click, the data refresh and the timer can all call this method,
			 * so this flag makes sure the password check runs only once.
			 */
			if (passwordCheckStarted) return;
			passwordCheckStarted = true;
		}
		checkAppPassword();
	}
	
	/**
	 * Under API lockdown, moving on needs a saved user key. Without lockdown, any saved user data
	 * for this app is cleared.
	 */
	private void checkAppPassword() {
		// Handle the API lockdown case first.
        if(appData.getFestival().featureEnabled(Festival.Feature.API_LOCKDOWN)) {
            if (isApiLockPasswordRequired()) {
            	showApiLockdownPasswordPrompt();
			} else {
				startFirstActivity();
			}
        } else {
        	appState.saveUserAuthData(appData.getAppId(), null);
			startFirstActivity();
        }
	}
	
	private boolean isApiLockPasswordRequired() {
		String userKey = null;
		UserAuthData user = appState.getSavedUserAuthData(appData.getAppId());
		if(user == null) {
			userKey = null;
		} else {
			userKey = user.getKey();
		}
		
		// An empty key counts the same as no key.
		return userKey == null || userKey.isEmpty();
	}
	
	/**
	 * Show festival password prompt dialog.
	 */
	private void showFestivalPasswordPrompt() {
		final String correctPassword = appData.getFestival().getPassword();

		final EditText passwordEdit = new EditText(this);
		passwordEdit.setHint(R.string.password_hint);
		passwordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
		
		dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.password_prompt)
			.setView(passwordEdit)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					onFestivalPasswordEntered(correctPassword, passwordEdit);
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					onFestivalPasswordEntryCanceled();
				}
			})
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setCancelable(false)
			.show();
		passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) ||
					actionId == EditorInfo.IME_ACTION_DONE) 
				{
					onFestivalPasswordEntered(correctPassword, passwordEdit);
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Show user name/password prompt dialog for a festival access control via API Lockdown (CMS).
	 */
	private void showApiLockdownPasswordPrompt() {
		// Labels from the festival replace the layout's default text only when they are non-empty.
		View credentialsEntryView = getLayoutInflater().inflate(R.layout.user_password_entry_view, null);
		final EditText userNameView = (EditText) credentialsEntryView.findViewById(R.id.user_edit_text);
		final EditText password     = (EditText) credentialsEntryView.findViewById(R.id.password_edit_text);
		
		Festival festival = appData.getFestival();

		String alertTitle = festival.getPasswordAlertTitle();
		if(alertTitle == null || alertTitle.isEmpty()) {
			alertTitle = getString(R.string.password_prompt);
		}

		TextView userNameLabelView = (TextView) credentialsEntryView.findViewById(R.id.user_label);
		String userNameLabel = festival.getAuthUserNameLabel();
		if(userNameLabel != null && !userNameLabel.isEmpty()) {
			userNameLabelView.setText(userNameLabel);
		}

		TextView passwordLabelView = (TextView) credentialsEntryView.findViewById(R.id.password_label);
		String passwordLabel = festival.getAuthPasswordLabel();
		if(passwordLabel != null && !passwordLabel.isEmpty()) {
			passwordLabelView.setText(passwordLabel);
		}
		
		dialog = new AlertDialog.Builder(this)
			.setTitle(alertTitle)
			.setView(credentialsEntryView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					onApiLockdownCredentialsEntered(userNameView.getText().toString(), password.getText().toString());
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					onApiLockdownCredentialsEntryCanceled();
				}
			}).setIcon(android.R.drawable.ic_dialog_alert)
			.setCancelable(false)
			.show();
	}

	// Callback invoked when the user canceled user name/password entry prompt for 
	// a festival access control via API Lockdown (CMS).
	private void onApiLockdownCredentialsEntryCanceled() {
		finish();
	}

	// Callback invoked when the user entered user name and password datafor 
	// a festival access control via API Lockdown (CMS).
	private void onApiLockdownCredentialsEntered(String user, String password) {
		// Launch CMS authentication web request. 
		if (!NetworkUtils.isNetworkAvailable(this)) {
			// Without a network the app closes instead of asking again.
			Toast.makeText(this, R.string.feature_requires_internet, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		
		// The progress dialog cannot be cancelled by the user. Both callbacks close it through
		// cancelDialog before showing anything else.
		dialog = ProgressDialog.show(this, "", getString(R.string.verifying_credentials), true, false, null);
		
		RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(NetworkUtils.serverUrl("https://cms.example")).build();
		CmsService cmsService = restAdapter.create(CmsService.class);
		String basicAuthString = NetworkUtils.getBasicAuthString(user, password);
		
		// Retrofit 1 delivers these callbacks on the main thread, so they can touch dialogs and
		// start activities.
		cmsService.getUser(appData.getAppId(), 54, basicAuthString, new Callback<UserAuthData>() {
			@Override
			public void success(UserAuthData cmsUser, Response response) {
				cancelDialog();
				onCmsUserAuthorized(cmsUser);
			}
			
			@Override
			public void failure(RetrofitError e) {
				cancelDialog();
				Response r = null;
				if(e != null)
					r = e.getResponse();
				
				// Only HTTP 403 means wrong credentials. Any other failure, including one with no
				// response, is reported as a communication error, and the prompt is then shown
				// again.
				if(r != null && r.getStatus() == 403) {
					onCmsUserNotAuthorized();
				} else {
					onApiLockdownCmsCommunicationError(e);
				}
			}
		});
	}

	// Callback invoked when CMS communication error occurs when retrieval call to the CMS is
	// attempted when trying to retrieve user name and password for 
	// a festival access control via API Lockdown (CMS).
	private void onApiLockdownCmsCommunicationError(RetrofitError e) {
		Response response = e != null ? e.getResponse() : null;
		String errorMessage = response != null
				? String.format("Failed to contact the server. Server returned: %d:%s",
						response.getStatus(), response.getReason())
				: "Failed to contact the server.";
		dialog = new AlertDialog.Builder(this)
			.setTitle(errorMessage)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showApiLockdownPasswordPrompt();
				}
			})
			.setCancelable(false)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.show();
	}
	
	// Callback invoked when CMS authorized user and no CMS communication errors were encountered.
	// when trying to retrieve user name and password for 
	// a festival access control via API Lockdown (CMS).
	private void onCmsUserAuthorized(UserAuthData user) {
		// Saving the user makes isApiLockPasswordRequired false on later launches.
		appState.saveUserAuthData(appData.getAppId(), user);
		startFirstActivity();
	}

	// Callback invoked when CMS did not authorize user
	// when trying to retrieve user name and password for 
	// a festival access control via API Lockdown (CMS).
	private void onCmsUserNotAuthorized() {
		showApiLockdownPasswordInvalidDialog();
	}
	
	private void cancelDialog() {
		if (dialog != null) {
			dialog.cancel();
			dialog = null;
		}
	}

	protected void onFestivalPasswordEntryCanceled() {
		finish();
	}

	private void onFestivalPasswordEntered(String correctPassword, EditText passwordText) {
		String enteredPassword = passwordText.getText().toString();
		if (correctPassword.equals(enteredPassword)) {
			// Hide software keyboard.
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); 
			if (imm != null) {
				imm.hideSoftInputFromWindow(passwordText.getWindowToken(), 0);
			}
			appState.saveFestivalPassword(appData.getAppId(), enteredPassword);
			startFirstActivity();
		} else {
			showFestivalPasswordInvalidDialog();
		}
	}

	private void showFestivalPasswordInvalidDialog() {
		dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.password_incorrect)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showFestivalPasswordPrompt();
						}
					}
				)
				.setCancelable(false)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.show();
	}

	private void showApiLockdownPasswordInvalidDialog() {
		dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.api_lockdown_invalid_password)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showApiLockdownPasswordPrompt();
						}
					}
				)
				.setCancelable(false)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.show();
	}
	
	// Intent used to start the landing activity once the target app has been chosen.
	private Intent landingActivityStartIntent;
	private static final int REQUEST_DELEGATE_LOGIN = 10, REQUEST_SHOW_LANDING_SCREEN = 11;
	
	/**
	 * An app id of -1 means no app has been chosen yet. Id 1747 takes the same path. A child of
	 * the parent with id 1747 goes to child selection. Any other id is reset to -1 and handled as
	 * a first startup.
	 */
	private void startFirstActivity() {
		landingActivityStartIntent = new Intent(this, LandingActivity.class);
		setLoadingIndicatorVisibility(View.GONE);
		// Count app launch in saved stats.
		appState.getStats().getCounter(Counter.Type.APP_LAUNCH, appState.getPreferredLanguage()).increment();
		
		long appId = appState.getAppId();
		Festival festival = appState.loadData().getFestival();
		Festival.AppType appType = festival.getAppType();
		if(appId == -1L) {
			handleAppFirstStartup();
		} else if (appId == AppState.ROOT_APP_ID) {
			handleAppFirstStartup();
		} else {
			Festival parentFestival = festival.getParent();
			if(parentFestival != null && parentFestival.getId() == AppState.ROOT_APP_ID) {
				handleChildAppSelection(parentFestival, appId, sortChildrenAlphabetically(parentFestival.getChildren()));
				// For a child app, the parent's app type is passed to the navigation bar.
				appType = parentFestival.getAppType();
			} else {
				appState.setAppId(-1L);
				handleAppFirstStartup();
			}
		}
		
		// Set the appType of the application so that the NavigationBarActivity may prepare UI accordingly.
		NavigationBarActivity.setAppType(appType);
	}

	/**
	 * Unless the parent always uses its default child, the default becomes the given app id. When
	 * no default is configured, location hints are also computed for the list. The landing screen
	 * opens directly only when the parent does not force a choice and a default exists.
	 */
	private void handleChildAppSelection(Festival parent, long appId, List<Festival.Child> children) {
		long defaultChildId = parent.getDefaultChildApp();
		long closestByPlaceChildId = -1L;
		long closestByAverageChildId = -1L;
		if(!parent.isAlwaysChooseDefaultChildApp()) {
			if(defaultChildId == -1L) {
				// Get last known location of the device and pass it to be evaulated during list adapter creation.
				Location deviceLocation = getDeviceLocation();
				// If any children have geoLoation data specified, it could be used to pre-select one.
				long[] childByGeoLocationResult = appState.getClosestByPlaceChildId(this, parent, deviceLocation);
				if(childByGeoLocationResult != null) {
					// Element 0 is the closest child id and element 1 is the closest place id.
					closestByPlaceChildId = childByGeoLocationResult[0];
					landingActivityStartIntent.putExtra("EXTRA_CLOSEST_BY_PLACE_CHILD_ID", closestByPlaceChildId);
					long closestPlace = childByGeoLocationResult[1];
					landingActivityStartIntent.putExtra("EXTRA_CLOSEST_PLACE_ID", closestPlace);
				}
				
				closestByAverageChildId = appState.getClosestByAverageChildId(parent, deviceLocation);
				landingActivityStartIntent.putExtra("EXTRA_CLOSEST_BY_AVERAGE_CHILD_ID", closestByAverageChildId);
			}
			defaultChildId = appId;
		}
		if(!parent.isAlwaysChooseChildrenOnStartup() && -1L != defaultChildId) {
			showLandingScreen(defaultChildId, null);
		} else {
			showChildAppSelection(closestByPlaceChildId, closestByAverageChildId, defaultChildId, children);
		}
	}

	/**
	 * Tries the network, GPS and passive providers in that order. Returns null if none has a last
	 * location or if location permission is missing.
	 */
	private Location getDeviceLocation() {
		Location location = null;
		try {
			LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
			location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if(location == null) location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if(location == null) location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
		} catch (SecurityException e) {
			location = null;
		}
		return location;
	}
	
	private void showChildAppSelection(long closestByPlaceChildId, long closestByAverageChildId, long lastChildId,
			List<Festival.Child> children) {
		this.childrenListAdapter = new ChildListAdapter(this, children, closestByPlaceChildId, 
				closestByAverageChildId, lastChildId,
				new ChildListAdapter.ChildListAdapterListener() {
			
						@Override
						public void onItemSelected(Festival.Child child) {
							showLandingScreen(child.getId(), child.getSplashScreenBackgrounds());
						}
					}
				);

		int appAutoselectTimeout = appState.getAppAutoselectTimeout();
		
		// 0 keeps the adapter's own countdown interval.
		if(appAutoselectTimeout != 0) {
			childrenListAdapter.setCountDownInterval(appAutoselectTimeout);
		}
		
		ListView childrenListView = (ListView)findViewById(R.id.children_list);
		childrenListView.setAdapter(childrenListAdapter);
		findViewById(R.id.children_list_container).setVisibility(View.VISIBLE);
	}

	private void handleAppFirstStartup() {
		Festival festival = appState.loadData().getFestival();
		Festival parent = festival.getParent();
		// If parent has 2 or more children we need to show a selection screen.
		if(parent != null) { // Child app launched by itself.
			List<Festival.Child> children = parent.getChildren();
			// A selection screen appears only for two or more children. A child app with a single
			// sibling opens itself.
			if(children != null && children.size() > 1) {
				long defaultChildApp = festival.getId();
				handleChildAppSelection(parent, defaultChildApp, sortChildrenAlphabetically(children));
			} else {
				// No children, use the current festival.
				showLandingScreen(festival.getId(), festival.getSplashScreenBackgrounds());
			}
		} else { // No parent definition available. 
			List<Festival.Child> children = festival.getChildren();
			if(children != null && children.size() > 1) {
				// If we get here, the app launched for the very first time is the parent app.
				long defaultChildApp = festival.getDefaultChildApp();
				// The auto-select timeout is stored only when the parent app starts for the first
				// time.
				appState.setAppAutoselectTimeout(festival.getAppAutoselectTimeout());
				handleChildAppSelection(festival, defaultChildApp, sortChildrenAlphabetically(children));
			} else if(children != null && festival.getChildren().size() == 1) {
				Festival.Child child = festival.getChildren().get(0);
				showLandingScreen(child.getId(), child.getSplashScreenBackgrounds());
			} else {
				// No children - show current app.
				showLandingScreen(festival.getId(), festival.getSplashScreenBackgrounds());
			}
		}
	}
	
	/**
	 * Stores the chosen app id before the landing screen or delegate login starts. This activity
	 * finishes once the landing screen is started, so it does not stay in the back stack.
	 */
	private void showLandingScreen(Long appId, List<Image> splashScreenImages) {
		appState.setAppId(appId);

		if(splashScreenImages != null) {
			Image splashScreenImage = ImageLoader.findBestFit(splashScreenImages, this);
			if(splashScreenImage != null) {
				landingActivityStartIntent.putExtra(LandingActivity.BUNDLE_KEY_SPLASH_IMAGE, splashScreenImage.getSafeURL());
			}
		}
		landingActivityStartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Delegate login is needed unless auth is disabled, API based or may be skipped.
		Festival festival = appData.getFestival();
		if (festival.getAuthType() == Festival.AuthType.NONE || 
				festival.getAuthType() == Festival.AuthType.API || 
				festival.isAuthSkip()) {
			startActivityForResult(landingActivityStartIntent, REQUEST_SHOW_LANDING_SCREEN);
			finish();
		} else {
			showDelegateLoginScreen();
		}
	}

	private void showDelegateLoginScreen() {
		DelegatesChatCheckInInfo delegateLoginInfo = appState.getDelegatesChatCheckInInfo();
		// Existing check-in info skips delegate login.
		if (delegateLoginInfo != null) {
			startActivityForResult(landingActivityStartIntent, REQUEST_SHOW_LANDING_SCREEN);
			finish();
		} else {
			handleDelegateAuth();
		}
	}

	/**
	 * Handles delegate authentication.
	 */
    private void handleDelegateAuth() {
        // Only INTERNAL and EXTERNAL reach this point. NONE and API are sent to the landing screen
        // earlier, and any other type throws.
        if (appData.getFestival().getAuthType() == Festival.AuthType.INTERNAL) {
            Intent intent = new Intent(this, DelegateInternalLoginActivity.class);
            startActivityForResult(intent, REQUEST_DELEGATE_LOGIN);
        } else if (appData.getFestival().getAuthType() == Festival.AuthType.EXTERNAL) {
            Intent intent = new Intent(this, DelegateExternalLoginActivity.class);
            intent.putExtra(DelegateExternalLoginActivity.EXTRA_ASK_FOR_EMAIL, appData.getFestival().isAuthAskForEmail());
            startActivityForResult(intent, REQUEST_DELEGATE_LOGIN);
        } else {
            throw new IllegalStateException("Invalid festival auth type");
        }
    }
	
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the delegate login result is handled. Anything other than RESULT_OK closes the app.
		if(requestCode == REQUEST_DELEGATE_LOGIN) {
	        if (resultCode == RESULT_OK) {
	        	handleDelegateLoginResult(data);
	        } else {
	            // In case we get canceled/back pressed, the app should exit.
	            finish();
	        }
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void handleDelegateLoginResult(Intent data) {
		boolean isShowMe = data.getBooleanExtra("is_show_me", false);
		boolean isShowMyPict = data.getBooleanExtra("is_show_my_profile_pic", false);
		boolean isGuest  = data.getBooleanExtra("is_guest", false);
		String profile_pic_url = data.getStringExtra("profile_pic_url");
		
		landingActivityStartIntent.putExtra("is_show_me",                 isShowMe);
		landingActivityStartIntent.putExtra("is_show_my_profile_pic",     isShowMyPict);
		landingActivityStartIntent.putExtra("profile_pic_url",            profile_pic_url);
		
		if(isGuest) {
			landingActivityStartIntent.putExtra("is_guest", true);
		} else {
			// 0 is read as "no page id". A non-guest login must return a non-zero id.
			long page_id = data.getLongExtra("page_id", 0);
			if(page_id == 0) {
				throw new IllegalStateException("Delegate login activity returned page id = 0");
			}
			landingActivityStartIntent.putExtra("page_id", page_id);
		}
    	startActivityForResult(landingActivityStartIntent, REQUEST_SHOW_LANDING_SCREEN);
		finish();
	}
	
	/**
	 * Sorts the given list in place and returns that same list. Every child must have a non-null
	 * title.
	 */
	private List<Festival.Child> sortChildrenAlphabetically(List<Festival.Child> children) {
		Collections.sort(children, (new Comparator<Festival.Child>() {
			@Override
			public int compare(Festival.Child lhs, Festival.Child rhs) {
				return lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
			}

		}));
		return children;
	}
}
