/*
 * Shows the events linked to one navigation button, or favourites only, as a list that can be
 * filtered by tabs and searched as the user types. onCreate reads the title, button id, featured
 * tag id and favourites flag from saved state or intent extras, then asks AppState to load data.
 * The list, filter bar and search bar are built in onAppDataLoad, and only when the button id
 * matches a button. After that, filter-tab callbacks, search text and data-change notices all act
 * on the one EventListAdapter. Banners are started and stopped with the lifecycle and hidden while
 * searching, and a featured-events gallery is built on demand and then cached.
 */
package com.miretra.mea2.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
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
import com.miretra.mea2.activities.fragments.FeaturedEventsGalleryDialog;
import com.miretra.mea2.adapters.EventListAdapter;
import com.miretra.mea2.adapters.EventListItemProvider;
import com.miretra.mea2.adapters.FeaturedEventsImageAdapter;
import com.miretra.mea2.adapters.FeaturedEventsImageAdapterManager;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Button;
import com.miretra.mea2.models.ButtonData;
import com.miretra.mea2.models.ButtonFilter;
import com.miretra.mea2.models.ButtonFilterItem;
import com.miretra.mea2.models.Counter;
import com.miretra.mea2.models.Criteria;
import com.miretra.mea2.models.DataUpdateResult;
import com.miretra.mea2.models.Event;
import com.miretra.mea2.models.Festival;
import com.miretra.mea2.models.Page;
import com.miretra.mea2.models.checkin.DelegatesChatCheckInInfo;
import com.miretra.mea2.models.configurations.CalendarButtonConfig;
import com.miretra.mea2.models.tags.EventTag;
import com.miretra.mea2.models.tags.PageTag;
import com.miretra.mea2.services.DataSynchronizer;
import com.miretra.mea2.views.BannerView;
import com.miretra.mea2.views.FilterBarItemClickListener;
import com.miretra.mea2.views.FilterBarView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

/**
 * Registers itself with AppState for one-off loads (onAppDataLoad) and for change notices
 * (onAppDataChanged, only between onStart and onStop), and with the filter bar for tab clicks.
 */
