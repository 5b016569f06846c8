package com.miretra.mea2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.DataUpdateResult;
import com.miretra.mea2.models.Festival;
import com.miretra.mea2.models.Image;
import com.miretra.mea2.services.DataSynchronizer;
import com.miretra.mea2.views.ZoomableImageView;
import com.miretra.util.ImageLoader;

import java.util.List;

import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

/**
 * Shows the illustrated map in the app
 */
public class IllustratedMapActivity extends ActionBarFragmentActivity implements AppData.AppDataListener,
AppState.OnAppDataLoadedListener
{
	/**
	 * Image Loader
	 */
	private ImageLoader imageLoader = null;

	/**
	 * Application Global State
	 */
	private AppState appState;
	
	/**
	 * Image ZoomableImageView
	 */
	private ZoomableImageView mapView;
	
	/**
	 * Maps 
	 */
	private List<Image> mapList;
	
	/**
	 * Index of currently displayed map
	 */
	private int currentMapIdx;
	
	/**
	 * Navbar Title TextView
	 */
	private TextView navbarTitleView;

	
	// ///////////////////////////
	// Activity Lifecycle Methods
	// ///////////////////////////

	@Override
	public void onCreate(Bundle savedInstance)
	{
		super.onCreate(savedInstance);

		imageLoader = new ImageLoader(this);

		// Initialize Global AppState
		appState = new AppState(this);

		setContentView(R.layout.activity_map_graphical);

		// Winterlude shows its own navigation and title bars. Other app types use the action bar
		// with an up button.
		if (getAppType() == Festival.AppType.WINTERLUDE) {
			initWinterludeNavigationBar();
			setAppTitleBarText(getString(R.string.illustrated_map_title));
		} else {
			setTitle(getString(R.string.illustrated_map_title));
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// Load data from AppState
		appState.loadData(this);
	}

	private void initWinterludeNavigationBar()
	{
		findViewById(R.id.navigation_bar).setVisibility(View.VISIBLE);
		findViewById(R.id.title_bar).setVisibility(View.VISIBLE);
		initNavigationBar();
		hideNavbarButton(NavigationBarActivity.NavigationBarButton.Settings);
		showNavbarButton(NavigationBarActivity.NavigationBarButton.Search);
		showNavbarButton(NavigationBarActivity.NavigationBarButton.Home);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		appState.initLanguage();
		// Registered here and removed in onStop, so data callbacks only arrive while the activity
		// is visible.
		appState.addListener(this);
		this.startService(new Intent(getApplicationContext(), DataSynchronizer.class));
	}

	@Override
	public void onStop()
	{
		super.onStop();
		appState.removeListener(this);
	} // End onStop
	
	// //////////////////
	// Options Menu
	// //////////////////
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
            boolean result = true;
            switch (item.getItemId()) {
                // The action bar up button closes this screen rather than navigating to a parent.
                case android.R.id.home:
                    finish();
                    break;
                default:
                    result = super.onOptionsItemSelected(item);
                    break;
            }
            return result;
    }


	// //////////////////////////////
	// AppDataListener Implementation
	// //////////////////////////////

	@Override
	public void onAppDataChanged(DataUpdateResult dataUpdateResult)
	{
		//
		// DO:- nothing
		// ------------

	}

	@Override
	public void onAppDataLoad(AppData data)
	{
		super.onAppDataLoad(data);
			
		// Get current festival
		Festival currentFestival = data.getFestival();
		// Get maps for festival
		mapList = currentFestival.getMaps();
		
		// A null or empty map list leaves the image and the map nav bar untouched. The prev/next
		// buttons then never get listeners, so the modulo by mapList.size() can never run with a
		// zero size.
		if (mapList != null && !mapList.isEmpty()) {
			// Display first map
			currentMapIdx = 0;
			// Load first map image
			updateMapImage();
			
			// Show or hide nav bar
			View mapsNavigationBar = findViewById(R.id.map_navigation_bar);
			// Paging controls are shown and wired only when there are at least two maps.
			if (mapList.size() > 1) {
				// Show nav bar
				mapsNavigationBar.setVisibility(View.VISIBLE);
				// Init nav bar button handlers
				initNavBar();
			} else {
				// Hide nav bar
				mapsNavigationBar.setVisibility(View.GONE);
			}
		}
	} // End onAppDataLoad
	
	/**
	 * Initialize NavBar buttons
	 */
	private void initNavBar() {
		View buttonPrev = findViewById(R.id.previous_page_button);
		buttonPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onButtonPrevImageClicked();
			}
		});
		
		View buttonNext = findViewById(R.id.next_page_button);
		buttonNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onButtonNextImageClicked();
			}
		});
	}
	

	/**
	 * Handle Button Next click (navigate forward) 
	 */
	protected void onButtonNextImageClicked() {
		// Pre-increment, then wrap with modulo, so the last map goes back to the first. With 3
		// maps, index 2 becomes 3 % 3 = 0.
		currentMapIdx = ++currentMapIdx % mapList.size();
		// After an increment the value is never negative, so this check only mirrors the
		// previous-button handler.
		currentMapIdx = (currentMapIdx < 0) ? mapList.size() + currentMapIdx : currentMapIdx;
		updateMapImage();
	}

	/**
	 * Handle Button Prev click (navigate back) 
	 */
	protected void onButtonPrevImageClicked() {
		// Java's % keeps the sign of the dividend. With 3 maps, index 0 becomes -1 % 3 = -1, and
		// the next line turns it into 3 + (-1) = 2, the last map.
		currentMapIdx = --currentMapIdx % mapList.size();
		currentMapIdx = (currentMapIdx < 0) ? mapList.size() + currentMapIdx : currentMapIdx;
		updateMapImage();
	}

	/**
	 * Update map image view according to map index
	 */
	private void updateMapImage() {
		imageLoader.loadInto(mapList.get(currentMapIdx).getSafeURL(), getMapView());
		updateNavbarText();
	}
	
	/**
	 * Get Map View
	 * @return the map view
	 */
	private ZoomableImageView getMapView() {
		// The view is looked up once and cached for later image loads.
		if (mapView == null)
			mapView = (ZoomableImageView) findViewById(R.id.illustratedMapView);
		
		return mapView;
	}
	
	/**
	 * Update Navigation Bar Text 
	 */
	private void updateNavbarText() {
		// Shown 1-based, so index 0 of 3 maps reads "1 of 3".
		String navbarText = String.format("%d of %d", currentMapIdx + 1, mapList.size());
		getNavbarTitleView().setText(navbarText);  
	}
	
	/**
	 * Create/Get NavbarTitle
	 * @return the navbar title view
	 */
	private TextView getNavbarTitleView() {
		if (navbarTitleView == null)
			navbarTitleView = (TextView) findViewById(R.id.sequence_page_title);
		
		return navbarTitleView;
	}

}
