/*
 * Shows one calendar event, looked up by the id in the launching intent or in saved state, once
 * AppState has delivered the app data to onAppDataLoad. That callback fills in the title, date,
 * location and colours, then builds the detail buttons from the last landing Button. Only after
 * that does it build the tabbed pager, because button setup sets associatedPagesButtonPresent and
 * linkButtonHtml, which the tabs read. Button clicks launch other activities or intents, or change
 * favourite and accept/decline state through AppState. onStart and onStop pair listener
 * registration with banner rotation.
 */
package com.miretra.mea2.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.AppState.OnAppDataLoadedListener;
import com.miretra.mea2.activities.NavigationBarActivity.NavigationBarButton;
import com.miretra.mea2.activities.NotesActivity.NotesType;
import com.miretra.mea2.activities.fragments.DisplayPhoneNumberDialog;
import com.miretra.mea2.activities.fragments.ListFragmentTabContent;
import com.miretra.mea2.activities.fragments.PhotosTabContent;
import com.miretra.mea2.activities.fragments.TabContent;
import com.miretra.mea2.activities.fragments.TabContentFragmentAdapter;
import com.miretra.mea2.activities.fragments.VideosTabContent;
import com.miretra.mea2.activities.fragments.WebViewFragment;
import com.miretra.mea2.adapters.PageListAdapter;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Button;
import com.miretra.mea2.models.Counter;
import com.miretra.mea2.models.Criteria;
import com.miretra.mea2.models.DataUpdateResult;
import com.miretra.mea2.models.Event;
import com.miretra.mea2.models.EventSchedule;
import com.miretra.mea2.models.Festival;
import com.miretra.mea2.models.IDetailButton;
import com.miretra.mea2.models.IDetailButton.Function;
import com.miretra.mea2.models.IDetailButton.Position;
import com.miretra.mea2.models.Page;
import com.miretra.mea2.models.Page.PageTitleComparator;
import com.miretra.mea2.models.Place;
import com.miretra.mea2.models.checkin.DelegatesChatCheckInInfo;
import com.miretra.mea2.services.DataSynchronizer;
import com.miretra.mea2.views.BannerView;
import com.miretra.util.date.DateFormatter;
import com.miretra.util.date.DateTimeFormatter;
import com.miretra.util.date.Formatter;
import com.viewpagerindicator.TabPageIndicator;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

public class CalendarDetailsActivity extends ActionBarFragmentActivity implements AppData.AppDataListener, OnAppDataLoadedListener {
	
	/**
	 * Bundle key used only by onSaveInstanceState and onCreate, so a recreated activity reloads
	 * the same event without its intent.
	 */
	private static final String STATE_EVENT_ID = "eventId";
	
	public static final String EXTRA_SCREEN_TITLE = "screenTitle";
	public static final String EXTRA_BACKGROUND_COLOR = "backgroundColor";
	public static final String EXTRA_TEXT_COLOR = "textColor";
	/**
	 * When this extra is true, a FAVORITE detail button is shown as a thumb-up/thumb-down pair
	 * instead of a single star.
	 */
	public static final String EXTRA_FAVOURITE_TYPE_ACCEPT_DECLINE = "acceptDecline";
	
	@SuppressWarnings("unused")
	private static final String TAG = CalendarDetailsActivity.class.getCanonicalName();

	private Event event;

	/**
	 * Set to -1 when the intent carries no "id" extra. findEventById then gets -1, and the
	 * activity finishes with a toast if that finds nothing.
	 */
	private long eventId;
	/**
	 * Holds the view made for a FAVORITE button so its star image can be switched later. It stays
	 * null when the landing button has no visible favourite button or accept/decline replaces it.
	 */
	private ImageView favouriteIcon;
	private ImageView acceptButtonView;
	private ImageView declineButtonView;
	private boolean useAcceptDecline;

	private String linkedPagesButtonTitle;
	/**
	 * HTML for an inline link button, built only for a BOTTOM_INLINE LINK button. It is passed to
	 * the details web view and to the notes screen, and stays null otherwise.
	 */
	private String linkButtonHtml;
	/**
	 * Three states: null means the linked-page lookup has not run yet. Otherwise it caches whether
	 * any page is tagged with this event.
	 */
	private Boolean linkedPagesEnabled;
	/**
	 * Set by splitDetailButtons when an ASSOCIATED_PAGES button has linked pages.
	 * createPagerAdapter uses it to decide on the linked pages tab.
	 */
	private boolean associatedPagesButtonPresent;