public class EventListActivity extends ActionBarFragmentActivity implements AppData.AppDataListener,
        AppState.OnAppDataLoadedListener, FilterBarItemClickListener {
    public static final String EXTRA_BUTTON_ID = "buttonId";
    /**
     * Also used as the saved-state key for the favourites flag, so restore and save must keep
     * using this same key.
     */
    public static final String EXTRA_SHOW_FAVORITES_ONLY = "favsOnly";
    public static final String EXTRA_FEATURED_TAG_ID = "featuredTagId";
    public static final String EXTRA_START_SEARCH = "startSearch";
    /**
     * Log tag passed to Crashlytics when the checked-in user's page cannot be found.
     */
    private static final String TAG = "EventListActivity";

    /**
     * Request code for the details screen; onActivityResult redraws the list when it sees this
     * code.
     */
    private static final int REQUEST_EVENT_DETAILS = 10;
    private static final String STATE_SCREEN_TITLE = "screenTitle";
    private static final String STATE_BUTTON_ID = "buttonId";
    /**
     * Saved-state keys, read back in onCreate; they live in a different bundle from the intent
     * extras even where the strings match.
     */
    private static final String STATE_FEATURED_EVENTS_TAG_ID = "featuredTagId";

    private EventListAdapter eventListAdapter;
    private EditText searchBar;
    private AppState appState;
    private AppData appData;
    private String screenTitle;
    private Button button;
    private long buttonId;
    private boolean showFavoritesOnly;
    /**
     * Stays -1 only when the intent had no extras at all; an extras bundle without this key gives
     * 0, and getFeaturedEvents still queries for that id.
     */
    private long featuredEventsTagId;
    /**
     * Cached after the first build that found featured events, then reshown; null means the next
     * request rebuilds it from loaded data.
     */
    private FeaturedEventsGalleryDialog featuredEventsDialog;
    private MenuItem featuredEventsMenuItem;
    /**
     * Passed to the details screen; these stay null until onAppDataLoad finds the button.
     */
    private Integer listHeaderBackgroundColor;
    private Integer listHeaderTextColor;
    private boolean useAcceptDecline;
    /**
     * Fetched lazily by getCheckinInfo and kept once non-null.
     */
    private DelegatesChatCheckInInfo checkInInfo;
    private BannerView banners;
    /**
     * True while the search bar is open; back, home and the search menu item close search instead
     * of their normal action while it is set.
     */
    private boolean searching;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        appState = new AppState(this);
        // Saved state wins over the intent, so a recreated screen keeps what it showed even if the
        // intent extras differ.
        if (savedInstance != null) {
            screenTitle = savedInstance.getString(STATE_SCREEN_TITLE);
            buttonId = savedInstance.getLong(STATE_BUTTON_ID);
            featuredEventsTagId = savedInstance.getLong(STATE_FEATURED_EVENTS_TAG_ID);
            showFavoritesOnly = savedInstance.getBoolean(EXTRA_SHOW_FAVORITES_ONLY);
        } else {
            Bundle bundle = getIntent().getExtras();
            // Without extras the button id falls back to -1 and the favourites flag to false.
            screenTitle = bundle == null ? null : bundle.getString("title");
            buttonId = bundle == null ? -1L : bundle.getLong(EXTRA_BUTTON_ID);
            featuredEventsTagId = bundle == null ? -1L : bundle.getLong(EXTRA_FEATURED_TAG_ID);
            showFavoritesOnly = bundle != null && bundle.getBoolean(EXTRA_SHOW_FAVORITES_ONLY);
        }
        if (screenTitle != null) {
            setTitle(screenTitle);
            setAppTitleBarText(screenTitle);
        }
        setContentView(R.layout.activity_calendar);
        // The Winterlude app type shows its own navigation and title bars; every other type uses
        // the action bar with an up arrow.
        if (getAppType() == Festival.AppType.WINTERLUDE) {
            initWinterludeNavigationBar();
            setAppTitleBarText(screenTitle);
        }
        else {
            // Normal action bar setup
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(screenTitle);
        }
        if (banners != null) {
            banners.stop();
        }
        // The layout may lack a banner view, so every later use of banners checks for null.
        banners = (BannerView) findViewById(R.id.banners);
        if (banners != null) {
            banners.start();
        }
        // Everything that needs app data (button, events, colours) is built in onAppDataLoad once
        // this load reports back.
        appState.loadData(this);
    }

    /**
     * Search and Home are shown on the navigation bar; their clicks arrive in
     * onNavbarButtonSearchClicked and onNavbarButtonHomeClicked.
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
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Writes the same four values that onCreate restores, under the same keys.
        savedInstanceState.putString(STATE_SCREEN_TITLE, screenTitle);
        savedInstanceState.putLong(STATE_BUTTON_ID, buttonId);
        savedInstanceState.putLong(STATE_FEATURED_EVENTS_TAG_ID, featuredEventsTagId);
        savedInstanceState.putBoolean(EXTRA_SHOW_FAVORITES_ONLY, showFavoritesOnly);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Redraws the rows whatever the result code, and only when the list was built.
        if (requestCode == REQUEST_EVENT_DETAILS && eventListAdapter != null) {
            eventListAdapter.notifyDataSetChanged();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAppDataLoad(AppData appData) {
        super.onAppDataLoad(appData);
        this.appData = appData;

        appState.getStats().getCounter(Counter.Type.CALENDAR).increment();
        // When no button matches buttonId, nothing below runs: eventListAdapter and searchBar stay
        // null, so the filter, search and data-change code relies on null checks or on never being
        // reached.
        button = appData.findButton(buttonId);
        if (button != null) {
            ButtonData buttonData = button.getData();
            String instructions = buttonData == null ? null : buttonData.getInstructions();
            // Instructions are shown only when they are non-null and non-empty; the view stays in
            // its layout state otherwise.
            if (instructions != null && !instructions.isEmpty()) {
                TextView instructionsView = (TextView) findViewById(R.id.instructions);
                instructionsView.setVisibility(View.VISIBLE);
                instructionsView.setText(instructions);
            }
            CalendarButtonConfig buttonConfig = button.getCalendarConfig();
            // With no calendar config the list is chronological and ascending; with one, its
            // ordering and direction apply.
            CalendarButtonConfig.Ordering ordering = buttonConfig != null ? buttonConfig.getOrdering()
                    : CalendarButtonConfig.Ordering.CHRONOLOGICAL;
            ordering.setAscending(buttonConfig == null || buttonConfig.isAscending());
            useAcceptDecline = buttonConfig != null &&
                    buttonConfig.getLeftButtonAction() == CalendarButtonConfig.LeftButtonAction.ACCEPT_DECLINE;
            // Default header colours, kept when getHeaderBackground throws
            // IllegalArgumentException; in that case the tab drawables also stay null.
            listHeaderBackgroundColor = Color.BLACK;
            listHeaderTextColor = Color.WHITE;
            StateListDrawable tabBackground = null;
            ColorStateList tabTextColors = null;
            try {
                int bkgColor = button.getHeaderBackground();
                listHeaderBackgroundColor = bkgColor;
                listHeaderTextColor = getResources().getColor(android.R.color.white);
                // Selected tab is filled with the header colour and shows white text; other tabs
                // are white with text in the header colour.
                tabBackground = new StateListDrawable();
                tabBackground.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(bkgColor));
                tabBackground.addState(new int[]{}, new ColorDrawable(getResources().getColor(android.R.color.white)));
                tabTextColors = new ColorStateList(new int[][]{{android.R.attr.state_selected}, {}},
                        new int[]{getResources().getColor(android.R.color.white), bkgColor});
            } catch (IllegalArgumentException e) {
                // keep the default colors
            }
            // Date and time patterns come from string resources and use the device locale, so
            // headers and row times follow the app's language.
            Locale locale = getResources().getConfiguration().locale;
            DateTimeFormatter headerDateFormatter = DateTimeFormat.forPattern(getString(R.string.format_date))
                    .withLocale(locale);
            DateTimeFormatter eventDateFormatter = DateTimeFormat.forPattern(getString(R.string.format_time))
                    .withLocale(locale);

            Festival festival = appData.getFestival();
            boolean favoritesEnabled = festival.featureEnabled(Festival.Feature.FAVORITE_EVENTS);
            boolean enableThumbnails = buttonConfig != null && buttonConfig.isListThumbnailsEnabled();

            // The checked-in user's own page id is handed to the row provider, or 0 when nobody is
            // checked in.
            DelegatesChatCheckInInfo info = getCheckinInfo();
            EventListItemProvider itemProvider = new EventListItemProvider(this,
                    getLayoutInflater(), headerDateFormatter, listHeaderTextColor, listHeaderBackgroundColor,
                    null, eventDateFormatter, festival.getTimezone(), favoritesEnabled, useAcceptDecline,
                    info != null ? info.getSelfPageId() : 0L, enableThumbnails);
            List<Event> events = loadEvents();
            eventListAdapter = new EventListAdapter(itemProvider, events, null, ordering, appState);
            ListView listView = (ListView) findViewById(R.id.event_list);
            listView.setAdapter(eventListAdapter);
            // Clicks look up the adapter item at that position; onEventListItemClicked opens
            // details only for Event items.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Object item = eventListAdapter.getItem(position);
                    onEventListItemClicked(item);
                }
            });

            initFilterBar(tabTextColors, tabBackground, favoritesEnabled);
            // The search bar must exist before startSearch runs, so it is set up first.
            initSearchBar();
            // Lets a caller open the screen with the search bar already showing.
            if (getIntent().getBooleanExtra(EXTRA_START_SEARCH, false)) {
                startSearch();
            }
        }
    }

    @Override
    protected void onNavbarButtonSearchClicked() {
        // Without a matching button there is no list and no search bar.
        if (searchBar != null) {
            startSearch();
        }
    }

    @Override
    protected void onNavbarButtonHomeClicked() {
        // Home first closes an open search so the keyboard and search results are reset before
        // leaving.
        if (searching) {
            stopSearch();
        }
        super.onNavbarButtonHomeClicked();
    }

    /**
     * Called only after the button was found, since the non-favourites path reads button directly.
     */
    private List<Event> loadEvents() {
        List<Event> events;
        if (showFavoritesOnly) {
            // Favourites mode asks for every event here and applies no tag criteria.
            events = appData.findEvents(Event.ALL);
        } else {
            CalendarButtonConfig buttonConfig = button.getCalendarConfig();
            long[] filterTags = buttonConfig == null ? null : buttonConfig.getFilterTagIds();
            DelegatesChatCheckInInfo info = getCheckinInfo();
            // User tags are looked up only when someone is checked in; null means the user's tags
            // place no limit on the list.
            List<EventTag> userTags = info == null ? null : getAuthedUserTags(info.getSelfPageId());
            // Filter by the button's tags and by the tags of the checked-in user
            Criteria<Event> criteria = null;
            // Criteria is built when the button has tag ids or user tags were found. A non-null
            // but empty user tag list still builds criteria, and that criteria matches no event;
            // otherwise null is passed to findEvents.
            if ((filterTags != null && filterTags.length > 0) || userTags != null) {
                criteria = new EventFilterCriteria().setFilterTags(filterTags).setAuthedUserTags(userTags)
                        .setAuthUserTagStrategy(button.getAuthUserTagStrategy());
            }
            events = appData.findEvents(criteria);
        }
        return events;
    }

    /**
     * Maps the user's prefixed page tags to event tags by exact name, and adds every event tag
     * with that name. Returns null when there are no page tags, or when the event tag list is null
     * and a named page tag is reached. Returns an empty list when page tags exist but none has a
     * matching event tag name.
     */
    private List<EventTag> getAuthedUserTags(long id) {
        List<PageTag> pageTags = getAuthedUserPageTags(id);
        if (pageTags != null) {
            List<EventTag> res = new ArrayList<>();
            for (PageTag pageTag : pageTags) {
                String pageTagName = pageTag.getName();
                if (pageTagName != null) {
                    List<EventTag> eventTags = appData.getEventTags();
                    if (eventTags != null) {
                        for (EventTag eventTag : eventTags) {
                            if (eventTag != null) {
                                String tag = eventTag.getName();
                                // compareTo returning 0 means the two names are equal, case
                                // included; for example a page tag and an event tag both named
                                // "grp:A" match.
                                if (tag != null && tag.compareTo(pageTagName) == 0) {
                                    res.add(eventTag);
                                }
                            }
                        }
                    } else {
                        return null;
                    }
                }
            }
            return res;
        }
        return null;
    }

    /**
     * Null when there is no button or its prefix is null or empty; otherwise a list, possibly
     * empty, of the page's tags whose names start with the prefix.
     */
    @Nullable
    private List<PageTag> getAuthedUserPageTags(long id) {
        List<PageTag> res = null;
        if (button != null) {
            String prefix = button.getAuthUserTagPrefix();
            if (prefix != null && !prefix.isEmpty()) {
                Page page = appData.findPageById(id);
                List<PageTag> pageTags = null;
                // A missing page makes page null; the id is logged to Crashlytics and the
                // NullPointerException is rethrown.
                try {
                    pageTags = page.getTags();
                } catch (NullPointerException npe) {
                    Crashlytics.log(Log.ERROR, TAG, "Checked in user page not found: " + id);
                    throw npe;
                }
                res = new ArrayList<>();
                if (pageTags != null) {
                    for (PageTag pageTag : pageTags) {
                        String pageTagName = pageTag.getName();
                        if (pageTagName != null && pageTagName.startsWith(prefix)) {
                            res.add(pageTag);
                        }
                    }
                }
            }
        }
        return res;
    }

    /**
     * Caches the first non-null result; while AppState returns null, each call asks again.
     */
    private DelegatesChatCheckInInfo getCheckinInfo() {
        if (checkInInfo == null) {
            checkInInfo = appState.getDelegatesChatCheckInInfo();
        }
        return checkInInfo;
    }

    private void initFilterBar(ColorStateList tabTextColors, StateListDrawable tabBackground,
                               boolean enableFavoriteTab) {
        FilterBarView filterBar = (FilterBarView) findViewById(R.id.filter_bar);
        filterBar.setTextColors(tabTextColors);
        filterBar.setTabBackground(tabBackground);
        filterBar.setFilterClickListener(this);
        // Favourites mode gets a single favourites tab, titled with the screen title or the
        // default label, and selects it at index 0.
        if (showFavoritesOnly) {
            CharSequence favoriteTabTitle = screenTitle;
            if (favoriteTabTitle == null || favoriteTabTitle.length() == 0) {
                favoriteTabTitle = getText(R.string.tab_favourite_title);
            }
            filterBar.addFavoriteFilter(favoriteTabTitle);
            filterBar.applyFilter(0, false);
        } else {
            List<ButtonFilter> buttonFilters = button.getFilters();
            // When favourites are enabled their tab comes first, which is why the default
            // selection below moves to index 1.
            if (enableFavoriteTab) {
                CharSequence favoriteTabTitle = button.getFavoritesLabel();
                if (favoriteTabTitle == null || favoriteTabTitle.length() == 0) {
                    favoriteTabTitle = getText(R.string.tab_favourite_title);
                }
                filterBar.addFavoriteFilter(favoriteTabTitle);
            }
            if (buttonFilters == null || buttonFilters.isEmpty()) {
                filterBar.addAllFilter(getText(R.string.tab_all_title));
            } else {
                // Filters are ordered by ascending weight; for example weights 5 and 1 give tabs
                // [Favourites, weight 1, weight 5].
                Collections.sort(buttonFilters, new Comparator<ButtonFilter>() {
                    @Override
                    public int compare(ButtonFilter lhs, ButtonFilter rhs) {
                        return lhs.getWeight() - rhs.getWeight();
                    }
                });
                for (ButtonFilter buttonFilter : buttonFilters) {
                    filterBar.addFilter(buttonFilter);
                }
            }
            filterBar.setFilterClickListener(this);
            // Selects the first tab that is not favourites; with favourites enabled and the
            // weights above, index 1 picks the weight-1 filter.
            filterBar.applyFilter(enableFavoriteTab ? 1 : 0, false);
        }
    }

    @Override
    public void onFilterClicked(ButtonFilter filter, ButtonFilterItem selectedItem) {
        if (filter != null) {
            long[] tags = filter.getMatchingIds();
            // A filter without tag ids but with items places no main filter and leaves narrowing
            // to the item subfilter.
            if (tags == null || tags.length == 0) {
                List<ButtonFilterItem> items = filter.getItems();
                if (items != null && items.size() > 0) {
                    eventListAdapter.filter(null);
                } else {
                    // no tag ids & no items: match none
                    eventListAdapter.filter(new long[0]);
                }
            } else {
                eventListAdapter.filter(tags);
            }
        } else {
            // A null filter, for example the plain All tab, shows every event.
            eventListAdapter.filter(null);
        }
        long[] filterItemTags = null;
        if (selectedItem != null) {
            filterItemTags = selectedItem.getTagIds();
        }
        eventListAdapter.subfilter(filterItemTags);
    }

    @Override
    public void onFavoriteFilterClicked() {
        eventListAdapter.filterFavorites();
    }

    @Override
    public void onCustomFilterClicked(Object tag) {
        // no op
    }

    /**
     * Protected so subclasses can change what a row click does; rows that are not Event items,
     * such as headers, are ignored.
     */
    protected void onEventListItemClicked(Object item) {
        if (item instanceof Event) {
            Event event = (Event) item;
            showEventDetails(event);
        }
    }

    private void showEventDetails(Event event) {
        // Header colours and the accept/decline flag are passed on so the details screen matches
        // this list; "screenTitle" is the key here, while this screen reads "title".
        Intent intent = new Intent(this, CalendarDetailsActivity.class)
                .putExtra("id", event.getId())
                .putExtra("screenTitle", screenTitle)
                .putExtra("backgroundColor", listHeaderBackgroundColor)
                .putExtra("textColor", listHeaderTextColor)
                .putExtra("acceptDecline", useAcceptDecline);
        // Started for a result so that returning triggers the redraw in onActivityResult.
        startActivityForResult(intent, REQUEST_EVENT_DETAILS);
    }

    private void initSearchBar() {
        searchBar = (EditText) findViewById(R.id.search_bar);
        searchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // no op
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // no op
            }

            @Override
            public void afterTextChanged(Editable s) {
                onSearchSubmitted(s.toString().toLowerCase());
            }
        });
        searchBar.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean res = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    closeKeyboard();
                    res = true;
                }
                return res;
            }
        });

        searchBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching the bar hides and stops the banners to give room to the keyboard;
                // returning false lets the EditText still take focus and place the cursor.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (banners != null && banners.getVisibility() != View.GONE) {
                        banners.setVisibility(View.GONE);
                        banners.stop();
                    }
                }
                return false;
            }
        });
        // The bar starts closed; startSearch sets this flag when it is shown.
        searching = false;
    }

    private void onSearchSubmitted(String searchString) {
        eventListAdapter.search(searchString);
    }

    /**
     * Called from onCreateOptionsMenu as well as the menu item, so the gallery opens when the menu
     * is first built if featured events exist. A cached dialog is simply shown again.
     */
    private void showFeaturedEventsDialog() {
        if (featuredEventsDialog != null) {
            featuredEventsDialog.show(getSupportFragmentManager(), "featured events gallery");
        } else {
            appState.loadData(new AppState.OnAppDataLoadedListener() {
                @Override
                public void onAppDataLoad(AppData appData) {
                    List<Event> featured = getFeaturedEvents(appData);
                    FeaturedEventsImageAdapter adapter = new FeaturedEventsImageAdapter(EventListActivity.this, featured);
                    // Only a non-empty gallery is shown. Its adapter is registered with the shared
                    // manager, and the menu item is made visible.
                    if (adapter.getCount() > 0) {
                        FeaturedEventsImageAdapterManager.getInstance().setAdapter(adapter);
                        featuredEventsDialog = new FeaturedEventsGalleryDialog();
                        adapter.setResultListener(new FeaturedEventsImageAdapter.FeaturedEventsImageAdapterClickListener() {
                            @Override
                            public void onFeaturedEventsImageAdapterEventSwipeUp(Event event) {
                                // Swiping an event up only closes the gallery.
                                featuredEventsDialog.dismiss();
                            }

                            @Override
                            public void onFeaturedEventsImageAdapterEventClicked(Event event) {
                                featuredEventsDialog.dismiss();
                                showEventDetails(event);
                            }
                        });
                        if (featuredEventsMenuItem != null) {
                            featuredEventsMenuItem.setVisible(true);
                        }
                        featuredEventsDialog.show(getSupportFragmentManager(), "featured events gallery");
                    } else {
                        // With no featured events the cache and the shared adapter are cleared and
                        // the menu item is hidden, so the next request queries again.
                        featuredEventsDialog = null;
                        FeaturedEventsImageAdapterManager.getInstance().setAdapter(null);
                        if (featuredEventsMenuItem != null) {
                            featuredEventsMenuItem.setVisible(false);
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns null when no featured tag id is set (-1) or no event carries it; otherwise the
     * tagged events, ordered by the start-date comparator.
     */
    private List<Event> getFeaturedEvents(AppData appData) {
        List<Event> featured = null;
        if (featuredEventsTagId != -1L) {
            final long[] filterTags = new long[] {featuredEventsTagId};
            Criteria<Event> criteria = new Criteria<Event>() {
                @Override
                public boolean matches(Event candidate) {
                    return candidate.hasTags(filterTags);
                }
            };
            featured = appData.findEvents(criteria, new Event.EventStartDateComparator(true));
            if (featured.size() < 1) {
                featured = null;
            }
        }
        return featured;
    }

    @Override
    public void onStart() {
        super.onStart();
        appState.initLanguage();
        // Data-change notices are received only while started; removeListener in onStop pairs with
        // this call.
        appState.addListener(this);
        // Asks the synchronizer service to start each time the screen starts.
        startService(new Intent(getApplicationContext(), DataSynchronizer.class));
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_calendar, menu);
        featuredEventsMenuItem = menu.findItem(R.id.menu_featured_events);
        showFeaturedEventsDialog();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;
        switch (item.getItemId()) {
            // The up arrow finishes this screen rather than navigating to a parent.
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_search:
                // The search menu item toggles search on and off. Banners are hidden before the
                // bar opens. Without a matching button there is no bar to open.
                if (searching) {
                    stopSearch();
                } else if (searchBar != null) {
                    if (banners != null) {
                        banners.stop();
                        banners.setVisibility(View.GONE);
                    }
                    startSearch();
                }
                break;
            case R.id.menu_featured_events:
                showFeaturedEventsDialog();
                break;
            default:
                res = super.onOptionsItemSelected(item);
                break;
        }
        return res;
    }

    @Override
    public void onBackPressed() {
        // Back closes an open search first; a second press leaves the screen.
        if (searching) {
            stopSearch();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onAppDataChanged(DataUpdateResult data) {
        // Reloads only when events changed and the list was built, using the same button tags and
        // user tags as the first load, then tells the user with a toast that includes the screen
        // title.
        if (data != null && data.isEventsChanged() && eventListAdapter != null) {
            eventListAdapter.setData(loadEvents());
            String message = String.format(getString(R.string.EventListDataUpdated), screenTitle);
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Needs searchBar to be non-null; every caller checks this or runs after initSearchBar.
     */
    private void startSearch() {
        searching = true;
        searchBar.setVisibility(View.VISIBLE);
        searchBar.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(searchBar, 0);
        }
    }

    /**
     * Clearing the text fires the text watcher with an empty string; the explicit search(null)
     * afterwards then resets the adapter's search. closeKeyboard also brings the banners back.
     */
    private void stopSearch() {
        searching = false;
        searchBar.setVisibility(View.GONE);
        searchBar.setText("");
        searchBar.clearFocus();
        closeKeyboard();
        eventListAdapter.search(null);
    }

    /**
     * Used both when search stops and when the keyboard's search key is pressed; each time the
     * banners are shown and restarted.
     */
    private void closeKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(searchBar.getWindowToken(), 0);
        }
        if (banners != null) {
            banners.setVisibility(View.VISIBLE);
            banners.start();
        }
    }

    /**
     * Combines the button's tag filter with the checked-in user's tags; the fluent setters return
     * this so they can be chained when it is built.
     */
    private static class EventFilterCriteria implements Criteria<Event> {
        private long[] filterTags;
        private List<EventTag> authedUserTags;
        private Button.AuthUserTagStrategy authUserTagStrategy;

        public EventFilterCriteria setFilterTags(long[] filterTags) {
            this.filterTags = filterTags;
            return this;
        }

        @Override
        public boolean matches(Event candidate) {
            boolean res = true;
            // A null or empty tag array places no limit; otherwise the event must pass hasTags
            // against the button's tag ids.
            if (filterTags != null && filterTags.length > 0) {
                res = candidate.hasTags(filterTags);
            }
            // Null user tags mean no user limit. An empty list rejects every event, for example no
            // filter tags and an empty list gives false for all. The ALL strategy needs
            // hasAllTags; any other strategy, null included, uses hasTags.
            if (authedUserTags != null) {
                if (!authedUserTags.isEmpty()) {
                    if (authUserTagStrategy == Button.AuthUserTagStrategy.ALL) {
                        res = res && candidate.hasAllTags(authedUserTags);
                    }
                    else {
                        res = res && candidate.hasTags(authedUserTags);
                    }
                }
                else {
                    res = false;
                }
            }
            return res;
        }

        public EventFilterCriteria setAuthedUserTags(List<EventTag> authedUserTags) {
            this.authedUserTags = authedUserTags;
            return this;
        }

        public EventFilterCriteria setAuthUserTagStrategy(Button.AuthUserTagStrategy authUserTagStrategy) {
            this.authUserTagStrategy = authUserTagStrategy;
            return this;
        }
    }
}
