/*
 * Shows the list of pages attached to one button, with search, filter tabs, banners, QR scanning
 * and an optional chat mode. The activity builds appData through appState.loadData in onCreate,
 * and then onAppDataLoad builds the whole screen from the button whose id came in the intent.
 * onAppDataLoad runs again after a delegate check-in, a check-out or a group chat registration, so
 * the screen always reflects the stored chat state. Check-in and check-out send the page's new tag
 * list to the CMS with Retrofit and show a progress dialog until the callback arrives. Results
 * from the login, chat and details screens come back through onActivityResult, keyed by the
 * request codes below.
 */
package com.miretra.mea2.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.adapters.PageListAdapter;
import com.miretra.mea2.adapters.PageListItemProvider;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Button;
import com.miretra.mea2.models.ButtonFilter;
import com.miretra.mea2.models.ButtonFilterItem;
import com.miretra.mea2.models.Criteria;
import com.miretra.mea2.models.DataUpdateResult;
import com.miretra.mea2.models.Festival;
import com.miretra.mea2.models.JsonPage;
import com.miretra.mea2.models.Page;
import com.miretra.mea2.models.checkin.DelegatesChatCheckInInfo;
import com.miretra.mea2.models.configurations.PageListButtonConfig;
import com.miretra.mea2.models.tags.PageTag;
import com.miretra.mea2.services.CmsService;
import com.miretra.mea2.services.DataSynchronizer;
import com.miretra.mea2.services.DelegateMessagesService;
import com.miretra.mea2.services.StringConverter;
import com.miretra.util.network.NetworkUtils;
import com.miretra.mea2.services.TypedJsonString;
import com.miretra.mea2.views.BannerView;
import com.miretra.mea2.views.FilterBarItemClickListener;
import com.miretra.mea2.views.FilterBarView;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.security.SecureRandom;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PageListActivity extends ActionBarFragmentActivity implements AppData.AppDataListener, AppState.OnAppDataLoadedListener, FilterBarItemClickListener {
	public static final String EXTRA_BUTTON_ID = "buttonId";
	private static final String TAG = PageListActivity.class.getCanonicalName();
	private PageListButtonConfig buttonConfig;
	private PageListAdapter pageListAdapter;
	private EditText searchBar;
	private BannerView banners;
	private boolean searching;
	private Integer headerBgndColor;
	private Integer headerTextColor;
	/**
	 * Set from button.isConnections(). It controls whether the scan menu item is shown, and
	 * loadPages also passes it as showScannedPagesOnly, so such a list holds only pages the user
	 * has scanned.
	 */
	private boolean isScanMenuItemVisible;
	/**
	 * Holds the one dialog currently open (progress, not-found or chat info), so that
	 * dismissDialog and onDestroy can close it. Opening a new dialog replaces the reference.
	 */
	private Dialog dialog;
	/**
	 * Lazily loaded cache of scanned page ids. saveScannedPage adds to this same list before
	 * persisting it, so the cache and the stored list stay in step.
	 */
	private List<Long> scannedPagesList;
	/**
	 * Null unless the button is a PAGE_LIST with a config. It decides what a tap on a list item
	 * does and which unread tab is added.
	 */
	private PageListButtonConfig.ChatType chatType;
	private boolean isTabbedChat;
	private android.widget.Button delegateLoginButton;
	private Button button;
	private android.widget.Button groupChatRegisterButton;
	private DelegatesChatCheckInInfo groupChatRegistration;
	private DelegatesChatCheckInInfo checkInInfo;
	/**
	 * Request codes for onActivityResult. Any other code is handed to the barcode scanner's result
	 * parser.
	 */
	private static final int REQUEST_DELEGATE_LOGIN = 10;
	private static final int REQUEST_CODE_START_CHAT = 11;
	private static final int REQUEST_EVENT_DETAILS = 12;
	private static final String STATE_LAST_CHAT_PAGE_ID = "lastChatPageId";
	/**
	 * Page id of the chat opened last. It is saved in the instance state so that it can still be
	 * marked read on return if the activity was recreated while the chat was open.
	 */
	private long lastChatPageId;
	private Festival festival;
	private AppData appData;
	private AppState appState;
	private String screenTitle;

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		appState = new AppState(this);
		setContentView(R.layout.activity_pagelist);

		searchBar = (EditText) findViewById(R.id.search_bar);

		screenTitle = getIntent().getStringExtra("title");

		if (getAppType() == Festival.AppType.WINTERLUDE) {
			initWinterludeNavigationBar();
			setAppTitleBarText(screenTitle != null ? screenTitle : "");
		} else {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			setTitle(screenTitle != null ? screenTitle : "");
		}

		// On a fresh create this field is still null, so in practice only the lookup and start
		// below take effect.
		if (banners != null)
			banners.stop();

		banners = (BannerView) findViewById(R.id.banners);
		if (banners != null)
			banners.start();

		// Loads data in the background; the screen is built later, in onAppDataLoad.
		appState.loadData(this);
	}

	private void initWinterludeNavigationBar() {
		findViewById(R.id.navigation_bar).setVisibility(View.VISIBLE);
		findViewById(R.id.title_bar).setVisibility(View.VISIBLE);
		super.initNavigationBar();
		hideNavbarButton(NavigationBarActivity.NavigationBarButton.Settings);
		showNavbarButton(NavigationBarActivity.NavigationBarButton.Search);
		showNavbarButton(NavigationBarActivity.NavigationBarButton.Home);
	}

	@Override
	public void onStart() {
		super.onStart();
		appState.initLanguage();
		// Registers for onAppDataChanged only while the activity is visible; onStop removes the
		// listener again.
		appState.addListener(this);
		startService(new Intent(getApplicationContext(), DataSynchronizer.class));
		if (banners != null)
			banners.start();
	}

	@Override
	public void onStop() {
		super.onStop();
		this.appState.removeListener(this);

		if (banners != null)
			banners.stop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		dismissDialog();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_pagelist, menu);
		// Reflects isScanMenuItemVisible, which onAppDataLoad sets and then refreshes by calling
		// invalidateOptionsMenu.
		menu.findItem(R.id.menu_scan).setVisible(isScanMenuItemVisible);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			break;
		case R.id.menu_search:
			// Without a matching button there is no list to search.
			if (searching)
				stopSearch();
			else if (pageListAdapter != null) {
				if (banners != null) {
					banners.stop();
					banners.setVisibility(View.GONE);
				}
				startSearch();
			}
			break;
		case R.id.menu_scan:
			onButtonScanQrClicked();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	private void onButtonScanQrClicked() {
		IntentIntegrator integrator = new IntentIntegrator(this);
		integrator.initiateScan();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == REQUEST_DELEGATE_LOGIN) {
			if (resultCode == Activity.RESULT_OK)
				handleDelegateLoginResult(intent);
		} else if (requestCode == REQUEST_CODE_START_CHAT) {
			// On return from a chat, everything in that chat counts as read, and the list is
			// refreshed so the unread markers update.
			DelegateMessagesService service = DelegateMessagesService.getInstance(getApplicationContext());
			service.markAsRead(lastChatPageId);
			if (pageListAdapter != null) {
				pageListAdapter.refresh();
			}

		} else if (requestCode == REQUEST_EVENT_DETAILS) {
			// A details screen may have changed the page, for example its favorite state, so the
			// rows are redrawn.
			if (pageListAdapter != null) {
				pageListAdapter.notifyDataSetChanged();
			}
		} else {
			// parseActivityResult returns null for request codes the scanner did not start, so
			// unrelated results are ignored.
			IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
			if (scanResult != null)
				onQrScanned(scanResult);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putLong(STATE_LAST_CHAT_PAGE_ID, lastChatPageId);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null)
			lastChatPageId = savedInstanceState.getLong(STATE_LAST_CHAT_PAGE_ID);

	}

	private void handleDelegateLoginResult(Intent data) {
		boolean showMe = data.getBooleanExtra("is_show_me", false);
		boolean showMyPict = data.getBooleanExtra("is_show_my_profile_pic", false);
		String profileImageUrl = null;
		if (showMyPict)
			profileImageUrl = data.getStringExtra("profile_pic_url");
		// A page id of 0 means the login screen returned no page. Logging in as the page already
		// checked in is also skipped, so neither case reaches the CMS.
		long pageId = data.getLongExtra("page_id", 0);
		DelegatesChatCheckInInfo info = getCheckinInfo();
		long selfPageId = info != null ? info.getSelfPageId() : 0;
		if (pageId != 0 && pageId != selfPageId) {
			checkInDelegate(pageId, showMe, profileImageUrl);
		}
	}

	private void checkInDelegate(long pageId, boolean publishCheckinStatus, String delegateProfileImageUrl) {
		// The page is assumed to exist in appData, because checkInDelegateInCMS reads its tags
		// without a null check.
		Page page = appData.findPageById(pageId);
		checkInDelegateInCMS(page, publishCheckinStatus, delegateProfileImageUrl);
	}

	/**
	 * Builds a JSON body with the page's new tag list and profile image URL, sends it with
	 * updatePage, and handles the reply in onCmsCheckinComplete or onCmsCheckinFailed on the
	 * callback.
	 */
	private void checkInDelegateInCMS(Page page, boolean publishCheckinStatus, String userProfileImageUrl) {
		JSONObject pageUpdateObj = new JSONObject();
		PageTag checkedInTag = appData.getPageTag("checkedin");
		if (checkedInTag != null) {
			List<Long> pageTagIds = page.getTagIds();
			JSONArray newPageTagIds = new JSONArray();
			boolean checkedInTagFound = false;
			// Copies every non-null tag id and keeps the checked-in tag only when publishing.
			// Example with tags [3, 7] and checked-in id 7: publishing gives [3, 7], not
			// publishing gives [3]. With tags [3] and publishing, the step after the loop appends
			// 7 to give [3, 7].
			for (Long tagId : pageTagIds) {
				if (tagId != null) {
					if (tagId == checkedInTag.getId()) {
						checkedInTagFound = true;
						if (publishCheckinStatus)
							newPageTagIds.put(tagId);
					} else
						newPageTagIds.put(tagId);
				}
			}
			if (!checkedInTagFound && publishCheckinStatus)
				newPageTagIds.put(checkedInTag.getId());

			// If the tag list cannot be put, a toast is shown but the request is still sent,
			// without tagIds.
			try {
				pageUpdateObj.put("tagIds", newPageTagIds);
			} catch (JSONException e) {
				Crashlytics.logException(e);
				Toast.makeText(this, "Check in failed: " + e.toString(), Toast.LENGTH_LONG).show();
			}
		}
		try {
			// A null URL is sent as an empty string, so the key is always present in the body.
			pageUpdateObj.put("profileImageUrl", userProfileImageUrl == null ? "" : userProfileImageUrl);
		} catch (JSONException e) {
			// do nothing, not critical
		}

		RestAdapter restAdapter = new RestAdapter.Builder().setConverter(new StringConverter()).setEndpoint(NetworkUtils.serverUrl("https://cms.example")).build();
		CmsService cmsService = restAdapter.create(CmsService.class);
		// Not cancelable, so the user waits for the request. Both callbacks dismiss it through the
		// shared dialog field.
		dialog = ProgressDialog.show(this, getString(R.string.page_details_checkin_progress_title),
				getString(R.string.page_details_checkin_progress), true, false, null);

		TypedJsonString sendData = new TypedJsonString(pageUpdateObj.toString());
		cmsService.updatePage(appState.getAppId(), 54, page.getId(), sendData, new retrofit.Callback<String>() {

			@Override
			public void failure(RetrofitError error) {
				dismissDialog();
				onCmsCheckinFailed();
				Crashlytics.log(android.util.Log.ERROR, TAG, "Faield to check-in: " + error.getMessage());
			}

			@Override
			public void success(String data, Response response) {
				dismissDialog();
				// page, the URL and the flag are captured from the enclosing call, so the
				// completion handler works on the same page object that was sent.
				onCmsCheckinComplete(data, page, userProfileImageUrl, publishCheckinStatus);

			}

		});
	}

	/**
	 * A null body means the server returned no page, so the checked-in tag is added to the local
	 * copy by hand. Otherwise the returned JSON replaces the page in appData. In both cases the
	 * check-in info is then stored and the screen is rebuilt.
	 */
	private void onCmsCheckinComplete(String data, Page page, String delegateProfileImageUrl, boolean publishCheckinStatus) {
		if (data == null) {
			// if checked in tag should be published - publish it
			if (publishCheckinStatus) {
				PageTag checkedInTag = appData.getPageTag("checkedin");
				if (checkedInTag != null) {
					page.addTag(checkedInTag.getId());
					appData.updatePage(page);
				}
			}
		} else {
			try {
				Page newPage = new JsonPage(new JSONObject(data), appData);
				appData.updatePage(newPage);
			} catch (JSONException e) {
				Crashlytics.logException(e);
			}
		}

		// The stored info identifies the user as the delegate page. Its id, title and image are
		// what the chat screens and the welcome text read later.
		DelegatesChatCheckInInfo info = new DelegatesChatCheckInInfo();
		info.setSelfPageId(page.getId());
		info.setPageTitle(page.getTitle());
		info.setProfileImageUrl(delegateProfileImageUrl);
		appState.setDelegatesChatCheckInInfo(info);
		appState.updateAlertChannelSubscriptions();
		// Rebuilds the screen. checkInInfo was still null when login started, so getCheckinInfo
		// inside onAppDataLoad reads the info just stored and the delegate chat service starts.
		onAppDataLoad(appData);
	}

	private void onCmsCheckinFailed() {
		showErrorMessage(getString(R.string.page_details_checkin_failed));
	}

	protected void showErrorMessage(String message) {
		new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();
	}

	/**
	 * A payload that contains the vCard header is matched by substring against each page's QR
	 * value. Any other payload must equal a QR value exactly. Null or empty scans are ignored.
	 */
	private void onQrScanned(IntentResult scanResult) {
		if (scanResult != null) {
			String scannedValue = scanResult.getContents();
			if (scannedValue != null && !scannedValue.isEmpty()) {
				Page page;
				if (scannedValue.contains("BEGIN:VCARD")) {
					// this is vcard
					page = appData.findPage(new PageSearchByVCardCriteria().setScannedValue(scannedValue));
				} else
					page = appData.findPage(new DefaultPageSearchByQrCriteria().setScannedValue(scannedValue));
				if (page == null)
					showScannedInfoNotFoundDialog();
				else {
					saveScannedPage(page);
					// The list is reloaded before the page opens, so a newly scanned page appears
					// in a scanned-only list.
					pageListAdapter.setData(loadPages());
					onPageListItemClicked(page);
				}
			}
		}
	}

	private void saveScannedPage(Page page) {

		List<Long> scannedPages = getScannedPages();
		// A duplicate scan is not stored a second time, and the stored list is written only when a
		// new id is added.
		if (!scannedPages.contains(page.getId())) {
			scannedPages.add(page.getId());
			appState.setScannedPagesList(AppState.ROOT_APP_ID, scannedPages);
		}
	}

	private List<Long> getScannedPages() {
		if (scannedPagesList == null)
			scannedPagesList = appState.getScannedPageIds(AppState.ROOT_APP_ID);
		return scannedPagesList;
	}

	private void showScannedInfoNotFoundDialog() {
		dialog = new AlertDialog.Builder(this).setTitle(R.string.scanned_value_not_found).setPositiveButton(android.R.string.ok, null).setCancelable(true)
				.setIcon(android.R.drawable.ic_dialog_alert).show();

	}

	private void dismissDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	@Override
	public void onBackPressed() {
		if (searching)
			stopSearch();
		else
			super.onBackPressed();
	}

	@Override
	public void onAppDataChanged(DataUpdateResult result) {
		// Only page changes trigger a reload. Before onAppDataLoad has built the adapter there is
		// nothing to update, and no toast is shown.
		if (result != null && result.isPagesChanged()) {
			if (pageListAdapter != null) {
				pageListAdapter.setData(loadPages());
				// The screen title fills the format argument of the string; it can be null when
				// the intent had no title.
				String text = String.format(getString(R.string.PageListDataUpdated), this.screenTitle);
				Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Only sets up the input. Filtering happens through the text watcher that initSearchBar
	 * installs.
	 */
	private void startSearch() {
		searching = true;
		searchBar.setVisibility(View.VISIBLE);
		searchBar.requestFocus();
		final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.showSoftInput(searchBar, 0);
	}

	private void stopSearch() {
		searching = false;
		searchBar.setVisibility(View.GONE);
		// Clearing the text fires the text watcher with an empty string. The search(null) call
		// below then resets the adapter's search.
		searchBar.setText("");
		searchBar.clearFocus();
		closeKeyboard();
		pageListAdapter.search(null);
	}

	/**
	 * Besides hiding the keyboard, this shows and restarts the banners that were hidden when
	 * search began, so it is also the end point of a search-key press.
	 */
	private void closeKeyboard() {
		final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.hideSoftInputFromWindow(searchBar.getWindowToken(), 0);
		if (banners != null) {
			banners.setVisibility(View.VISIBLE);
			banners.start();
		}
	}

	@Override
	public void onAppDataLoad(AppData appDataParam) {
		super.onAppDataLoad(appDataParam);
		appData = appDataParam;
		this.festival = appData.getFestival();
		// With no id in the intent the lookup uses 0. If no button matches, nothing below runs:
		// there is no adapter, no filter bar and no search bar.
		long buttonId = this.getIntent().getLongExtra(EXTRA_BUTTON_ID, 0);
		button = appData.findButton(buttonId);
		if (button != null) {
			isScanMenuItemVisible = button.isConnections();
			invalidateOptionsMenu();
			buttonConfig = button.getPageListConfig();
			// Defaults used if the header color cannot be read. If the try block throws
			// IllegalArgumentException, the tab text colors and tab background stay null.
			headerBgndColor = Color.BLACK;
			headerTextColor = Color.WHITE;

			ColorStateList tabTextColors = null;
			StateListDrawable tabBackground = null;

			try {
				headerBgndColor = button.getHeaderBackground();
				headerTextColor = getResources().getColor(android.R.color.white);
				tabBackground = new StateListDrawable();
				tabBackground.addState(new int[] { android.R.attr.state_selected }, new ColorDrawable(headerBgndColor));
				tabBackground.addState(new int[] {}, new ColorDrawable(getResources().getColor(android.R.color.white)));
				tabTextColors = new ColorStateList(new int[][] { new int[] { android.R.attr.state_selected }, new int[] {} },
						new int[] { getResources().getColor(android.R.color.white), headerBgndColor });

			} catch (IllegalArgumentException e) {
				// do nothing - use default values
			}

			// Reset on each rebuild, so a chat mode is used only for PAGE_LIST buttons that have a
			// config.
			chatType = null;
			if (button.getFunction() == Button.Function.PAGE_LIST && buttonConfig != null) {
				chatType = buttonConfig.getChat();
				isTabbedChat = buttonConfig.isChatTabbed();
			}
			PageTag checkedInTag = null;
			DelegateMessagesService service = null;
			long selfPageId = 0;
			// selfPageId and service stay 0 and null unless a check-in or registration exists. The
			// item provider and the adapter then get no chat service.
			if (chatType == PageListButtonConfig.ChatType.DELEGATES) {
				{
					// init controls for delegate chat
					findViewById(R.id.delegate_login_container).setVisibility(View.VISIBLE);
					TextView welcomeTextView = (TextView) findViewById(R.id.delegate_welcome_text);
					checkedInTag = appData.getPageTag("checkedin");
					checkInInfo = getCheckinInfo();
					if (checkInInfo != null) {
						selfPageId = checkInInfo.getSelfPageId();
						service = DelegateMessagesService.getInstance(this);
						// The message service is started for the checked-in page so that unread
						// counts for the delegate chats can be tracked.
						service.start(checkInInfo.getSelfPageId(), checkInInfo.getPageTitle());
						String welcomeMessage = festival.getAuthWelcomeMessage();
						if (welcomeMessage == null || welcomeMessage.isEmpty())
							welcomeMessage = getString(R.string.delegate_default_welcome_message);
						// Joins the message and the page title with a space. For example,
						// "Welcome" and "Team A" give "Welcome Team A".
						welcomeMessage = String.format("%s %s", welcomeMessage, checkInInfo.getPageTitle());
						welcomeTextView.setText(welcomeMessage);
					} else
						welcomeTextView.setText(getString(R.string.delegate_default_guest_welcome_message));

					setDelegateLoginButtonLabel(checkInInfo != null);
					getDelegateLoginButton().setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							onButtonDelegateLoginClicked();
						}
					});
				}
			} else if (chatType == PageListButtonConfig.ChatType.PER_PAGE) {
				findViewById(R.id.group_chat_name_container).setVisibility(View.VISIBLE);
				findViewById(R.id.group_chat_register_button).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onButtonRegisterGroupChatUserClicked();
					}
				});
				// The delegate check-in takes precedence over a saved group chat registration; see
				// getGroupChatRegistration.
				DelegatesChatCheckInInfo registration = getGroupChatRegistration();
				if (registration != null) {
					String welcomeMessage = getString(R.string.gorupChatWelcomeMessage);
					welcomeMessage = String.format("%s %s", welcomeMessage, registration.getPageTitle());
					((TextView) findViewById(R.id.group_chat_welcome_text)).setText(welcomeMessage);
					selfPageId = registration.getSelfPageId();
					service = DelegateMessagesService.getInstance(this);
					service.start(registration.getSelfPageId(), registration.getPageTitle());
					// When the registration comes from a delegate check-in, the register button is
					// hidden, because the name is fixed by the check-in.
					if (getCheckinInfo() != null)
						getGroupChatRegisterButton().setVisibility(View.GONE);
					else
						getGroupChatRegisterButton().setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								onButtonGroupChatRegisterClicked();
							}
						});
				}
			}

			PageListButtonConfig.Ordering ordering;
			if (buttonConfig == null)
				ordering = PageListButtonConfig.Ordering.ALPHABETICAL.setAscending(true);
			else
				ordering = buttonConfig.getOrdering();

			boolean favoritesEnabled = festival.featureEnabled(Festival.Feature.FAVORITE_PAGES);

			boolean enableThumbnails = buttonConfig != null && buttonConfig.isListThumbnailsEnabled();
			PageListItemProvider pageListItemProvider = new PageListItemProvider(this, getLayoutInflater(), headerTextColor, headerBgndColor, chatType, favoritesEnabled,
					checkedInTag, service, selfPageId, enableThumbnails);
			List<Page> pageList = loadPages();

			// A new adapter replaces any earlier one on each rebuild. Group headers are shown only
			// when the config asks for them.
			pageListAdapter = new PageListAdapter(pageListItemProvider, pageList, null, ordering, appState, service, buttonConfig != null ? buttonConfig.isDisplayGroupHeaders()
					: false);

			ListView listView = (ListView) findViewById(R.id.page_list);
			listView.setAdapter(pageListAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Object item = pageListAdapter.getItem(position);
					onPageListItemClicked(item);
				}
			});
			if (service != null)
				service.setListener(new DelegateMessagesService.UpdateListener() {

					@Override
					public void onNewUnreadMessages() {
						pageListAdapter.refresh();
					}
				});
			initFilterBar(tabTextColors, tabBackground, festival.featureEnabled(Festival.Feature.FAVORITE_PAGES));
			initSearchBar();
		}
	}

	protected void onButtonRegisterGroupChatUserClicked() {
		showGroupChatUserNameEntryDialog();
	}

	protected void onButtonGroupChatRegisterClicked() {
		showGroupChatUserNameEntryDialog();
	}

	private void showGroupChatUserNameEntryDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.gorupChatUserNameEntryDialogTitle);
		View view = getLayoutInflater().inflate(R.layout.string_entry_view, null);
		final EditText edit = (EditText) view.findViewById(R.id.stringEditText);
		builder.setView(view);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				onGroupChatUserNameEntered(edit.getText().toString());
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}

	/**
	 * An empty or whitespace-only name is rejected with a toast. Otherwise a local registration
	 * with a random id is saved, and the screen is rebuilt.
	 */
	protected void onGroupChatUserNameEntered(String userName) {
		String trimmedUserName = userName.trim();
		if (trimmedUserName.isEmpty())
			Toast.makeText(this, "No user name was entered", Toast.LENGTH_LONG).show();
		else {
			long min = 1000, max = 100000;
			SecureRandom r = new SecureRandom();
			// nextDouble is in [0, 1), so the id is in [1000, 99999]. For example, 0.5 gives 1000
			// + 0.5 × 99000 = 50500.
			long id = min + (long) (r.nextDouble() * (max - min));
			DelegatesChatCheckInInfo registration = new DelegatesChatCheckInInfo();
			registration.setPageTitle(trimmedUserName);
			registration.setSelfPageId(id);
			appState.saveGroupChatRegistration(registration);
			// Cleared so getGroupChatRegistration reads the new registration.
			groupChatRegistration = null;
			onAppDataLoad(appData);
		}
	}

	/**
	 * Cached after the first lookup. Delegate check-in info is tried first, then the saved group
	 * chat registration. Null means neither exists.
	 */
	private DelegatesChatCheckInInfo getGroupChatRegistration() {
		if (groupChatRegistration == null) {
			groupChatRegistration = getCheckinInfo();
			if (groupChatRegistration == null)
				groupChatRegistration = appState.getSavedGroupChatRegistration();
		}
		return groupChatRegistration;
	}

	/**
	 * Cached in checkInInfo. A null result is not cached, so every call re-reads appState until
	 * info exists. finishDelegateCheckout resets the cache.
	 */
	private DelegatesChatCheckInInfo getCheckinInfo() {
		if (checkInInfo == null)
			checkInInfo = appState.getDelegatesChatCheckInInfo();
		return checkInInfo;
	}

	private boolean isCheckedIn() {
		return getCheckinInfo() != null;
	}

	/**
	 * Acts as a toggle: when checked in it checks out, otherwise it opens the internal or external
	 * login screen, which reports back under REQUEST_DELEGATE_LOGIN.
	 */
	protected void onButtonDelegateLoginClicked() {
		if (isCheckedIn())
			checkOutDelegate();
		else {
			if (festival.getAuthType() == Festival.AuthType.INTERNAL) {
				Intent intent = new Intent(this, DelegateInternalLoginActivity.class);
				startActivityForResult(intent, REQUEST_DELEGATE_LOGIN);
			} else {
				Intent intent = new Intent(this, DelegateExternalLoginActivity.class);
				intent.putExtra(DelegateExternalLoginActivity.EXTRA_ASK_FOR_EMAIL, festival.isAuthAskForEmail());
				startActivityForResult(intent, REQUEST_DELEGATE_LOGIN);
			}
		}

	}

	private void checkOutDelegate() {
		DelegatesChatCheckInInfo info = getCheckinInfo();
		if (info != null) {
			Page page = appData.findPageById(info.getSelfPageId());
			// If the delegate's page no longer exists, the check-in is cleared locally and the
			// screen closes, with no CMS call.
			if (page == null) {
				appState.setDelegatesChatCheckInInfo(null);
				PageListActivity.this.finish();
				return;
			}
			PageTag checkedInTag = appData.getPageTag("checkedin");
			// The CMS is called only when the page still carries the checked-in tag. Otherwise,
			// or when the festival has no such tag, only local state is cleared.
			if (checkedInTag != null && page.hasTag(checkedInTag.getId()))
				checkOutDelegateInCms(page, checkedInTag);
			else
				finishDelegateCheckout();
		}

	}

	private void checkOutDelegateInCms(Page page, PageTag checkedInTag) {
		// Sends the page's tag list without the checked-in tag. For example, [3, 7] with
		// checked-in id 7 sends [3]. Null ids are dropped.
		List<Long> pageTagIds = page.getTagIds();
		JSONArray newPageTagIds = new JSONArray();
		for (Long tagId : pageTagIds) {
			if (tagId != null && tagId != checkedInTag.getId())
				newPageTagIds.put(tagId);
		}
		JSONObject pageUpdateObj = new JSONObject();
		try {
			pageUpdateObj.put("tagIds", newPageTagIds);
		} catch (JSONException e) {
			Crashlytics.logException(e);
			Toast.makeText(this, "Check out failed: " + e.toString(), Toast.LENGTH_LONG).show();
			// Unlike check-in, a JSON failure here stops before any request is sent and before the
			// progress dialog opens.
			return;
		}

		RestAdapter restAdapter = new RestAdapter.Builder().setConverter(new StringConverter()).setEndpoint(NetworkUtils.serverUrl("https://cms.example")).build();
		CmsService cmsService = restAdapter.create(CmsService.class);
		dialog = ProgressDialog.show(this, getString(R.string.page_details_checkout_progress_title), getString(R.string.page_details_checkout_progress), true, false,
				null);
		TypedJsonString sendData = new TypedJsonString(pageUpdateObj.toString());
		cmsService.updatePage(appState.getAppId(), 54, page.getId(), sendData, new retrofit.Callback<String>() {

			@Override
			public void failure(RetrofitError error) {
				Crashlytics.log(android.util.Log.ERROR, TAG, "Faield to check-out: " + error);
				dismissDialog();
				onCmsCheckoutFailed();
			}

			@Override
			public void success(String data, Response response) {
				dismissDialog();
				onCmsCheckoutComplete(data, page);

			}

		});
	}

	private void onCmsCheckoutFailed() {
		showErrorMessage(getString(R.string.page_details_checkout_failed));
	}

	/**
	 * Mirrors onCmsCheckinComplete. A returned page replaces the local one; a null body removes
	 * the tag by hand. Local check-out state is cleared after either path.
	 */
	private void onCmsCheckoutComplete(String data, Page page) {
		if (data != null) {
			try {
				Page newPage = new JsonPage(new JSONObject(data), appData);
				appData.updatePage(newPage);
			} catch (JSONException e) {
				Crashlytics.logException(e);
			}
		} else {
			PageTag checkedInTag = appData.getPageTag("checkedin");
			if (checkedInTag != null) {
				page.removeTag(checkedInTag.getId());
				appData.updatePage(page);
			}
		}

		finishDelegateCheckout();
	}

	/**
	 * Clears both the stored check-in and the cached field, so the next getCheckinInfo reads
	 * fresh. It also stops the message service and updates alert subscriptions. Buttons that force
	 * login for chat close the screen; others rebuild it in guest mode.
	 */
	private void finishDelegateCheckout() {
		appState.setDelegatesChatCheckInInfo(null);
		checkInInfo = null;
		appState.updateAlertChannelSubscriptions();
		DelegateMessagesService service = DelegateMessagesService.getInstance(getApplicationContext());
		service.stop();
		if (buttonConfig != null && buttonConfig.isForceLoginForChat())
			finish();
		else
			onAppDataLoad(appData);
	}

	private void setDelegateLoginButtonLabel(boolean isLoggedIn) {
		String authLogoutLabel;
		if (isLoggedIn)
			authLogoutLabel = festival.getAuthLogoutLabel();
		else
			authLogoutLabel = festival.getAuthLoginLabel();
		// The festival's own label is used when it is set. When it is null or empty, a built-in
		// login or logout string is chosen by state.
		getDelegateLoginButton().setText((authLogoutLabel == null || authLogoutLabel.isEmpty()) ? getString(isLoggedIn ? R.string.delegate_default_logout_button_label : R.string.delegate_login_label) : authLogoutLabel);
	}

	private android.widget.Button getDelegateLoginButton() {
		if (delegateLoginButton == null)
			delegateLoginButton = (android.widget.Button) findViewById(R.id.delegate_login_button);
		return delegateLoginButton;
	}

	private android.widget.Button getGroupChatRegisterButton() {
		if (groupChatRegisterButton == null)
			groupChatRegisterButton = (android.widget.Button) findViewById(R.id.group_chat_register_button);
		return groupChatRegisterButton;
	}

	/**
	 * Reads the filter settings from the current button, so this must not run before onAppDataLoad
	 * has found one.
	 */
	private List<Page> loadPages() {
		PageListButtonConfig config = button.getPageListConfig();
		long[] tagIds = config == null ? null : config.getTagIds();
		return loadPages(appData, tagIds, button.getAuthUserTagPrefix(), button.getAuthUserTagStrategy(), getCheckinInfo(), isScanMenuItemVisible, getScannedPages());
	}

	/**
	 * Builds a criteria only when at least one condition applies: configured tags, scanned-only
	 * mode, or tags derived from the logged-in user. Otherwise a null criteria is passed to
	 * appData.findPages.
	 */
	public static List<Page> loadPages(AppData appData, long[] filterTagIds, String authPrefix, Button.AuthUserTagStrategy strategy, DelegatesChatCheckInInfo authInfo,
			boolean showScannedPagesOnly, List<Long> scannedPages) {

		// When no one is logged in, authedUserTags is null and the user-tag condition is left out.
		List<PageTag> authedUserTags = authInfo == null ? null : getAuthedUserTags(authPrefix, authInfo.getSelfPageId(), appData);
		Criteria<Page> pageFilteringCriteria = null;
		if ((filterTagIds != null && filterTagIds.length > 0) || showScannedPagesOnly || (authedUserTags != null && !authedUserTags.isEmpty()))
			pageFilteringCriteria = new PageFilterCriteria().setFilterTags(filterTagIds).setAuthedUserTags(authedUserTags).setAuthUserTagStrategy(strategy)
					.setScannedPageIds(showScannedPagesOnly ? scannedPages : null);
		return appData.findPages(pageFilteringCriteria);
	}

	/**
	 * Collects the tags on the user's own page whose names start with the prefix. For example,
	 * prefix "group:" with tags "group:a" and "vip" yields only "group:a". It returns null when
	 * the prefix is empty, or when the page or its tags are missing.
	 */
	private static List<PageTag> getAuthedUserTags(String prefix, long userPageId, AppData appData) {
		List<PageTag> res = null;
		if (prefix != null && !prefix.isEmpty()) {
			Page page = appData.findPageById(userPageId);
			if (page != null) {
				List<PageTag> pageTags = page.getTags();
				if (pageTags != null) {
					res = new ArrayList<PageTag>();
					for (PageTag tag : pageTags) {
						String name = tag.getName();
						if (name != null && name.startsWith(prefix))
							res.add(tag);
					}
				}

			}
		}
		return res;
	}

	protected void onPageListItemClicked(Object item) {
		// Rows that are not pages, such as group headers, are ignored.
		if (item instanceof Page) {
			Page page = (Page) item;
			// In a tabbed delegate chat, a tap opens page details instead; the chat is reached
			// from there.
			if (chatType == PageListButtonConfig.ChatType.DELEGATES && !isTabbedChat)
				startDelegateChat(page);
			else if (chatType == PageListButtonConfig.ChatType.PER_PAGE) {
				startGroupChat(page);
			} else
				showPageDetails(page);
		}
	}

	private void startGroupChat(Page page) {
		DelegatesChatCheckInInfo registration = getGroupChatRegistration();
		// A missing registration or an empty name asks for a user name first. After the name is
		// entered, the screen is rebuilt, but the chat is not opened automatically.
		if (registration == null || registration.getPageTitle() == null || registration.getPageTitle().isEmpty())
			showGroupChatUserNameEntryDialog();
		else
			openGroupChatActivity(registration, page);
	}

	void openGroupChatActivity(DelegatesChatCheckInInfo registration, Page page) {
		String chatRoomUrl = AppState.createGroupChatRoomUrl(registration.getSelfPageId(), page.getId(), registration.getPageTitle(), appState.getAppId());
		Intent intent = new Intent(this, WebBrowserActivity.class);
		intent.putExtra("title", "Chat");
		intent.putExtra("com.miretra.mea2.activities.WebBrowserActivity.url", chatRoomUrl);
		// The page id is recorded and its messages are marked read now. onActivityResult marks
		// them read again when the chat closes.
		startActivityForResult(intent, REQUEST_CODE_START_CHAT);
		DelegateMessagesService service = DelegateMessagesService.getInstance(getApplicationContext());
		lastChatPageId = page.getId();
		service.markAsRead(lastChatPageId);
	}

	private void startDelegateChat(Page page) {
		// Reads appState directly rather than the cached field, so a check-in made elsewhere is
		// seen here.
		DelegatesChatCheckInInfo info = appState.getDelegatesChatCheckInInfo();
		if (info != null) {
			// Tapping one's own page does nothing.
			if (page.getId() != info.getSelfPageId()) {
				String chatRoomUrl = AppState.createChatRoomUrl(info.getSelfPageId(), page.getId(), info.getPageTitle(), appState.getAppId());
				Intent intent = new Intent(this, WebBrowserActivity.class);
				intent.putExtra("title", "Chat");
				intent.putExtra("com.miretra.mea2.activities.WebBrowserActivity.url", chatRoomUrl);
				startActivityForResult(intent, REQUEST_CODE_START_CHAT);
				DelegateMessagesService service = DelegateMessagesService.getInstance(getApplicationContext());
				lastChatPageId = page.getId();
				service.markAsRead(lastChatPageId);
			}
		} else {
			showChatInfoMessage();
		}
	}

	private void showChatInfoMessage() {
		dialog = new AlertDialog.Builder(this).setTitle(R.string.page_details_delegate_chat_info_title).setMessage(getString(R.string.page_details_delegate_chat_info))
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}

	private void showPageDetails(Page page) {
		Intent intent = new Intent(this, PageDetailsActivity.class);
		intent.putExtra("title", screenTitle);
		intent.putExtra("backColor", headerBgndColor);
		intent.putExtra("textColor", headerTextColor);
		intent.putExtra("pageId", page.getId());
		// The chat type travels as its toString() value, or as null when the list has no chat.
		intent.putExtra("chatType", chatType == null ? null : chatType.toString());
		if (buttonConfig != null) {
			PageListButtonConfig.TabType firstTab = buttonConfig.getFirstTab();
			intent.putExtra("firstTab", firstTab == null ? null : firstTab.getStringValue());
		}
		startActivityForResult(intent, REQUEST_EVENT_DETAILS);
	}

	private void initSearchBar() {
		searchBar.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every edit re-runs the search with the lower-cased text, so filtering follows
				// each keystroke.
				onSearchSubmitted(s.toString().toLowerCase());
			}
		});

		searchBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// The search key only closes the keyboard; the results are already shown by the
				// text watcher.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					closeKeyboard();
					handled = true;
				}
				return handled;
			}
		});

		searchBar.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// On the first touch the banners are hidden and stopped to make room for the
				// keyboard. Returning false lets the EditText still handle the touch.
				if (event.getAction() == MotionEvent.ACTION_DOWN && banners != null && banners.getVisibility() != View.GONE) {
					banners.setVisibility(View.GONE);
					banners.stop();

				}
				return false;
			}
		});

		// Any search left from before a rebuild is treated as closed.
		searching = false;
	}

	private void onSearchSubmitted(String searchString) {
		pageListAdapter.search(searchString);
	}

	/**
	 * Tab order: the favorites tab when enabled, then the button's filters sorted by weight, with
	 * the unread tab inserted after the first filter. Without filters, an "All" tab is followed by
	 * the unread tab.
	 */
	private void initFilterBar(ColorStateList tabTextColors, StateListDrawable tabBackground, boolean enableFavoriteTab) {
		List<ButtonFilter> filters = button.getFilters();
		FilterBarView filterBar = (FilterBarView) findViewById(R.id.filter_bar);
		filterBar.clearTabs();

		filterBar.setTextColors(tabTextColors);
		filterBar.setTabBackground(tabBackground);

		if (enableFavoriteTab) {
			String favoriteTabTitle = button.getFavoritesLabel();
			filterBar.addFavoriteFilter(favoriteTabTitle == null || favoriteTabTitle.isEmpty() ? getText(R.string.tab_favourite_title) : favoriteTabTitle);
		}

		if (filters != null && !filters.isEmpty()) {
			// Sorts ascending by weight, so for example weights 5, 1, 3 give tab order 1, 3, 5.
			Collections.sort(filters, new Comparator<ButtonFilter>() {

				@Override
				public int compare(ButtonFilter lhs, ButtonFilter rhs) {
					return lhs.getWeight() - rhs.getWeight();
				}
			});
			boolean isFirst = true;
			for (ButtonFilter eachFilter : filters) {
				filterBar.addFilter(eachFilter);
				if (isFirst) {
					addUnreadFilter(filterBar);
					isFirst = false;
				}
			}
		} else {
			filterBar.addAllFilter(getText(R.string.tab_all_title));
			addUnreadFilter(filterBar);
		}

		filterBar.setFilterClickListener(this);
		// When favorites take the first tab, index 1 selects the next tab, so the list does not
		// open showing favorites.
		filterBar.applyFilter(enableFavoriteTab ? 1 : 0, false);
	}

	private void addUnreadFilter(FilterBarView filterBar) {
		// The unread tab exists only while chat identity is set for the current chat type: a
		// delegate check-in, or a group chat registration.
		if (isCheckedIn() && chatType == PageListButtonConfig.ChatType.DELEGATES) {
			filterBar.addCustomFilter(getString(R.string.tab_unread_title), PageListAdapter.FILTER_UNREAD_DELEGATE_MESSAGES);
		} else if (getGroupChatRegistration() != null && chatType == PageListButtonConfig.ChatType.PER_PAGE) {
			filterBar.addCustomFilter(getString(R.string.tab_unread_title), PageListAdapter.FILTER_UNREAD_GROUP_CHAT_MESSAGES);
		}
	}

	@Override
	public void onFilterClicked(ButtonFilter filter, ButtonFilterItem subfilter) {
		if (filter != null) {
			// A filter with its own tag ids filters by them. A filter without ids but with
			// sub-items passes null. A filter with neither passes an empty array. Clearing the
			// selection passes null.
			long[] filterTags = filter.getMatchingIds();
			if (filterTags != null && filterTags.length != 0)
				pageListAdapter.filter(filterTags);
			else {
				List<ButtonFilterItem> subFilters = filter.getItems();
				if (subFilters != null && subFilters.size() > 0)
					pageListAdapter.filter(null);
				else
					pageListAdapter.filter(new long[0]);
			}
		} else
			pageListAdapter.filter(null);
		// The sub-filter is always applied after the main filter, so changing tabs resets it to
		// null when no sub-filter is chosen.
		long[] subfilterTags = null;

		if (subfilter != null)
			subfilterTags = subfilter.getTagIds();
		pageListAdapter.subfilter(subfilterTags);
	}

	@Override
	public void onFavoriteFilterClicked() {
		pageListAdapter.filterFavorites();
	}

	@Override
	public void onCustomFilterClicked(Object filterTag) {
		pageListAdapter.applyCustomFilter(filterTag);

	}

	private static class PageSearchByVCardCriteria implements Criteria<Page> {

		private String scannedValue;

		@Override
		public boolean matches(Page candidate) {
			String pageQrValue = candidate != null ? candidate.getQrValue() : null;
			// Matches when the scanned vCard text contains the page's QR value. Pages with a null
			// or empty QR value never match.
			return pageQrValue != null && !pageQrValue.isEmpty() && scannedValue.contains(pageQrValue);
		}

		public Criteria<Page> setScannedValue(String scannedValue) {
			this.scannedValue = scannedValue;
			return this;
		}
	}

	private static class DefaultPageSearchByQrCriteria implements Criteria<Page> {

		private String scannedValue;

		@Override
		public boolean matches(Page candidate) {
			// Needs an exact, case-sensitive match between the whole scanned text and the page's
			// QR value.
			return (candidate != null) && scannedValue.equals(candidate.getQrValue());
		}

		public Criteria<Page> setScannedValue(String scannedValue) {
			this.scannedValue = scannedValue;
			return this;
		}

	}

	/**
	 * Applies up to three conditions, all of which must hold. Each one is skipped when its setting
	 * is null or empty.
	 */
	private static class PageFilterCriteria implements Criteria<Page> {

		private List<PageTag> authedUserTags;
		private Button.AuthUserTagStrategy authUserTagStrategy;
		private long[] filterTags;
		private List<Long> scannedPageIds;

		public PageFilterCriteria setFilterTags(long[] filterTags) {
			this.filterTags = filterTags;
			return this;
		}

		public PageFilterCriteria setScannedPageIds(List<Long> scannedPageIds) {
			this.scannedPageIds = scannedPageIds;
			return this;
		}

		@Override
		public boolean matches(Page candidate) {
			boolean res = true;
			// A non-null list restricts the result to scanned page ids, even when that list is
			// empty.
			if (scannedPageIds != null)
				res = scannedPageIds.contains(candidate.getId());

			if (filterTags != null && filterTags.length > 0 && res)
				res = candidate.hasTags(filterTags);

			if (authedUserTags != null && !authedUserTags.isEmpty() && authUserTagStrategy != null && res) {
				// ANY requires at least one of the user's tags on the page and ALL requires every
				// one. Any other strategy leaves the earlier result unchanged.
				if (authUserTagStrategy == Button.AuthUserTagStrategy.ANY)
					res = candidate.hasTags(authedUserTags);
				else if (authUserTagStrategy == Button.AuthUserTagStrategy.ALL)
					res = candidate.hasAllTags(authedUserTags);
			}

			return res;
		}

		public PageFilterCriteria setAuthedUserTags(List<PageTag> authedUserTags) {
			this.authedUserTags = authedUserTags;
			return this;
		}

		public PageFilterCriteria setAuthUserTagStrategy(Button.AuthUserTagStrategy authUserTagStrategy) {
			this.authUserTagStrategy = authUserTagStrategy;
			return this;
		}

	}

}
