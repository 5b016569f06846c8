/*
 * Lets the user pick one child app of a festival from a list and reports the choice back to the
 * activity that started it. onCreate shows the splash background and asks for coarse location
 * permission. Once that request is answered, app data is loaded, and onAppDataLoad builds the
 * sorted list and highlights the closest or default children. Tapping a child stores its id in
 * AppState and finishes with RESULT_CHANGE plus extras, or with RESULT_NO_CHANGE if it is already
 * the active app.
 */
package com.miretra.mea2.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.adapters.ChildListAdapter;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.DataUpdateResult;
import com.miretra.mea2.models.Festival;
import com.miretra.mea2.models.Image;
import com.miretra.mea2.services.DataSynchronizer;
import com.miretra.util.ImageLoader;

import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

public class ChildSelectionActivity extends ActionBarFragmentActivity implements AppState.OnAppDataLoadedListener, AppData.AppDataListener {

	private static final int LOCATION_PERMISSIONS_REQUEST = 11;
	/**
	 * Result codes the caller receives in onActivityResult for LandingActivity.REQUEST_PICK_CHILD.
	 */
	public static final int RESULT_CHANGE = 2;
	public static final int RESULT_NO_CHANGE = 3;
	private static final String TAG = ChildSelectionActivity.class.getCanonicalName();
	
	private AppState appState;
	/**
	 * Created in initScreen and filled with the closest-child extras there, then sent back by
	 * onChildSelected, so a selection relies on initScreen having run first.
	 */
	private Intent resultIntent;

	/**
	 * Starts this activity for a result.
	 * 
	 * @param parent
	 */
	public static final void startActivity(Activity parent) {
		Intent intent = new Intent(parent, ChildSelectionActivity.class);
		parent.startActivityForResult(intent, LandingActivity.REQUEST_PICK_CHILD);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Reuses the splash layout, so its loading spinner is hidden and only the list and
		// background remain.
		findViewById(R.id.loading_indicator).setVisibility(View.GONE);
		
		appState = new AppState(this);
		setBackgroundImage(appState.getSplashScreenURL());
		// Data loading waits until the permission check completes, so the location lookup in
		// initScreen happens after the user has answered.
		requestPermissions();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		appState.initLanguage();
		
		// Start the service that keeps the data synced.
		startService(new Intent(getApplicationContext(), DataSynchronizer.class));
	}
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case android.R.id.home:
				setResult(RESULT_NO_CHANGE);
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onAppDataLoad(AppData appData) {
		super.onAppDataLoad(appData);
		
		initScreen(appData);
	}

	private void initScreen(AppData appData) {
		Festival festival = appData.getFestival();
		Festival parent = festival.getParent();
		List<Festival.Child> children;
		// When the current app is itself a child, its siblings are listed from the parent;
		// otherwise the current festival acts as the parent, so the default-child lookups below
		// always read from the parent.
		if(parent != null) {
			children = parent.getChildren();
			setTitle(parent.getChildSelectionHeading());
		}
		else {
			children = festival.getChildren();
			setTitle(festival.getChildSelectionHeading());
			parent = festival;
		}
		// Sorts the list in place: the currently active app comes first, and the rest are ordered
		// by title ignoring case. For example, with titles "b" (active), "C" and "A", the order
		// becomes b, A, C.
		Collections.sort(children, new Comparator<Festival.Child>() {
			@Override
			public int compare(Festival.Child lhs, Festival.Child rhs) {
				// Equal ids compare as 0 before the active-app checks, which keeps the comparator
				// consistent when both sides are the active app.
				if(lhs == rhs || lhs.getId() == rhs.getId()) {
					return 0;
				}
				else if(lhs.getId() == appState.getAppId()) {
					// The child being compared to is currently selected, always return it first.
					return -1;
				}
				else if(rhs.getId() == appState.getAppId()) {
					// The child that is being compared against is currently selected, always return it first.
					return 1;
				}
				else {
					return lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
				}
			}
		});

		// check the parent festival for a default child app
		long closestByPlaceChildAppId = -1L;
		long closestByAverageChildAppId = -1L;
		// A value of -1 means the parent defines no default child.
		long defaultChildAppId = parent.getDefaultChildApp();

		resultIntent = new Intent();
		
		// When the parent does not force its default, closest children are computed only if it has
		// no default, and the highlight then falls back to the current app. When the default is
		// forced, both closest ids stay -1 and the parent's default is highlighted.
		if(!parent.isAlwaysChooseDefaultChildApp()) {
			
			if(defaultChildAppId == -1) {
				Location currentLocation = getDeviceLocation();
				// values[0] is the child id and values[1] the place id. A null result leaves both
				// place extras unset, and currentLocation itself may be null.
				long[] values = appState.getClosestByPlaceChildId(this, parent, currentLocation);
				if(values != null) {
					closestByPlaceChildAppId = values[0];
					resultIntent.putExtra("EXTRA_CLOSEST_BY_PLACE_CHILD_ID", closestByPlaceChildAppId);
					resultIntent.putExtra("EXTRA_CLOSEST_PLACE_ID", values[1]);
				}
				closestByAverageChildAppId = appState.getClosestByAverageChildId(parent, currentLocation);
				resultIntent.putExtra("EXTRA_CLOSEST_BY_AVERAGE_CHILD_ID", closestByAverageChildAppId);
			}
			
			// try to highlight the current app if there are no system-defined defaults
			defaultChildAppId = appState.getAppId();
		}
		
		// Initialize the list UI.
		final ChildListAdapter adapter = new ChildListAdapter(this, children, closestByPlaceChildAppId, closestByAverageChildAppId, defaultChildAppId,
				new ChildListAdapter.ChildListAdapterListener() {
					@Override
					public void onItemSelected(Festival.Child item) {
						onChildSelected(item);
					}
		});
		ListView childrenListView = (ListView) findViewById(R.id.children_list);
		childrenListView.setAdapter(adapter);
		
		findViewById(R.id.children_list_container).setVisibility(View.VISIBLE);
	}

