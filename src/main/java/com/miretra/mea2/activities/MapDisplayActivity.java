/*
 * Shows the map screen as a set of tabs. A Google map tab is always present, and places, friends
 * and routes tabs appear only when the loaded data calls for them. Callers use the static
 * startActivity, which checks Google Play Services and packs a title, an optional highlighted
 * place id and extras into the intent. onCreate sets up the title bar and tab host, asks AppState
 * to load data with this activity as listener, and checks the coarse location permission; a denial
 * closes the screen. When data arrives, onAppDataLoad decides on the friends tab and loadTabs
 * copies intent extras into each tab's arguments. The public display methods later push a place, a
 * friend or routes into the map fragment and switch to its tab.
 */
package com.miretra.mea2.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabWidget;
import android.widget.Toast;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.activities.fragments.FriendsFragment;
import com.miretra.mea2.activities.fragments.GoogleMapFragment;
import com.miretra.mea2.activities.fragments.PlacesFragment;
import com.miretra.mea2.activities.fragments.RoutesFragment;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Counter;
import com.miretra.mea2.models.Festival;
import com.miretra.mea2.models.Place;
import com.miretra.mea2.models.Route;
import com.miretra.mea2.models.checkin.CheckinInfo;
import com.miretra.mea2.models.configurations.MapButtonConfig;
import com.miretra.util.network.NetworkUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

public class MapDisplayActivity extends ActionBarFragmentActivity implements AppState.OnAppDataLoadedListener {
	private final static String TAG = MapDisplayActivity.class.getCanonicalName();

	/**
	 * Intent and fragment-argument key for the Facebook user id, prefixed with the class's
	 * canonical name; loadTabs passes it to both the map tab and the friends tab.
	 */
	public static final String BUNDLE_KEY_FACEBOOK_USER_ID = TAG + ".facebookUserId";

	private static final String MAP_TAB = "map";
	private static final String PLACES_TAB = "places";
	private static final String ROUTES_TAB = "routes";
	private static final String FRIENDS_TAB = "friends";
	/**
	 * Request code that ties the permission answer back to onRequestPermissionsResult.
	 */
	private static final int LOCATION_PERMISSIONS_REQUEST = 11;

	private FragmentTabHost mTabHost;
	private AppState appState;

	/** Starts MapDisplayActivity, or shows an error if Google Play Services is not available. */
	public final static void startActivity(final Activity parent, final CharSequence title, final long highlightedPlaceId, final Bundle extras) {
		// Only a SUCCESS status launches the screen; any other status shows Play Services' own
		// error dialog over the parent, with request code 0, and starts nothing.
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(parent);

		if (status == ConnectionResult.SUCCESS) {
			Intent i = new Intent(parent, MapDisplayActivity.class);
			i.putExtra("title", title);
			// The two-argument overload passes -1, and any negative id means no highlight, so the
			// key is left out and loadTabs skips it through its hasExtra check.
			if (highlightedPlaceId > -1) {
				i.putExtra(GoogleMapFragment.KEY_HIGHLIGHTED_PLACE_ID, highlightedPlaceId);
			}
			if (extras != null) {
				// Added after the title and place id, so a key of the same name in extras
				// overwrites them.
				i.putExtras(extras);
			}
			// Launched for a result with the landing screen's request code, so the caller can tell
			// when the map screen returns.
			parent.startActivityForResult(i, LandingActivity.REQUEST_SHOW_ACTIVITY);
		} else {
			Dialog d = GooglePlayServicesUtil.getErrorDialog(status, parent, 0);
			d.show();
		}
	}

	public static final void startActivity(final Activity parent, final CharSequence title) {
		startActivity(parent, title, -1, null);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The AppState made here is used by loadData below, by onStart to re-apply the language
		// and by onAppDataLoad for stats and check-in data.
		appState = new AppState(this);
		appState.initLanguage();

		setContentView(R.layout.activity_map_display);

		String title;

		if (getIntent().hasExtra("title")) {
			// Objects.toString turns a CharSequence title into a String, and keeps null if the
			// extra itself was stored as null.
			title = Objects.toString(getIntent().getExtras().getCharSequence("title"), null);
		} else {
			title = getString(R.string.google_map_title);
		}

		// Winterlude builds show a custom navigation and title bar; all others use the action
		// bar's up arrow, which onOptionsItemSelected handles.
		if (getAppType() == Festival.AppType.WINTERLUDE) {
			initWinterludeNavigationBar();
			setAppTitleBarText(title);
		} else {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			setTitle(title);
		}

		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		// The tab host has to be set up with the fragment manager and the content container before
		// loadTabs adds any tab.
		mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

		appState.loadData(this);

		// The permission check runs after loading has started. If coarse location is already
		// granted, the granted path runs at once; otherwise the system dialog's answer arrives in
		// onRequestPermissionsResult.
		requestPermissions();
	}

