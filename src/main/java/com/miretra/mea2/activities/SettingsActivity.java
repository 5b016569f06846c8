/*
 * Shows the settings screen: a language picker built from the festival's languages, a data reset
 * button, last-update and last-check times, the app id and version, an optional privacy policy
 * link, and extra buttons from the app data placed at the settings position. onCreate creates an
 * AppState and asks it to load data. Each load (onAppDataLoad) and each change pushed while the
 * screen is started (onAppDataChanged) runs initScreen, which rebuilds every section from the
 * given AppData. A reset clears user data, shows a blocking progress dialog, reloads, then
 * rebuilds the screen. A logout button or an expired login finishes the activity with a result for
 * its caller.
 */
package com.miretra.mea2.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Counter;
import com.miretra.mea2.models.Criteria;
import com.miretra.mea2.models.DataUpdateResult;
import com.miretra.mea2.models.Festival;
import com.miretra.mea2.models.HttpNotAuthorizedException;
import com.miretra.mea2.models.Page;
import com.miretra.mea2.models.checkin.DelegatesChatCheckInInfo;
import com.miretra.mea2.models.tags.PageTag;
import com.miretra.mea2.services.DataSynchronizer;
import com.miretra.util.ImageLoader;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

public class SettingsActivity extends ActionBarFragmentActivity implements AppData.AppDataListener, AppState.OnAppDataLoadedListener {

	/**
	 * Used as the log tag when the package version can't be read.
	 */
	private static final String TAG = "com.miretra.mea2.activities.SettingsActivity";
	
	public static final String LANGUAGE_DIALOG_TAG = "com.miretra.mea2.activities.languageDialog";

	private TextView languageSelectorTitle;
	private RadioGroup languageRadioButtonsGroup;
	/**
	 * Language codes from the festival, parallel to languageLabels and to the radio buttons' child
	 * order, so a child index is also an index into this array.
	 */
	private String[] languages;
	private String[] languageLabels;
	private Button resetDataButton;
	/**
	 * -1 means no language matched yet; it is not reset when the radio buttons are rebuilt, so an
	 * index from an earlier build can carry over.
	 */
	private int selectedLanguageIndex = -1;
	private AppState appState;
	private TextView versionValue;
	/**
	 * Non-null only while a reset is running; whichever of onDestroy, onError or the completion
	 * path dismisses it first sets it to null, so the others skip their dismissal and
	 * notification.
	 */
	private ProgressDialog resetProgressDialog;
	private TextView lastUpdated;


	@Override
	public void onCreate(Bundle savedInstance){
		super.onCreate(savedInstance);
		appState = new AppState(this);

		// Incremented on every onCreate, so a recreated activity counts as another visit.
		appState.getStats().getCounter(Counter.Type.SETTINGS).increment();
		
		setContentView(R.layout.activity_settings);
		// The WINTERLUDE app type uses its own navigation and title bars instead of the action
		// bar's up arrow.
		if (getAppType() == Festival.AppType.WINTERLUDE) {
			initWinterludeNavigationBar();
			setAppTitleBarText(getString(R.string.settings));
		} else {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			setTitle(R.string.settings);
		}

		languageSelectorTitle = (TextView)findViewById(R.id.settings_languages_radiogroup_title);
		languageRadioButtonsGroup = (RadioGroup)findViewById(R.id.settings_languages_radiogroup);
		resetDataButton = (Button)findViewById(R.id.settings_reset_data_button);
		versionValue = (TextView)findViewById(R.id.setting_version_value);

		lastUpdated = (TextView)findViewById(R.id.setting_last_updated_value);

        // The screen is filled later in onAppDataLoad, which needs the views looked up above to be
        // bound already.
        appState.loadData(this);
	}


