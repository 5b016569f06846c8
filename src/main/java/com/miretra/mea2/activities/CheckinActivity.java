package com.miretra.mea2.activities;

import android.Manifest;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;

import com.facebook.Session;
import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.activities.fragments.LocationDisabledDialog;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.DataUpdateResult;
import com.miretra.mea2.models.Festival;
import com.miretra.mea2.services.CheckinService;
import com.miretra.mea2.services.DataSynchronizer;
import com.miretra.mea2.views.BannerView;
import com.miretra.mea2.views.SlideshowLayout;
import com.miretra.util.network.FacebookUtils;

import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

/**
 * Displays information about the check-in feature, and allows the user
 * to check in (through Facebook or anonymously).
 * 
 */
public class CheckinActivity extends ActionBarFragmentActivity implements AppData.AppDataListener, AppState.OnAppDataLoadedListener {

	private static final String TAG = CheckinActivity.class.getCanonicalName();
	
	private AppState appState;
	private LocationManager locationManager;
	private BannerView banners = null;
	
	@Override
	public void onCreate(final Bundle savedInstance) {
		super.onCreate(savedInstance);
		
		appState = new AppState(this);
		// Slideshow launches may follow device rotation; all other launches are locked to
		// portrait.
		boolean hasSlideshow = getIntent().getBooleanExtra(SlideshowLayout.BUNDLE_KEY_HAS_SLIDESHOW, false);
		if(hasSlideshow) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		else {
			setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
		}
		setContentView(R.layout.activity_checkin);
		
		// The launching intent must carry extras, since getExtras() returns null when it has none.
		setTitle(getIntent().getExtras().getString("title"));

		// Cache the LocationManager since we'll need to use it later.
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// CheckinService reads the location with this permission.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, 0);
		}
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if (banners != null) banners.stop();
		banners = (BannerView)findViewById(R.id.banners);
		