	private void requestPermissions() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			onPermissionsGranted();
		} else {
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, LOCATION_PERMISSIONS_REQUEST);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case LOCATION_PERMISSIONS_REQUEST:
				// A negative index means coarse location is absent from the returned permissions,
				// as with a cancelled request that returns empty arrays, and it counts as a
				// denial.
				int idx = Arrays.binarySearch(permissions, Manifest.permission.ACCESS_COARSE_LOCATION);
				if(idx >= 0 && grantResults[idx] == PackageManager.PERMISSION_GRANTED) {
					onPermissionsGranted();
				} else {
					Toast.makeText(this, R.string.map_permissions_required, Toast.LENGTH_LONG).show();
					// On denial a long toast explains that the permission is needed and the screen
					// closes.
					finish();
				}
				break;
		}
	}

	private void onPermissionsGranted() {

	}

	private void initWinterludeNavigationBar() {
		// Both bars become visible only for the Winterlude app type.
		findViewById(R.id.navigation_bar).setVisibility(View.VISIBLE);
		findViewById(R.id.title_bar).setVisibility(View.VISIBLE);

		initNavigationBar();
		hideNavbarButton(NavigationBarActivity.NavigationBarButton.Settings);
		showNavbarButton(NavigationBarActivity.NavigationBarButton.Search);
		showNavbarButton(NavigationBarActivity.NavigationBarButton.Home);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Re-applies the language each time the screen comes back to the foreground.
		if (appState != null) {
			appState.initLanguage();
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean retValue = false;

		switch (item.getItemId()) {
			case android.R.id.home:
				// The up arrow only closes this activity; unhandled items fall through to the
				// superclass.
				finish();
				retValue = true;
				break;

			default:
		}

		if (!retValue) {
			retValue = super.onOptionsItemSelected(item);
		}

		return retValue;
	}

	@Override
	public void onAppDataLoad(final AppData appData) {
		super.onAppDataLoad(appData);

		// Each data load counts as one Google map view in the stats.
		appState.getStats().getCounter(Counter.Type.MAP_GOOGLE).increment();

		boolean showMyFriendsTab = false;

		// The friends tab needs checked-in source 2 and a network connection. Only then is the
		// Facebook user id passed on; otherwise loadTabs gets false and null.
		if (appState.getCheckedInSource() == 2 && NetworkUtils.isNetworkAvailable(this)) {
			showMyFriendsTab = true;
		}

		if (showMyFriendsTab) {
			loadTabs(appData, true, appState.getFacebookUserId());
		} else {
			loadTabs(appData, false, null);
		}
	}

	private void loadTabs(final AppData appData, final boolean showFriends, final String userId) {
		// The places and routes tabs are added only when their lists are non-empty.
		final boolean showPlacesTab = !appData.getPlaces(true).isEmpty();
		final boolean showRoutesTab = !appData.getRoutes().isEmpty();

		// Arguments for the map tab. Each key is copied only when present on the intent, so the
		// fragment sees a missing key rather than a -1 default when the caller gave none.
		Bundle extras = new Bundle();

		if (getIntent().hasExtra(GoogleMapFragment.KEY_HIGHLIGHTED_PLACE_ID)) {
			long highlightedPlaceID = getIntent().getLongExtra(GoogleMapFragment.KEY_HIGHLIGHTED_PLACE_ID, -1);
			extras.putLong(GoogleMapFragment.KEY_HIGHLIGHTED_PLACE_ID, highlightedPlaceID);
		}

		// The user id reaches the map fragment only when the friends tab is shown and the id is
		// non-null.
		if(showFriends && userId != null) {
			extras.putString(BUNDLE_KEY_FACEBOOK_USER_ID, userId);
		}

		if (getIntent().hasExtra("EXTRA_CLOSEST_BY_AVERAGE_CHILD_ID")) {
			long childId = getIntent().getLongExtra("EXTRA_CLOSEST_BY_AVERAGE_CHILD_ID", -1);
			extras.putLong("EXTRA_CLOSEST_BY_AVERAGE_CHILD_ID", childId);
		}

		if (getIntent().hasExtra("EXTRA_CLOSEST_BY_PLACE_CHILD_ID")) {
			long childId = getIntent().getLongExtra("EXTRA_CLOSEST_BY_PLACE_CHILD_ID", -1);
			extras.putLong("EXTRA_CLOSEST_BY_PLACE_CHILD_ID", childId);
		}

		if (getIntent().hasExtra("EXTRA_CLOSEST_PLACE_ID")) {
			long placeId = getIntent().getLongExtra("EXTRA_CLOSEST_PLACE_ID", -1);
			extras.putLong("EXTRA_CLOSEST_PLACE_ID", placeId);
		}

		// The map tab is always added first, which makes it the tab shown on open.
		mTabHost.addTab(
				mTabHost.newTabSpec(MAP_TAB).setIndicator(getString(R.string.tab_map_title)),
				GoogleMapFragment.class,
				extras
		);

		if (showPlacesTab) {
			// The ordering that MapLandingActivity forwarded is handed to the places tab;
			// getSerializableExtra gives null when the intent has none.
			MapButtonConfig.Ordering ordering = (MapButtonConfig.Ordering) getIntent().getSerializableExtra("ordering");

			Bundle bundle = new Bundle();
			bundle.putSerializable("ordering", ordering);

			mTabHost.addTab(
					mTabHost.newTabSpec(PLACES_TAB).setIndicator(getString(R.string.tab_places_title)),
					PlacesFragment.class,
					bundle
			);
		}

		if (showFriends) {
			Bundle b = new Bundle();
			if (userId != null) {
				b.putString(BUNDLE_KEY_FACEBOOK_USER_ID, userId);
			}

			mTabHost.addTab(
					mTabHost.newTabSpec(FRIENDS_TAB).setIndicator(getString(R.string.tab_friends_title)),
					FriendsFragment.class,
					b
			);
		}

		if (showRoutesTab) {
			// The routes fragment gets no arguments.
			mTabHost.addTab(
					mTabHost.newTabSpec(ROUTES_TAB).setIndicator(getString(R.string.tab_routes_title)),
					RoutesFragment.class,
					null
			);
		}

		// With no places, no routes and friends off, only the map tab exists, so the tab strip is
		// hidden entirely.
		if (!showPlacesTab && !showRoutesTab && !showFriends) {
			((TabWidget) findViewById(android.R.id.tabs)).setVisibility(View.GONE);
		}
	}

	/**
	 * Loads AppData for the given listener.
	 */
	public void loadData(final AppState.OnAppDataLoadedListener listener) {
		// Delegates to this activity's own AppState, passing the caller's listener instead of the
		// activity.
		appState.loadData(listener);
	}

	/**
	 * Switches to the map tab and puts focus on a place.
	 */
	public void displayPlace(final Place place) {
		this.display(place, null, null);
	}

	/**
	 * Switches to the map tab and puts focus on a friend.
	 */
	public void displayFriend(final CheckinInfo friend) {
		this.display(null, friend, null);
	}

	/**
	 * Switches to the map tab and shows the given routes on it.
	 */
	public void displayRoutes(final List<Route> routes) {
		this.display(null, null, routes);
	}

	/**
	 * Each public caller passes exactly one non-null value; the other two are still sent to the
	 * fragment's setters as null.
	 */
	private void display(final Place place, final CheckinInfo friend, final List<Route> routes) {
		// Get MAP_TAB
		Fragment f = getSupportFragmentManager().findFragmentByTag(MAP_TAB);

		// Nothing happens if no map fragment is found under the MAP_TAB tag, for example before
		// loadTabs has added the tabs.
		if (f != null && f instanceof GoogleMapFragment) {
			GoogleMapFragment fragment = (GoogleMapFragment) f;

			fragment.setHighlightedPlace(place);
			fragment.setHighlightedFriend(friend);
			fragment.setRoutes(routes);

			mTabHost.setCurrentTabByTag(MAP_TAB);
		}
	}

}