    /**
     * Makes both bars visible, hides the Settings button because this is the settings screen, and
     * offers Search and Home instead.
     */
    private void initWinterludeNavigationBar() {        
        findViewById(R.id.navigation_bar).setVisibility(View.VISIBLE);
        findViewById(R.id.title_bar).setVisibility(View.VISIBLE);

        initNavigationBar();
        
        hideNavbarButton(NavigationBarActivity.NavigationBarButton.Settings);
        showNavbarButton(NavigationBarActivity.NavigationBarButton.Search);
        showNavbarButton(NavigationBarActivity.NavigationBarButton.Home);
    }

    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        
        switch (item.getItemId()) {
	        case android.R.id.home:
	            finish();
	            break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    
    /**
     * Stores the chosen code as the preferred language, counts the choice per language code, then
     * sets the title and the fixed labels again from their string resources.
     */
    private void onLanguageSelected(int position) {
    	selectedLanguageIndex = position;
    	
    	appState.setPreferredLanguage(languages[position]);

    	appState.getStats().getCounter(Counter.Type.LANGUAGE, languages[position]).increment();

    	if (getAppType() == Festival.AppType.WINTERLUDE) {
    		setAppTitleBarText(getString(R.string.settings));
    	} else {
    		getSupportActionBar().setTitle(R.string.settings);
    	}
    	
    	languageSelectorTitle.setText(R.string.setting_language);
    	resetDataButton.setText(R.string.setting_reset_data);
    	Button button = (Button) findViewById(R.id.setting_privacy_policy_button);
    	button.setText(R.string.settings_privacy_policy_button_title);
    }
    
    
    @Override
    public void onStart() {
        super.onStart();

        // in the onStart() call, after a pause or destroy the language
        // should be reset to the one that was last set previously
        appState.initLanguage();
        
        // Added here and removed in onStop, so data changes reach the screen only while it is
        // started.
        appState.addListener(this);
        
        startService(new Intent(getApplicationContext(), 
        		DataSynchronizer.class)); 
    }
    
    
    @Override
	public void onStop() {  
        super.onStop();
		appState.removeListener(this);
    }

    
    /* (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
	@Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Dismissing here keeps the dialog from outliving the window; clearing the field makes
        // later reset callbacks skip their own dismissal and notification.
        synchronized (this) {
	        if (resetProgressDialog != null) {
	        	resetProgressDialog.dismiss();
	        	resetProgressDialog = null;
	        }
        }
    }

    
    /* (non-Javadoc)
     * @see com.miretra.mea2.models.AppData.AppDataListener#onAppDataChanged(com.miretra.mea2.models.DataUpdateResult)
     */
    @Override
    public void onAppDataChanged(DataUpdateResult result) {
        // A change is handled like a fresh load: the whole screen is rebuilt from the new data.
        onAppDataLoad(result.getAppData());
    }

    @Override
	public void onAppDataLoad(AppData appData) {
        super.onAppDataLoad(appData);
        initScreen(appData);
    }
    
    private void initScreen(AppData appData){  
		initLanguageSelectionRadioButtons(appData);
		initResetDataButton();
    	setLastUpdated(appData);
    	setLastCheckForUpdate(appData);
		setVersionValue();
        setPrivacyPolicy(appData);
        setLandingButtons(appData);
    }
    
    /**
     * Keeps buttons at the SETTINGS position whose audience fits: a null or EVERYONE audience
     * always, GUEST only without check-in info, AUTHED only with it. For example, an AUTHED button
     * appears only once check-in info exists. The order of appData's list is kept.
     */
    private List<com.miretra.mea2.models.Button> getButtons(AppData appData) {
        List<com.miretra.mea2.models.Button> res = new ArrayList<com.miretra.mea2.models.Button>();

        // Read once per build; whether it is null decides between the guest and signed-in
        // audiences.
        DelegatesChatCheckInInfo checkInInfo = appState.getDelegatesChatCheckInInfo();

        
        for (com.miretra.mea2.models.Button button : appData.getButtons()) {
            if (button.getPosition() == com.miretra.mea2.models.Button.Position.SETTINGS) {
                    com.miretra.mea2.models.Button.DisplayTo displayto = button.getDisplayTo();
                        if (displayto == null || displayto == com.miretra.mea2.models.Button.DisplayTo.EVERYONE) {
                                res.add(button);
                    } else if (checkInInfo == null && displayto == com.miretra.mea2.models.Button.DisplayTo.GUEST) {
                                res.add(button);
                            } else if (checkInInfo != null && displayto == com.miretra.mea2.models.Button.DisplayTo.AUTHED) {
                                res.add(button);
                    }
            }
        }
    
        return res;
    }
    
    private void setLandingButtons(AppData appData) {
        List<com.miretra.mea2.models.Button> buttons = getButtons(appData);
        ViewGroup container = (ViewGroup)findViewById(R.id.setting_landing_buttons_container);
        // initScreen runs on every load and change, so old buttons are cleared first, also when
        // none pass the filter any more.
        container.removeAllViews();
        
        if (buttons  != null && !buttons.isEmpty()) {
            for (final com.miretra.mea2.models.Button button : buttons) {
                container.addView(buildButtonView(button, container));
            }
        } 
    }
    
    private View buildButtonView(final com.miretra.mea2.models.Button button, ViewGroup parent) {
        // Inflated without attaching (false) so the caller can add it to the container itself.
        View buttonView = getLayoutInflater().inflate(R.layout.landing_button_settings, parent, false);

        TextView label = (TextView) buttonView.findViewById(R.id.button_label);  
        label.setText(button.getTitle());

        ImageView buttonImage = (ImageView) buttonView.findViewById(R.id.button_icon);
        URL url = button.getIcon() != null ? button.getIcon().getURL() : null;
        // Without an icon URL the layout's own image is left in place.
        if (url != null)  {
            ImageLoader loader = new ImageLoader(this);
            loader.loadInto(url, buttonImage);
        }

        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onButtonLandingClicked(button);
            }
        });
        
        return buttonView;
    }
    
    /**
     * Only LOGOUT does anything; other functions are ignored on click.
     */
    private void onButtonLandingClicked(com.miretra.mea2.models.Button button) {

        switch (button.getFunction()) {
            case LOGOUT: onButtonLogoutClicked(); break;
            default: break;
        }
    }

    private void onButtonLogoutClicked() {
        // The launching intent is returned with requestLogout set, so a caller that started this
        // screen for a result can carry out the logout.
        Intent resultIntent = getIntent();
        resultIntent.putExtra("requestLogout", true);
        setResult(RESULT_OK, resultIntent);
        finish();
    }
    
    
    /**
     * With no privacy policy page, the divider and button are left as the layout has them.
     */
    private void setPrivacyPolicy(AppData appData) {
        Page page = findPrivacyPolicyPage(appData);
        if (page != null) {
            findViewById(R.id.setting_privacy_policy_divider_line).setVisibility(View.VISIBLE);
        
            View button = findViewById(R.id.setting_privacy_policy_button);
            button.setVisibility(View.VISIBLE);
            
            // Copied into a final local so the click listener can pass it as the "pageId" extra to
            // PageDetailsActivity.
            final long pageId = page.getId();
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SettingsActivity.this, PageDetailsActivity.class);
                    intent.putExtra("pageId", pageId);
                    startActivity(intent);
                }
            });
        }
    }
    
    /**
     * Returns null when no "PrivacyPolicy" tag exists; otherwise asks appData for a page whose tag
     * ids include that tag's id.
     */
    private Page findPrivacyPolicyPage(AppData appData) {
        
        PageTag tag = appData.getPageTag("PrivacyPolicy");
        if (tag == null) {
            return null;
        } else {
            return appData.findPage(new Criteria<Page>() {
                @Override
                public boolean matches(Page page) {
                    if (page != null) {
                        List<Long> tagIds = page.getTagIds();
                        
                        if (tagIds != null) {
                            for (Long id : tagIds) {
                                // Null ids in the list are skipped before comparing.
                                if (id != null && id == tag.getId())
                                    return true;
                            }
                        }
                    }
                    return false;
                }
            });
        }
    }    
    
    /**
     * A time of 0 shows "<no data yet>"; any other value is read as milliseconds and formatted in
     * the default locale, then joined to the label with one space.
     */
    private void setLastUpdated(AppData appData){
    	String timestamp = "";
    	long time = appData.getMaxLastUpdated();
    	if (time == 0) {
    		timestamp = "<no data yet>";
    	} else {
    		Date date = new Date(time);
    		timestamp = date.toLocaleString();
    	}
    	
    	String desc = getResources().getString(R.string.setting_last_updated_text);
		String text = String.format("%s %s", desc, timestamp);
    	
    	lastUpdated.setText(text);
    }
    
    private void setLastCheckForUpdate(AppData appData){
    	String timestamp = "";
    	// Same format as setLastUpdated, but for the last successful update check.
    	long time = appData.getLastSuccessfulUpdate();
    	if (time == 0) {
    		timestamp = "<no data yet>";
    	} else {
    		Date date = new Date(time);
    		timestamp = date.toLocaleString();
    	}
    	
    	String desc = getResources().getString(R.string.setting_last_update_check_text);
		String text = String.format("%s %s", desc, timestamp);
    	
    	TextView view = (TextView)findViewById(R.id.setting_last_update_time);
    	
    	view.setText(text);
    }

    
    
    /**
     * Rebuilds the radio group from scratch on each load; removeAllViews keeps repeated loads from
     * adding the buttons twice.
     */
    private void initLanguageSelectionRadioButtons(AppData appData){
    	
    	String currentLanguage = appState.getPreferredLanguage();

		languages = appData.getFestival().getLanguages();
		languageLabels = new String[languages.length];
		languageRadioButtonsGroup.removeAllViews();
		for (int i=0; i<languages.length; i++) {
		    try {
		        // An unknown language code gets an empty label instead of stopping the build.
		        languageLabels[i] = AppData.labelLanguage(languages[i]);
		    } catch (IllegalArgumentException e) {
		        languageLabels[i] = "";
		    }
			// Records the index of the preferred language so its button can be checked below.
			if (languages[i].equals(currentLanguage))
				selectedLanguageIndex = i;

			//add a radio button for this language
			RadioButton button = getLanguageRadioButton(languageLabels[i]);
			languageRadioButtonsGroup.addView(button);
			// The tag carries the language code, though clicks are resolved by child index.
			button.setTag(languages[i]);

	    	button.setOnClickListener(new View.OnClickListener()  {
				public void onClick(View v) {
				    //check the event and update the language
				    onButtonLanguageClicked(v);
				}
		    });
		}

		//set a sensible value
		if (selectedLanguageIndex < 0 && languages.length > 0) {
			// Falls back to the first language when the preferred one is not in the list.
			selectedLanguageIndex = 0;
		}
		// The index is checked against the child count because a value kept from an earlier build
		// can be out of range: with index 2 and only two buttons now, the first button is checked
		// instead.
		if (selectedLanguageIndex >= 0 && selectedLanguageIndex <= languageRadioButtonsGroup.getChildCount()-1) {
			RadioButton button = (RadioButton)languageRadioButtonsGroup.getChildAt(selectedLanguageIndex);
			button.setChecked(true);
		} else if (languageRadioButtonsGroup.getChildCount() > 0) {
			RadioButton button = (RadioButton)languageRadioButtonsGroup.getChildAt(0);
			button.setChecked(true);
		}
	}
	
	/**
	 * Acts only when the clicked button ended up checked; its child index maps directly into
	 * languages.
	 */
	protected void onButtonLanguageClicked(View view) {
	    boolean checked = ((RadioButton) view).isChecked();
	    if (checked) {
	        int idx = languageRadioButtonsGroup.indexOfChild(view);
	        onLanguageSelected(idx);
	    }
	}
	

	/**
	 * Shows "AppId: ..., Version: name-code". When the current app id differs from ROOT_APP_ID
	 * both are shown joined by a dash, e.g. root 1 and current 5 give "1-5"; otherwise only the
	 * root id. If the package can't be found the text is left as it was.
	 */
	private void setVersionValue(){
		PackageManager packageManager = this.getPackageManager();
        try {
	        PackageInfo pkgInfo = packageManager.getPackageInfo(getPackageName(), 0);
	        String versionInfo = String.format("%s-%s", pkgInfo.versionName, pkgInfo.versionCode);
	        long appId = AppState.ROOT_APP_ID;
	        String appIdDisp = appState.getAppId() != appId ? (String.format("%s-%s", appId, appState.getAppId())) : Long.toString(appId);
	        String text = String.format("AppId: %s, Version: %s", appIdDisp, versionInfo);
	        versionValue.setText(text);
        } catch (PackageManager.NameNotFoundException e) {
        	Log.w(TAG, "Could not find version information");
        }
	}
	
	private void initResetDataButton(){
		// Runs on every rebuild; setting the listener replaces the previous one, so a click still
		// triggers one confirmation.
		resetDataButton.setOnClickListener(new View.OnClickListener()  {
			public void onClick(View v) {
			    onButtonResetDataClicked();
			}
		});
	}
	
	/**
	 * Only the OK button starts the reset; Cancel just closes the dialog.
	 */
	private void onButtonResetDataClicked() {
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.setting_reset_data)
				.setMessage( R.string.settings_really_reset_data )
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						resetData();
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}
	
	private void resetData() {
		// User data is reset before the reload starts.
		appState.getUser().resetData();
		
		// Indeterminate and not cancelable, so the user waits until a callback or onDestroy
		// dismisses it.
		resetProgressDialog = ProgressDialog.show(this, getString(R.string.setting_reset_data), getString(R.string.reloading_data), true, false, null);
		
		// Start time used to keep the dialog up for a minimum time.
		final long progressStartTime = new Date().getTime();
		appState.reloadData(new AppState.AppDataReloadTaskListener() {
			@Override
			public void onError(Exception e) {
				synchronized (this) {
					// The error is shown only if the dialog was still up, so nothing appears after
					// onDestroy has cleared it.
					if (resetProgressDialog != null) {
						resetProgressDialog.dismiss();
						resetProgressDialog = null;
						showResetErrorNotification(getString(R.string.settings_data_reset_error_message));
					}
				}
			}

			@Override
			public void onComplete(final DataUpdateResult result) {
				long progressEndTime = new Date().getTime();
				// For example, a reload that took 500 ms posts the dismissal 1500 ms later; one
				// that took 2500 ms dismisses at once.
				long runTime = progressEndTime-progressStartTime;
				// keep the progress dialog up for at least two seconds
				if (runTime < 2000) {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							synchronized (this) {
								// Checked again when the delayed run fires because onDestroy may
								// have cleared the dialog in the meantime.
								if (resetProgressDialog != null) {
									resetProgressDialog.dismiss();
									resetProgressDialog = null;
									showResetCompleteNotification();
								}
							}
						}
					}, 2000-runTime );
				} else {
					synchronized (this) {
						if (resetProgressDialog != null) {
							resetProgressDialog.dismiss();
							resetProgressDialog = null;
							showResetCompleteNotification();
						}
					}
				}
				if (result != null) {
					// The screen is rebuilt right away, even while the dialog is still held up.
					initScreen(result.getAppData());
				}
			}

			@Override
			public void onNotAuthorized(HttpNotAuthorizedException e, AppData appData) {
			    // A fresh intent with the credentials-expired flag is returned; the still open
			    // progress dialog is dismissed by onDestroy after finish.
			    Intent resultIntent = new Intent();
			    resultIntent.putExtra("EXTRA_ACTIVITY_RESULT_CREDENTIALS_EXPIRED", true);
			    SettingsActivity.this.setResult(RESULT_OK, resultIntent);
			    finish();
			}
		}, true);
	}
	
	/**
	 * Informs the user that the reset succeeded; its button only closes the dialog.
	 */
	protected void showResetCompleteNotification() {
		new AlertDialog.Builder(this)
		.setTitle(R.string.success)
		.setMessage(getString(R.string.settings_data_reset_success_message))
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) { 
		      // do nothing
		    }
		}).show();
	}
	
	protected void showResetErrorNotification(String message) {
		new AlertDialog.Builder(this)
		.setTitle(R.string.error)
		.setMessage(message)
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) { 
		      // do nothing
		    }
		}).show();
	}
	
	private RadioButton getLanguageRadioButton(String title) {
		// No id is set, so buttons are found by position in the group.
		RadioButton ret = new RadioButton(this);
		ret.setText(title);
		return ret;
	}

	
	private void onLanguageRadioButtonCheckedChanged() {
		for(int i=0; i<languageRadioButtonsGroup.getChildCount(); i++){
			RadioButton button = (RadioButton)languageRadioButtonsGroup.getChildAt(i);			
			if (button.isChecked())
				onLanguageSelected(i);
		}
	}
	
}