	private BannerView banners;
	private ViewGroup topLeftButtonContainer;
	private ViewGroup topRightButtonContainer;
	private ViewGroup bottomLeftButtonContainer;
	private ViewGroup bottomRightButtonContainer;
	private ViewGroup bottomButtonContainer;
	private ViewGroup topButtonContainer;
	private DelegatesChatCheckInInfo checkInInfo;
	private AppState appState;
	/**
	 * Null means no colour was supplied. In that case views keep their layout colours, and
	 * linked-page intents pass the null on.
	 */
	private Integer backgroundColor;
	private Integer textColor;

	@Override
	public void onCreate(Bundle savedInstance) {
		
		super.onCreate(savedInstance);
		
		// Saved state wins over the intent, so a restored activity keeps the values it had even if
		// the intent changes.
		if (savedInstance != null) {
			eventId = savedInstance.getLong(STATE_EVENT_ID);
			useAcceptDecline = savedInstance.getBoolean(EXTRA_FAVOURITE_TYPE_ACCEPT_DECLINE);
		} else {
			Bundle bundle = getIntent().getExtras();
			eventId = bundle != null ? bundle.getLong("id", -1) : -1;
			useAcceptDecline = bundle != null && bundle.getBoolean(EXTRA_FAVOURITE_TYPE_ACCEPT_DECLINE, false);
		}

		setContentView(R.layout.activity_calendar_details);
		
		if (this.getAppType() == Festival.AppType.WINTERLUDE) {
			this.initWinterludeNavigationBar();
		} else {
			this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		
		banners = (BannerView) findViewById(R.id.banners);
		
		// The rest of the screen is filled in later, in onAppDataLoad, which receives the data
		// this call asks for.
		appState = new AppState(this);
		appState.loadData(this);
	}

	/**
	 * Winterlude builds show the custom navigation and title bars instead of the action bar's up
	 * button. Settings is hidden, while Search and Home are shown.
	 */
	private void initWinterludeNavigationBar() {
		this.findViewById(R.id.navigation_bar).setVisibility(View.VISIBLE);
		this.findViewById(R.id.title_bar).setVisibility(View.VISIBLE);

		this.initNavigationBar();
		this.hideNavbarButton(NavigationBarButton.Settings);
		this.showNavbarButton(NavigationBarButton.Search);
		this.showNavbarButton(NavigationBarButton.Home);
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putLong(STATE_EVENT_ID, eventId);
		savedInstanceState.putBoolean(EXTRA_FAVOURITE_TYPE_ACCEPT_DECLINE, useAcceptDecline);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onAppDataLoad(AppData appData) {
		super.onAppDataLoad(appData);
		
		// Everything below depends on the event, so a missing event ends the activity with a toast
		// before any view is touched.
		event = appData.findEventById(eventId);
		if (event == null) {
			Log.d(TAG, "Event not found: " + eventId);
			Toast.makeText(CalendarDetailsActivity.this, R.string.EvenDetailsEventNotFound, Toast.LENGTH_LONG).show();
			finish();
		} else {
			// Each successful load counts as one view of this event.
			appState.getStats().getCounter(Counter.Type.EVENT_VIEW, eventId).increment();
			
			String eventTitle = getIntent().getStringExtra(EXTRA_SCREEN_TITLE);
			// Without the title extra the screen keeps its default title.
			if (eventTitle != null) {
				if (this.getAppType() == Festival.AppType.WINTERLUDE) {
					this.setAppTitleBarText(eventTitle);	
				} else {
					this.setTitle(eventTitle);
				}
			}

			backgroundColor = null;
		    // A null colour extra (PageDetailsActivity passes Integer colours that may be null)
		    // counts as no colour, like a missing one.
		    if (getIntent().getExtras().get(EXTRA_BACKGROUND_COLOR) != null) {
		    	backgroundColor = getIntent().getIntExtra(EXTRA_BACKGROUND_COLOR, Color.WHITE);
		    	View view = findViewById(R.id.event_title_container);
		    	view.setBackgroundColor(backgroundColor);
		    }
		    textColor = null;
		    if (getIntent().getExtras().get(EXTRA_TEXT_COLOR) != null) {
		    	textColor = getIntent().getIntExtra(EXTRA_TEXT_COLOR, 0);
		    }

		    // The colours are read before this call and before the title and location, so all
		    // three texts get the same colour.
		    setDateTime(appData, textColor);
		    
		    TextView titleText = (TextView) findViewById(R.id.event_title_text);
		    titleText.setText(event.getTitle());
		    if (textColor != null) {
		    	titleText.setTextColor(textColor);
		    }
		    
		    // This must run before createPagerAdapter below. It sets associatedPagesButtonPresent
		    // and linkButtonHtml, which decide the linked pages tab and the inline link in the
		    // details tab.
		    setDetailButtons(appData);
		    
		    TextView locationText = (TextView) findViewById(R.id.event_location_text);
		    Place eventPlace = event.getPlace();
		    if (eventPlace != null) {
		    	String eventLocation = eventPlace.getTitle();
		    	locationText.setText(eventLocation);
		    	
		    	if (textColor != null) {
		    		locationText.setTextColor(textColor);
		    	}
		    }
			
		    ViewPager pager = (ViewPager) findViewById(R.id.pager);
		    FragmentPagerAdapter detailsAdapter = createPagerAdapter();
		    pager.setAdapter(detailsAdapter);
			
		    TabPageIndicator pageTabIndicator = (TabPageIndicator) findViewById(R.id.titles);
		    pageTabIndicator.setViewPager(pager);
		    // The tab strip is hidden when only the details tab exists, for example an event with
		    // no videos, at most one photo and no linked pages.
		    pageTabIndicator.setVisibility(detailsAdapter.getCount() > 1 ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * The details tab is always first. Videos need at least one video, but photos need at least
	 * two, so a single photo adds no tab. The linked pages tab is added only when a visible
	 * ASSOCIATED_PAGES button was found and the page lookup is not empty.
	 */
	private FragmentPagerAdapter createPagerAdapter() {
		List<TabContent> tabs = new ArrayList<TabContent>();
		tabs.add(new TabContent(getText(R.string.tab_details_title)) {
			@Override
			public Fragment buildContent() {
				// linkButtonHtml is read when the fragment is built, not when the tab is created.
				// It holds whatever addDetailButton stored, or null.
				return WebViewFragment.newFragmentInstance(
						event.getTitle(), event.getDescription(), null, event, null, linkButtonHtml);
			}
		});
		
		if (this.event.getVideos().size() > 0) {
			tabs.add(new VideosTabContent(getText(R.string.tab_videos_title), event));
		} 
		
		if (this.event.getPhotos().size() > 1) {
			tabs.add(new PhotosTabContent(getText(R.string.tab_photos_title), event));
		}
		
		if (associatedPagesButtonPresent) {
			TabContent tab = createLinkedPagesTabContent();
			if (tab != null) {
				tabs.add(tab);
			}
		}
		
		return new TabContentFragmentAdapter(getSupportFragmentManager(), tabs);
	}

	private TabContent createLinkedPagesTabContent() {
		ListFragmentTabContent tab = null;
		// The same page query is repeated here after hasLinkedPages. It returns null when no page
		// is tagged with the event, so the caller then skips the tab.
		List<Page> linkedPages = appState.loadData().findPagesByEventTags(new long[]{event.getId()}, new PageTitleComparator(true));
		if (linkedPages != null && linkedPages.size() >= 1) { 
			// The button's own title is used when it is non-empty; a null or empty title falls
			// back to the default tab string. The chosen title also becomes the screen title of
			// any page opened from the list.
			String linkedPagesButtonTitle = this.linkedPagesButtonTitle != null && !this.linkedPagesButtonTitle.isEmpty() ?
					this.linkedPagesButtonTitle :
					getText(R.string.tab_linked_pages_default_title).toString();
					
			tab = new ListFragmentTabContent(linkedPagesButtonTitle, 
					createLinkedPagesListAdapter(),
					new ListFragmentTabContent.ClickListener() {
						@Override
						public void onListItemClicked(int position, Object item) {
							onLinkedPageSelected((Page)item, linkedPagesButtonTitle);
						}
			});
		}
		return tab;
	}
	
	/**
	 * Forwards this screen's colours so the page screen matches. Both are Integer fields and may
	 * be null when this screen got no colours.
	 */
	private void onLinkedPageSelected(Page page, String screenTitle) {
		Intent intent = new Intent(this, PageDetailsActivity.class);
		intent.putExtra("title", screenTitle);
		intent.putExtra("backColor", backgroundColor);
		intent.putExtra("textColor", textColor);
		
		intent.putExtra("pageId", page.getId());
		startActivity(intent);
	}

	private ListAdapter createLinkedPagesListAdapter() {
		// Uses the same event-tag match as hasLinkedPages and createLinkedPagesTabContent, sorted
		// by title, so the list shows the pages those checks counted.
		Criteria<Page> pageFilteringCriteria = AppData.createMatchPagesByEventTagsCriteria(new long[]{event.getId()});
		AppData appData = appState.loadData();
		List<Page> pages = appData.findPages(pageFilteringCriteria, new PageTitleComparator(true));
		
		// The list shows favourite controls only when the festival enables favourite pages.
		boolean supportsFavorites = appData.getFestival().featureEnabled(Festival.Feature.FAVORITE_PAGES);
		return new PageListAdapter(this, pages, supportsFavorites, null, null);
	}

	private void setDetailButtons(AppData appData) {
		// The detail buttons come from the landing button the user last pressed, not from the
		// event itself.
		Button landingButton = appData.findButton(AppState.getLastButtonId());
		if (landingButton == null) {
			Crashlytics.log(Log.DEBUG, TAG, "Button id: " + AppState.getLastButtonId());
			finish();
		} else {
		    List<IDetailButton> detailButtons = landingButton.getDetailButtons();
		    if (detailButtons != null) {
		    	
		    	Map<Position, List<IDetailButton>> detailButtonsMap = splitDetailButtons(detailButtons, appData);
		    	// Hashtable key order is not defined. The order in which positions are processed
		    	// does not matter, because each position fills its own container.
		    	for (Position position : detailButtonsMap.keySet()) {
		    		List<IDetailButton> buttons = detailButtonsMap.get(position);
		    		createDetailButtons(position, buttons);
				}
		    }
		}
	}
	
	/**
	 * Sorting uses the natural order of IDetailButton. Together with how addDetailButton(View)
	 * inserts views, the first button after sorting ends up at the outer edge of its container.
	 */
	private void createDetailButtons(Position position, List<IDetailButton> detailButtons) {
		if (detailButtons != null && !detailButtons.isEmpty()) {
	    	Collections.sort(detailButtons);
	    	for (IDetailButton button : detailButtons) {
	    		this.addDetailButton(position, button);
			}
		}
	}
	
	/**
	 * There are three outcomes. A BOTTOM_INLINE LINK button becomes HTML for the details tab and
	 * gets no view. A FAVORITE button under accept/decline becomes two thumb buttons. Any other
	 * button becomes an icon view with a click handler.
	 */
	private void addDetailButton(Position position, IDetailButton button) {

		if (position == Position.BOTTOM_INLINE && button.getFunction() == Function.LINK) {
			URL url = event.getURL();
			// A missing background colour is passed as 0.
			this.linkButtonHtml = PageDetailsActivity.buildLinkButtonHtml(url, button.getTitle(),
					backgroundColor != null ? backgroundColor : 0);
			
		} else if (useAcceptDecline && button.getFunction() == Function.FAVORITE) {
			addAcceptDeclineButtons(position);
		} else {
			View buttonView = createDetailButtonView(button);
			addDetailButton(position, buttonView);
			setDetailButtonClickHandler(button.getFunction(), buttonView);
		}
	}

	/**
	 * The stored state decides which thumb is selected. ACCEPTED selects the thumb-up, DECLINED
	 * selects the thumb-down, and null leaves both unselected. Both views go into the same
	 * container, accept first.
	 */
	private void addAcceptDeclineButtons(Position position) {
		Event.State state = appState.getEventAcceptState(event);
		
		acceptButtonView = new ImageView(this);
		acceptButtonView.setImageResource(state == null || state == Event.State.DECLINED ? 
				R.drawable.button_thumb_up_unselected : R.drawable.button_thumb_up_selected);
        acceptButtonView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        acceptButtonView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				onDetailButtonAcceptClicked();
			}});
        this.addDetailButton(position, acceptButtonView);

        declineButtonView = new ImageView(this);
		declineButtonView.setImageResource(state == null || state == Event.State.ACCEPTED ? 
				R.drawable.button_thumb_down_unselected : R.drawable.button_thumb_down_selected);
        declineButtonView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        declineButtonView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				onDetailButtonDeclineClicked();
			}});
        this.addDetailButton(position, declineButtonView);
	}
	
    private void onDetailButtonDeclineClicked() {
		setAcceptDeclineButtonsState(false);
	}

	private void onDetailButtonAcceptClicked() {
		setAcceptDeclineButtonsState(true);
	}

	/**
	 * Updates both images at once so exactly one thumb looks selected. It then stores the choice
	 * through AppState, passing !accepted as the fourth argument, so a decline passes true. The
	 * delegate id is 0 when there is no check-in info. It does nothing until
	 * addAcceptDeclineButtons has created both views.
	 */
	private void setAcceptDeclineButtonsState(boolean accepted) {
		if (acceptButtonView != null && declineButtonView != null) {

			acceptButtonView.setImageResource(accepted ?
					R.drawable.button_thumb_up_selected : R.drawable.button_thumb_up_unselected);
			
			declineButtonView.setImageResource(accepted ?
					R.drawable.button_thumb_down_unselected : R.drawable.button_thumb_down_selected);

			DelegatesChatCheckInInfo info = getCheckInInfo();
			long delegateId = info == null ? 0 : info.getSelfPageId();
			appState.addFavouriteEvent(delegateId, event, true, !accepted, true);
		}
	}

	/**
	 * Each button is a square whose side is detail_button_height. Right-side buttons are inserted
	 * at index 0 and left-side ones are appended. With sorted buttons A then B on the right, B
	 * goes in front of A, so A sits nearest the right edge. The margin is added only on the outer
	 * side.
	 */
	private void addDetailButton(Position position, View button) {
		ViewGroup container = getButtonContainer(position);
		// getButtonContainer returns null for positions other than the four corners, so such views
		// are never added.
		if (container != null) {
			int buttonSize = (int) getResources().getDimension(R.dimen.detail_button_height);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(buttonSize, buttonSize);
			int marginHorizontal = (int) getResources().getDimension(R.dimen.detail_button_margin_horizontal);
			int marginVertical = (int) getResources().getDimension(R.dimen.detail_button_margin_vertical);
			if (position == Position.BOTTOM_RIGHT || position == Position.TOP_RIGHT) {
				layoutParams.setMargins(0, marginVertical, marginHorizontal, marginVertical);
				container.addView(button, 0, layoutParams);
			} else if (position == Position.BOTTOM_LEFT || position == Position.TOP_LEFT) {
				layoutParams.setMargins(marginHorizontal, marginVertical, 0, marginVertical);
				container.addView(button, layoutParams);
			}
			// Both the corner container and its enclosing top or bottom row are made visible,
			// since a row with any button must show.
			container.setVisibility(View.VISIBLE);
			if (position == Position.TOP_LEFT || position == Position.TOP_RIGHT) {
				getTopButtonContainer().setVisibility(View.VISIBLE);
			} else if (position == Position.BOTTOM_LEFT || position == Position.BOTTOM_RIGHT) {
				getBottomButtonContainer().setVisibility(View.VISIBLE);
			
			}
		} 
	}

	/**
	 * Positions other than the four corners, such as BOTTOM_INLINE, match no case and give null.
	 */
	private ViewGroup getButtonContainer(Position position) {
		ViewGroup container = null;
		switch (position) {
		case BOTTOM_LEFT:
			container = getBottomLeftButtonContainer();
			break;
		case BOTTOM_RIGHT:
			container = getBottomRightButtonContainer();
			break;
		case TOP_LEFT:
			container = getTopLeftButtonContainer();
			break;
		case TOP_RIGHT:
			container = getTopRightButtonContainer();
			break;
		}
		return container;
	}

	/**
	 * This getter and the five below look up their view once and cache it for later buttons in the
	 * same position.
	 */
	private ViewGroup getTopLeftButtonContainer() {
		if (topLeftButtonContainer == null) {
			this.topLeftButtonContainer = (ViewGroup)findViewById(R.id.top_left_button_container);
		}
		return topLeftButtonContainer;
	}

	private ViewGroup getTopRightButtonContainer() {
		if (topRightButtonContainer == null) {
			this.topRightButtonContainer = (ViewGroup)findViewById(R.id.top_right_button_container);
		}
		return topRightButtonContainer;
	}

	private ViewGroup getBottomLeftButtonContainer() {
		if (bottomLeftButtonContainer == null) {
			this.bottomLeftButtonContainer = (ViewGroup)findViewById(R.id.bottom_left_button_container);
		}
		return bottomLeftButtonContainer;
	}

	private ViewGroup getBottomRightButtonContainer() {
		if (bottomRightButtonContainer == null) {
			this.bottomRightButtonContainer = (ViewGroup)findViewById(R.id.bottom_right_button_container);
		}
		return bottomRightButtonContainer;
	}

	private ViewGroup getBottomButtonContainer() {
		if (bottomButtonContainer == null) {
			this.bottomButtonContainer = (ViewGroup)findViewById(R.id.bottom_button_container);
		}
		return bottomButtonContainer;
	}

	private ViewGroup getTopButtonContainer() {
		if (topButtonContainer == null) {
			this.topButtonContainer = (ViewGroup)findViewById(R.id.top_button_container);
		}
		return topButtonContainer;
	}

	/**
	 * The icon comes from the button's function and the title becomes the accessibility
	 * description. If several FAVORITE buttons are created, favouriteIcon ends up pointing at the
	 * last one.
	 */
	private View createDetailButtonView(IDetailButton button) {
        ImageView buttonView = new ImageView(this);
        buttonView.setImageResource(button.getFunction().getIconResourceId());
        buttonView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        buttonView.setContentDescription(button.getTitle());
        if (button.getFunction() == Function.FAVORITE) {
        	favouriteIcon = buttonView;
        }
		return buttonView;
	}

	/**
	 * Functions with no case here, such as FREE, get an icon with no click action. FAVORITE also
	 * sets the star to the stored state right away.
	 */
	private void setDetailButtonClickHandler(Function function, View button) {
		switch (function) {
		case EMAIL_US:
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) { onDetailButtonEmailUsClicked(); }});
			break;
		case FAVORITE:
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) { onDetailButtonFavouriteClicked(); }});
			
			updateFavouriteIcon();
			break;
		case MAP:
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) { onDetailButtonMapClicked(); }});
			break;
		case NOTES:
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) { onDetailButtonNotesClicked(); }});
			break;
		case TWITTER_SHARE:
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) { onDetailButtonShareClicked(); }});
			break;
		case TICKET_PHONE:
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) { onDetailButtonTicketPhoneClicked(); }});
			break;
		case TICKET_WEBSITE:
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) { onDetailButtonTicketWebsiteClicked(); }});
			break;
		case LINK:
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) { onDetailButtonLinkClicked(); }});
			break;
		}
	}

    /**
     * Only reachable for LINK buttons, which hasInfoForButton shows only when event.getURL() is
     * non-null.
     */
    protected void onDetailButtonLinkClicked() {
		Intent intent = new Intent(getApplicationContext(), WebBrowserActivity.class);
		intent.putExtra("com.miretra.mea2.activities.WebBrowserActivity.url", event.getURL().toString());
		startActivityForResult(intent, 0);
	}

	private void onDetailButtonTicketWebsiteClicked() {
		// The ticket URL is non-null here because TICKET_WEBSITE buttons are hidden otherwise.
		WebBrowserActivity.startActivityForUrl(this, getString(R.string.buy_tickets), event.getTicketUrl().toString());
	}
	
	private void onDetailButtonShareClicked() {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, event.getTweetMessage());
		sendIntent.setType("text/plain");
		startActivity(Intent.createChooser(sendIntent, getString(R.string.menu_share_description)));
	}

	private void onDetailButtonMapClicked() {
		// The place is non-null with numeric coordinates, as hasInfoForButton requires for MAP
		// buttons.
		MapDisplayActivity.startActivity(this, event.getTitle(), event.getPlace().getId(), null);
	}

	private void onDetailButtonEmailUsClicked() {
		String emailRecipient = event.getEmailRecipient();
		
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		// The message/rfc822 type limits the chooser to email apps. The body is converted from
		// HTML to styled text before it is sent.
		emailIntent.setType("message/rfc822");
		 
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { emailRecipient });
		 
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, event.getEmailSubject());
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(event.getEmailBody()));
		
		try {
			startActivity(emailIntent);
		} catch (ActivityNotFoundException ex) {
			Log.w(TAG, "Could not find an app that sends emails");
		}
	}

	private void onDetailButtonFavouriteClicked() {
		DelegatesChatCheckInInfo info = getCheckInInfo();
		long delegateId = info == null ? 0 : info.getSelfPageId();
		// toggleFavouriteEvent returns the new state, so the star is updated without a second
		// lookup.
		boolean favourited = appState.toggleFavouriteEvent(event, delegateId); 
		
		updateFavouriteIcon(favourited);
	}

	/**
	 * Caches the check-in info after the first non-null result. A null result is fetched again on
	 * each call.
	 */
	private DelegatesChatCheckInInfo getCheckInInfo() {
		if (checkInInfo == null) {
			checkInInfo = appState.getDelegatesChatCheckInInfo();
		}
		return checkInInfo;
	}
	
	private void onDetailButtonTicketPhoneClicked() {
		String phoneNumber = event.getTicketPhoneNumber();

		// Devices without telephony cannot dial, so they show the number in a dialog instead.
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + phoneNumber));
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException ex) {
				Log.w(TAG, "Could not find an app that handles telephone intents");
			}
		} else {
			DisplayPhoneNumberDialog.showDialog(this, phoneNumber);
		}
	}

	private void onDetailButtonNotesClicked() {
		Formatter formatter;
		// Full-day events show only the date in the note details, and other events show date and
		// time.
		if (event.isFullDay()) {
			formatter = new DateFormatter(getResources());
		} else {
			formatter = new DateTimeFormatter(getResources());
		}
		String dateString = formatter.format(event.getStart().toDate());
		
		String notesLocation = null;
		Place place = event.getPlace();
		if (place != null) {
			notesLocation = place.getTitle(); 
		}

		String eventTitle = event.getTitle();
		NotesActivity.startActivity(this, eventTitle, NotesType.EVENT, event.getId(), 
				NotesActivity.generateEmailDetails(eventTitle, dateString, notesLocation, event.getDescription()),
				linkButtonHtml);
	}
	
	/**
	 * Drops buttons that lack data for this event. ASSOCIATED_PAGES is never placed in a container
	 * and only sets the tab flag. For example, with a FAVORITE, an EMAIL_US with an empty
	 * recipient and an ASSOCIATED_PAGES with linked pages, the map gets just the FAVORITE under
	 * its position.
	 */
	private Map<Position, List<IDetailButton>> splitDetailButtons(List<IDetailButton> detailButtons, 
			AppData appData) {
		Map<Position, List<IDetailButton>> res = new Hashtable<Position, List<IDetailButton>>();
		for (IDetailButton button : detailButtons) {
			
			if (this.hasInfoForButton(button, appData)) {
				if (button.getFunction() == Function.ASSOCIATED_PAGES) {
					this.associatedPagesButtonPresent = true;
				} else {
					List<IDetailButton> list = res.get(button.getPosition());
					if (list == null) {
						list = new ArrayList<IDetailButton>();
						res.put(button.getPosition(), list);
					}
					list.add(button);
				}
			}
		}
		return res;
	}
	
	/**
	 * Any function without a case here returns false, so its button is hidden. The
	 * ASSOCIATED_PAGES case also keeps the button title for the tab name.
	 */
	private boolean hasInfoForButton(IDetailButton button, AppData appData) {
		boolean res = false;
		switch (button.getFunction()) {
		case FAVORITE:
			res = true;
			break;
		case FREE:
			res = event.isFree();
			break;
		case EMAIL_US:
			String value = event.getEmailRecipient();
			// The value variable declared in this case shares the switch's scope, so the
			// TWITTER_SHARE and TICKET_PHONE cases below reuse it after assigning it.
			res = value != null && !value.isEmpty();
			break;
		case ASSOCIATED_PAGES:
			res = hasLinkedPages();
			if (res) {
				this.linkedPagesButtonTitle = button.getTitle();
			}
			break;
		case LINK:
			res = event.getURL() != null;
			break;
		case MAP:
			Place place = event.getPlace();
			// The MAP button needs a place with both coordinates present; a NaN latitude or
			// longitude hides it.
			res = place != null && 
				!Double.isNaN(place.getLatitude()) && !Double.isNaN(place.getLongitude());
			break;
		case NOTES:
			res = appData.getFestival().featureEnabled(Festival.Feature.MOBILE_NOTES);  
			break;
		case TWITTER_SHARE:
			value = event.getTweetMessage();
			res = value != null && !value.isEmpty();
			break;
		case TICKET_PHONE:
			value = event.getTicketPhoneNumber();
			res = value != null && !value.isEmpty();
			break;
		case TICKET_WEBSITE:
			res = event.getTicketUrl() != null;
			break;
		}
		return res;
	}
	
	/**
	 * The page query runs at most once per activity, and the result is cached in
	 * linkedPagesEnabled.
	 */
	private boolean hasLinkedPages() {
		if (this.linkedPagesEnabled == null) {
			List<Page> linkedPages = appState.loadData().findPagesByEventTags(new long[]{event.getId()}, new PageTitleComparator(true));
			this.linkedPagesEnabled = linkedPages == null || linkedPages.isEmpty() ? false : true;
		} 
		return this.linkedPagesEnabled;
	}

	private void setDateTime(AppData appData, Integer textColor) {
		TextView dateText = (TextView) findViewById(R.id.event_date_text);
		
		// Only the first schedule entry is shown, so the list is expected to hold at least one
		// entry.
		EventSchedule schedule = event.getScheduleList().get(0);
		// The festival timezone is set on the schedule before any of its zone-dependent calls
		// below.
		schedule.setDefaultTimeZone(appData.getFestival().getTimezone());

		DateTime startInTimeZone = schedule.getStartForTimezone();					
		
		String dateString;
		// Full-day events are formatted with the format_datetime pattern in the schedule's zone.
		// Other events use the device-zone formatter, with the event-zone time added when the
		// zones differ.
		if (schedule.isFullDay()) {
			org.joda.time.format.DateTimeFormatter myformatter = DateTimeFormat.forPattern(getString(R.string.format_datetime));									
		
			dateString = startInTimeZone.toString(myformatter);
		
		} else {
			Formatter formatter = new DateTimeFormatter(getResources());
		
			dateString = formatter.format(event.getStart().toDate());

			DateTimeZone eventTimeZone = schedule.getTimeZone();
			
			//If the device timezone is different from the event timezone, display the correct time at the event location
			DateTime now = new DateTime();
			// The offsets are compared at the current instant. For a device at UTC-5 and an event
			// zone at UTC-8 they differ, so the event-local time and that zone's short name are
			// added in brackets after the device-local date and time.
			if (DateTimeZone.getDefault().getOffset(now) != eventTimeZone.getOffset(now)) {
				org.joda.time.format.DateTimeFormatter myformatter = DateTimeFormat.forPattern(getString(R.string.format_time));			
				dateString = String.format("%s (%s %s)", dateString, 
						startInTimeZone.toString(myformatter), 
						startInTimeZone.getZone().getShortName(startInTimeZone.getMillis()));
			}
		}
		
	    dateText.setText(dateString);
	    if (textColor != null) {
	    	dateText.setTextColor(textColor);
	    }
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false; 
	    switch (item.getItemId()) {
	        // The action bar's up button simply closes this screen.
	        case android.R.id.home:
	            finish();
	    		handled = true;
	            break;
	        default:
	    		handled = super.onOptionsItemSelected(item);
	            break;
	    }
		return handled;
	}
	
	/**
	 * Changes reported while this listener is registered do not refresh the screen.
	 */
	@Override
	public void onAppDataChanged(DataUpdateResult result) {
	}

	private void updateFavouriteIcon(boolean favourited) {
	    if (favouriteIcon != null) {
			if (favourited) {
				favouriteIcon.setImageResource(R.drawable.button_star_yellow);
			} else {
				favouriteIcon.setImageResource(R.drawable.button_star_white);
			}
	    }
	}
	
	/**
	 * Shows the stored favourite state. It skips the lookup until the event has been loaded.
	 */
	private void updateFavouriteIcon() {
		if (event != null) {
			boolean favourited = appState.isFavouriteEvent(event);
	
			updateFavouriteIcon(favourited);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		appState.initLanguage();
		// This registration is undone in onStop, so change callbacks arrive only while the
		// activity is started.
		appState.addListener(this);
	    // The synchronizer service is started on every start of the activity.
	    this.startService(new Intent(getApplicationContext(), DataSynchronizer.class));
		
	    // The banner view may be absent from the layout, so it is checked before it is started
	    // here and stopped in onStop.
	    if (banners != null) {
			banners.start();
		}
	}
	@Override
	public void onStop() {
		super.onStop();
		
		appState.removeListener(this);
		
	    if (banners != null) {
			banners.stop();
		}
	}
}
