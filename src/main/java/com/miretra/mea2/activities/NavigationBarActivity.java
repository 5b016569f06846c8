/*
 * Base activity for screens with a custom navigation bar of Home, Back, Search and Settings
 * buttons. initNavigationBar wires each button container found in the layout to an overridable
 * handler. Home, Back and Search each put a flag in the activity's intent, return it as RESULT_OK
 * and finish; Settings opens SettingsActivity instead. onActivityResult reads the Home and Search
 * flags from a child's result and repeats that action, so the click passes down through each
 * activity that started the next one for a result. The festival app type sits in one static field
 * shared by all instances.
 */
package com.miretra.mea2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.miretra.mea.app.R;
import com.miretra.mea2.models.Festival;

public class NavigationBarActivity extends FragmentActivity {

    public static final String NAV_BAR_HOME_BUTTON_WAS_CLICKED = "NAV_BAR_HOME_BUTTON_WAS_CLICKED";

    public static final String NAV_BAR_SEARCH_BUTTON_WAS_CLICKED = "NAV_BAR_SEARCH_BUTTON_WAS_CLICKED"; 

    public static final String NAV_BAR_BACK_BUTTON_WAS_CLICKED = "NAV_BAR_BACK_BUTTON_WAS_CLICKED";
    
    private static final int REQUEST_SHOW_SETTINGS = 20;
    
    private static final String STATE_APP_TYPE = "appType";

    /**
     * Static, so it is lost when the process is recreated; onCreate restores it from the saved
     * bundle.
     */
    private static Festival.AppType appType;
    