	/**
	 * Get the device location.
	 * 
	 * @return the location or null if unavailable.
	 */
	private Location getDeviceLocation() {
		Location loc;
		try {
        	// Tries the network, GPS and passive providers in that order and takes the first
        	// last-known fix. A SecurityException, raised when location permission is missing,
        	// yields null.
        	LocationManager locman = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        	loc = locman.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        	if(loc == null) {
        		loc = locman.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	        	if(loc == null) {
	        		loc = locman.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
	        	}
        	}
		}
		catch (SecurityException e) {
			loc = null;
		}
		return loc;
	}

	protected void onChildSelected(Festival.Child childItem) {
		if(childItem.getId() == appState.getAppId()) {
			// same as the active application
			setResult(RESULT_NO_CHANGE);
			finish();
		}
		else {
			// different app
			appState.setAppId(childItem.getId());
			Image splash = ImageLoader.findBestFit(childItem.getSplashScreenBackgrounds(), this);
			URL splashUrl = null;
			if(splash != null) {
				splashUrl = splash.getSafeURL();
			}
			if(splashUrl != null) {
				resultIntent.putExtra(LandingActivity.BUNDLE_KEY_SPLASH_IMAGE, splashUrl);
			}
			setResult(RESULT_CHANGE, resultIntent);
			finish();
		}
	}
	
	private void setBackgroundImage(URL splashScreenURL) {
		if(splashScreenURL != null) {
			ImageView background = (ImageView)findViewById(R.id.splash_img);
			ImageLoader loader = new ImageLoader(this);
			loader.loadInto(splashScreenURL, background);

			// The tag records which URL was loaded into this view.
			background.setTag(splashScreenURL);
		}
	}
	
	private void requestPermissions() {
		// Location permission is required.
    	if(ContextCompat.checkSelfPermission(ChildSelectionActivity.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
    		ActivityCompat.requestPermissions(ChildSelectionActivity.this, new String[] {android.Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_PERMISSIONS_REQUEST);
    	}
    	else {
    		onPermissionsRequestComplete();
    	}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
		switch(requestCode) {
		case LOCATION_PERMISSIONS_REQUEST: {
			// Continues whether the permission was granted or denied; without it,
			// getDeviceLocation returns null.
			onPermissionsRequestComplete();
			break;
		}
		default:
			// do nothing
		}
	}

	private void onPermissionsRequestComplete() {
		appState.initLanguage();
		appState.addListener(this);
		// Loads the data and triggers onAppDataLoad, which builds the list.
		appState.loadData(this);
	}

	@Override
	public void onAppDataChanged(DataUpdateResult result) {
	}
	
}