		banners.start();
		// The UI is filled in only in onAppDataLoad, so check-in controls stay unset until this
		// load calls back.
		appState.loadData(this);
	}
	
	/*
	 * When the activity comes back into the foreground, make sure everything
	 * is running.
	 */
	@Override
	public void onStart() {
		super.onStart();
		appState.initLanguage();
		// Added here and removed in onStop, so data callbacks arrive only while the activity is
		// visible.
		appState.addListener(this);

		// Start the service that keeps the data synced.
		startService(new Intent(getApplicationContext(), DataSynchronizer.class));
		if(banners != null)
			banners.start();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		appState.removeListener(this);
		if(banners != null)
			banners.stop();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
				
			default:
				return super.onOptionsItemSelected(item);
		}		
	}

	// Pass the new Activity's results back to the Facebook SDK.
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Session session = Session.getActiveSession();
		session.onActivityResult(this, requestCode, resultCode, data);
	}
	

	@Override
	public void onAppDataLoad(final AppData appData) {
		super.onAppDataLoad(appData);
		
		/* Configure the UI with content for the current state of the app. */
		// Set the text encoding of the WebView.
		final WebView messageView = (WebView)findViewById(R.id.checkinMessageWebView);
		// Set before any content is loaded so every message page is read as UTF-8.
		messageView.getSettings().setDefaultTextEncodingName("utf-8");
		
		// If we're running in check-in-disabled mode, change the UI accordingly.
		if (appData.getFestival().isCheckinEnabled()) {

			// If we should be checked in, but aren't...
			if (appState.isCheckedIn() && !isCheckinServiceRunning()) {
				// The stored source says checked in but no CheckinService is running. Resetting
				// the source to 0 makes the button, message and checkbox below all show the
				// checked-out state.
				Log.d(TAG, "Checkin is supposed to be on, but the service is not running.");
				appState.setCheckedInSource(0);
			}			

			// Initialize the UI based on the current check-in status.
			updateCheckinButton(appState.isCheckedIn());
			updateMessage();
			updateFacebookCheckbox(appState.getCheckedInSource());
		} else {
			showCheckinDisabled(appData);
		}
	}
	
	private void showCheckinDisabled(final AppData appData) {
		final WebView messageView = (WebView)findViewById(R.id.checkinMessageWebView);
		// Hiding the button leaves no way to check in or out while the festival has check-in
		// disabled.
		messageView.loadDataWithBaseURL(null, appData.getFestival().getCheckinUnavailable(), "text/html", "utf-8", null);
		
		Button checkinButton = (Button)findViewById(R.id.checkinButton);
		checkinButton.setVisibility(View.GONE);
	}

	/*
	 * Modifies the UI depending on whether or not the user is checked in.
	 * If checked in, the button label changes to "Check Out" and the button
	 * works accordingly. If checked out, the button label is set to
	 * "Check In" with the corresponding functionality.
	 */
	private void updateCheckinButton(final boolean checkedIn) {
		// Update the check-in button.
		Button checkinButton = (Button)findViewById(R.id.checkinButton);

		// If we ARE checked in...
		if (checkedIn) {
			// Set the label to "Check Out" and set the on-click listener.
			checkinButton.setText(getString(R.string.button_label_checkout));
			// The source is cleared before the service stops and before the UI refresh, which
			// reads it back. Each call re-binds the listener, so the button toggles between the
			// two modes.
			checkinButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					appState.setCheckedInSource(0);
					stopService(new Intent(getApplicationContext(), CheckinService.class));
					
					// Update the UI.
					updateCheckinButton(false);
					updateMessage();					
				}
			});		

		// If we ARE NOT checked in...
		} else {
			// Set the label to "Check In" and set the on-click listener.
			checkinButton.setText(getString(R.string.button_label_checkin));
			checkinButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					PackageManager pm = getPackageManager();

					// Is location enabled on this device?
					if ((pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS) && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) ||
							(pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK) && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {

						// The user wants to check in with Facebook.
						CheckBox checkinToFacebook = (CheckBox)findViewById(R.id.checkinToFacebook);
						// The checkbox starts checked unless the last check-in was anonymous, so
						// Facebook is the default choice.
						if(checkinToFacebook.isChecked()) {
							startFacebookCheckin();
						}
						// Otherwise, do an anonymous check-in.
						else {
							startAnonymousCheckin();
						}
					}
					// Location is NOT enabled. Show a message indicating that the user should turn it on.
					else {
						LocationDisabledDialog dialog = new LocationDisabledDialog();
						dialog.show(getSupportFragmentManager(), LocationDisabledDialog.TAG);
					}		
				}
			});		
		}	
	}

	/*
	 * Modifies the UI according to the status of the most recent check-in (or
	 * check-out). The message can either be one of three possible messages,
	 * as appropriate for the following check-in sources:
	 * 
	 * 0. Not checked in: Shows the "Not Checked In" message.
	 * 1. Anonymous check-in: Shows the "Checked In (Anonymous)" message.
	 * 2. Facebook check-in: Shows the "Checked in (Facebook)" message.
	 */
	private void updateMessage() {
		final WebView messageView = (WebView)findViewById(R.id.checkinMessageWebView);
		final Festival festival = appState.loadData().getFestival();
		
		// Sources are 0 for not checked in, 1 for anonymous and 2 for Facebook. Any other value
		// leaves the WebView content unchanged.
		int checkInSource = appState.getCheckedInSource();
		
		if (checkInSource == 0) {
			messageView.loadDataWithBaseURL(null, festival.getCheckinNotCheckedIn(), "text/html", "utf-8", null);
		} else if (checkInSource == 1) {
			messageView.loadDataWithBaseURL(null, festival.getCheckinAnonymousMessage(), "text/html", "utf-8", null);
		} else if (checkInSource == 2) {
			messageView.loadDataWithBaseURL(null, festival.getCheckinFacebookMessage(), "text/html", "utf-8", null);
		}
	}


	/*
	 * Modifies the UI according to the status of the most recent check-in (or
	 * check-out). If the user checked in through Facebook, or if the user
	 * is *not* checked in, then the Facebook check-box is checked. Otherwise, it
	 * is not (indicating an anonymous check-in).
	 */	
	private void updateFacebookCheckbox(final int checkInSource) {
		CheckBox facebookCheckbox = (CheckBox) findViewById(R.id.checkinToFacebook);
		
		// The user is currently checked in with Facebook,
		// and/or not checked in. Either way, check the
		// checkbox.
		if (checkInSource == 2 || 
				checkInSource == 0) {
			facebookCheckbox.setChecked(true);
		}
		
		// Otherwise, don't check it (which helps indicate
		// that the user isn't checked in with Facebook).
		else {
			facebookCheckbox.setChecked(false);
		}
	}

	/*
	 * Checks whether the check-in service is actually running.
	 */
	private boolean isCheckinServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE removes the cap on the list, so the service is found however many
		// others run. The match is on the full class name.
		for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (CheckinService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
	
	/*
	 * When the Check-in button is clicked, this method is called in order to
	 * kick off the check-in UI. The user is logged in through Facebook, and
	 * on success the Facebook check-in is started.
	 */
	private void startFacebookCheckin() {
		FacebookUtils.logIn(this, new FacebookUtils.FacebookLogInCallback(){
			@Override
			public void success(String token) {
				// The source, service and UI change only once login succeeds, so until then the
				// activity stays checked out.
				appState.setCheckedInSource(2);
				CheckinService.startService(CheckinActivity.this, token);
				updateCheckinButton(true);
				updateMessage();								
			}
			
		});
	}
	
	private void startAnonymousCheckin() {
		// The source is stored before updateMessage, which reads it to pick the anonymous message.
		appState.setCheckedInSource(1);		
		CheckinService.startService(this);
		updateCheckinButton(true);
		updateMessage();		
	}

	@Override
	public void onAppDataChanged(DataUpdateResult result) {
	}
	
}