    @Override
    public void onCreate(final Bundle state)
    {
        super.onCreate(state);
        // A null state means a fresh start, and the value set through setAppType is kept as is.
        if (state != null)
        {
        	appType = Festival.AppType.parse(state.getString(STATE_APP_TYPE));
        }
        
        // requestWindowFeature only works before content is added, so subclasses must call
        // setContentView after this super.onCreate returns.
        if (getAppType() == Festival.AppType.WINTERLUDE)
        {
        	requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle state)
    {
    	if (appType != null)
    	{
    		state.putString(STATE_APP_TYPE, appType.getJsonKey());
    	}
    	
        super.onSaveInstanceState(state);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) 
    {
	    if (data != null) {
	        boolean homeNavbarButtonClicked = data.getBooleanExtra(NAV_BAR_HOME_BUTTON_WAS_CLICKED, false);
	        
	        // Home is checked first, so a result carrying both flags is treated as Home; a Back
	        // flag alone leads to no action here.
	        if (homeNavbarButtonClicked) {
	        	onNavbarButtonHomeClicked();
	        } else {
	            boolean searchNavbarButtonClicked = data.getBooleanExtra(NAV_BAR_SEARCH_BUTTON_WAS_CLICKED, false);
	            
	            if (searchNavbarButtonClicked) {
	            	onNavbarButtonSearchClicked();
	            }
	        }
        } 
    	// Without result data (e.g. after the physical BACK button) nothing is done here.
    }
    
    /**
     * Must run after setContentView, since the buttons are looked up in the current layout and
     * none are found before it.
     */
    protected void initNavigationBar() {
	    initNavbarButtons();                
	}
	
    protected void initNavbarButtons() {
        // Listeners go on the container view, not the inner button id; a container missing from
        // the layout is skipped.
        View buttonHome = findViewById(NavigationBarButton.Home.getContainerId());
        if (buttonHome != null) {
            buttonHome.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                	onNavbarButtonHomeClicked();
                }
                
            });
        }
        
        View buttonBack = findViewById(NavigationBarButton.Back.getContainerId());
        if (buttonBack != null) {
        	buttonBack.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                	onNavbarButtonBackClicked();
                	
                }
            });
        }

        View buttonSearch = findViewById(NavigationBarButton.Search.getContainerId());
        if (buttonSearch != null) {
        	buttonSearch.setOnClickListener(new View.OnClickListener() {
                    
                @Override
                public void onClick(View v) {
                	onNavbarButtonSearchClicked();
                }
            });
        }

        View buttonSettings = findViewById(NavigationBarButton.Settings.getContainerId());
        if (buttonSettings != null) {
            buttonSettings.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                	onNavbarButtonSettingsClicked();
                }
            });
        }
    
    }

	protected void onNavbarButtonSearchClicked() {
		// Reuses the intent that started this activity as the result, so its original extras go
		// back to the caller with the flag; the caller only receives it if it used
		// startActivityForResult.
		Intent data = getIntent();
	    data.putExtra(NavigationBarActivity.NAV_BAR_SEARCH_BUTTON_WAS_CLICKED, true);
	    setResult(RESULT_OK, data);
	    
	    finish();
	}
	
	protected void onNavbarButtonSettingsClicked()  {
		Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
		startActivityForResult(intent, REQUEST_SHOW_SETTINGS);
	}

	protected void onNavbarButtonHomeClicked()  {
		Intent data = getIntent();
	    data.putExtra(NavigationBarActivity.NAV_BAR_HOME_BUTTON_WAS_CLICKED, true);
	    setResult(RESULT_OK, data);
	    
		finish();
	}

	protected void onNavbarButtonBackClicked()  {
		Intent data = getIntent();
	    data.putExtra(NavigationBarActivity.NAV_BAR_BACK_BUTTON_WAS_CLICKED, true);
	    setResult(RESULT_OK, data);

		finish();
	}
	
	private TextView appTitleBarTextView;
	
	private TextView getAppTitleBarTextView() {
		// Cached after the first successful lookup; while the layout lacks the view, each call
		// searches again and returns null.
		if (appTitleBarTextView == null) {
			appTitleBarTextView = (TextView) findViewById(R.id.app_title_bar_title_text);
		}
		return appTitleBarTextView;
	}

	protected void setAppTitleBarText(String titleText) {
		TextView textView = getAppTitleBarTextView();
		// A null text or a missing title view leaves the current title unchanged.
		if (textView != null && titleText != null) {
			textView.setText(titleText);
		}
	}
	
	/**
	 * Pairs each button's view id with its container's id; clicks and visibility act on the
	 * container.
	 */
	protected enum NavigationBarButton {
        Home(R.id.navbar_button_home, R.id.navbar_button_home_container), 
        Back(R.id.navbar_button_back, R.id.navbar_button_back_container), 
        Search(R.id.navbar_button_search, R.id.navbar_button_search_container), 
        Settings(R.id.navbar_button_settings, R.id.navbar_button_settings_container);
        
        private int itemId;
        private int containerId;
        
        NavigationBarButton(int itemId, int containerId) {
            this.itemId = itemId;
            this.containerId = containerId;
        }
       
        public int getItemId() {
        	return itemId;
        }

        public int getContainerId () {
        	return containerId;
        }
        
        public static NavigationBarButton fromItemId(int id) {
        	// Only Home, Search and Settings are matched; any other id, including Back's item id,
        	// gives null.
        	return id == Home.getItemId() ? Home : 
                   id == Search.getItemId() ? Search : 
                   id == Settings.getItemId() ? Settings : null;
        }
        
    }
	
	protected void hideNavbarButton(NavigationBarButton navbarbutton) {
		View button = findViewById(navbarbutton.getContainerId());
		if (button != null) {
			// GONE removes the container from layout, so neighbouring buttons take its space until
			// showNavbarButton restores it.
			button.setVisibility(View.GONE);
		}
	}

	protected void showNavbarButton(NavigationBarButton navbarbutton) {
		View button = findViewById(navbarbutton.getContainerId());
		if (button != null) {
			button.setVisibility(View.VISIBLE);
		}
	}
	
	public static void setAppType(Festival.AppType appType_) {
		appType = appType_;
	}
	
	public static Festival.AppType getAppType() {
		return appType;
	}
    
}
