/*
 * Hosts the information-items screen by setting its layout and title, either in the Winterlude
 * title bar or in the action bar, and then starting an AppState data load with itself as the
 * target. This class itself adds no AppState listener and starts no synchronizer service.
 */
package com.miretra.mea2.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.models.Festival;

import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

/**
 * Information Items Activity
 */
public class InfoItemsActivity extends ActionBarFragmentActivity
{

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info_items);

		if (getAppType() == Festival.AppType.WINTERLUDE) {
			initWinterludeNavigationBar();
			setAppTitleBarText(getString(R.string.tab_information_items_title));
		} else {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			setTitle(R.string.tab_information_items_title);
		}

	    // Initialize AppState
	    AppState appState = new AppState(this);
	    // The AppState is a local variable, so this class keeps no reference to it after onCreate
	    // returns.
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
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			// The up arrow finishes the activity; other menu items go to the superclass.
			case android.R.id.home:
				finish();
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

}
