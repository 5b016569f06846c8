/*
 * Shows one CMS page in detail: a title bar, optional previous/next paging through a sequence of
 * page ids, rows of detail buttons around the content, and a ViewPager of tabs (details, optional
 * delegate chat, linked events, videos, photos). onCreate reads the launch extras and asks
 * AppState for the app data. onAppDataLoad then looks up the page, builds the buttons from the
 * landing button's configuration and builds the tab adapter, so nothing page-related exists before
 * that callback. Detail buttons lead to handlers that open other activities, toggle favourites or
 * run the delegate check-in flow, which posts tag updates to the CMS through Retrofit and records
 * the outcome in AppState. The shared dialog field holds the current progress or alert dialog so
 * network callbacks and onDestroy can dismiss it, and unread state from DelegateMessagesService
 * drives the chat tab and chat button icons.
 */
package com.miretra.mea2.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.activities.fragments.DisplayPhoneNumberDialog;
import com.miretra.mea2.activities.fragments.ListFragmentTabContent;
import com.miretra.mea2.activities.fragments.PhotosTabContent;
import com.miretra.mea2.activities.fragments.SimpleWebViewFragment;
import com.miretra.mea2.activities.fragments.TabContent;
import com.miretra.mea2.activities.fragments.TabContentFragmentAdapter;
import com.miretra.mea2.activities.fragments.VideosTabContent;
import com.miretra.mea2.activities.fragments.WebViewFragment;
import com.miretra.mea2.adapters.EventListAdapter;
import com.miretra.mea2.adapters.EventListItemProvider;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Button;
import com.miretra.mea2.models.DataUpdateResult;
import com.miretra.mea2.models.Event;
import com.miretra.mea2.models.Festival;
import com.miretra.mea2.models.IDetailButton;
import com.miretra.mea2.models.JsonPage;
import com.miretra.mea2.models.Page;
import com.miretra.mea2.models.Place;
import com.miretra.mea2.models.checkin.DelegateCheckinMethod;
import com.miretra.mea2.models.checkin.DelegatesChatCheckInInfo;
import com.miretra.mea2.models.configurations.CalendarButtonConfig;
import com.miretra.mea2.models.configurations.PageListButtonConfig;
import com.miretra.mea2.models.tags.PageTag;
import com.miretra.mea2.services.CmsService;
import com.miretra.mea2.services.DataSynchronizer;
import com.miretra.mea2.services.DelegateMessagesService;
import com.miretra.mea2.services.StringConverter;
import com.miretra.util.network.NetworkUtils;
import com.miretra.mea2.services.TypedJsonString;
import com.miretra.mea2.views.BannerView;
import com.viewpagerindicator.TabPageIndicator;

import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Listens for app data through two interfaces; the change callback is empty, so the page is built
 * only from the data handed to onAppDataLoad.
 */
public class PageDetailsActivity extends ActionBarFragmentActivity implements
        AppData.AppDataListener, AppState.OnAppDataLoadedListener {

    /**
     * Selects which sequence bar shows the previous/next controls; it arrives as a serializable
     * extra and openPage forwards it unchanged to the next page.
     */
    public enum NavigationButtonGroupLocation {
        Top,
        Bottom,
    }

    /**
     * Bundle keys used to keep the chat type and first tab across recreation; onCreate reads them
     * in place of the intent extras when a saved state exists.
     */
    private static final String STATE_CHAT_TYPE = "chatType";
    private static final String STATE_FIRST_TAB = "firstTab";

    private static final String TAG = PageDetailsActivity.class.getCanonicalName();

    /**
     * Intent extras read by this activity. The colour extras are checked for presence before use
     * because they may be absent or null, and EXTRA_PAGE_ID_LIST is a long array giving the
     * sequence that can be paged through.
     */
    public static final String EXTRA_BACKGROUND_COLOR = "backColor";
    public static final String EXTRA_TEXT_COLOR = "textColor";
    public static final String EXTRA_PAGE_ID = "pageId";
    public static final String EXTRA_PAGE_ID_LIST = "pageIds";
    public static final String EXTRA_NAVIGATION_BUTTON_GROUP_LOCATION = "nbgLocation";
    public static final String EXTRA_ACTION_NOTES = "actionNotes";
    public static final String EXTRA_CHAT_TYPE = "chatType";
    public static final String EXTRA_FIRST_TAB = "firstTab";

    /**
     * Used when the launching intent carries no location extra.
     */
    public static final NavigationButtonGroupLocation defaultNavButtonsLocation =
        NavigationButtonGroupLocation.Top;

    /**
     * Set in onAppDataLoad and null until then; the button handlers dereference it, so they can
     * only work once the page has loaded.
     */
    private Page page;
    private TabPageIndicator pageIndicator;
    /**
     * Title background colour from the launch extra, or null when none was passed; it is forwarded
     * to sibling pages, linked event lists and the inline link button.
     */
    private Integer backgroundColor;
    /**
     * Snapshot taken in onAppDataLoad of the CMS tag that marks checked-in delegates and of the
     * local user's check-in; createPagerAdapter and isCheckedIn read these fields instead of
     * asking AppData and AppState again.
     */
    private PageTag checkedInTag;
    private DelegatesChatCheckInInfo checkInInfo;
    private AppData appData;
    /**
     * Set by createDetailButtonView only when a CHAT or FAVORITE button is built, so either can
     * stay null; updateFavouriteIcon checks for that.
     */
    private ImageView chatIcon;
    private ImageView favouriteIcon;
    private TabContentFragmentAdapter adapter;
    /**
     * The dialog currently shown, including the progress dialogs of network calls; callbacks
     * dismiss and replace it, and onDestroy dismisses whatever is left.
     */
    private Dialog dialog;
    /**
     * Parsed in onCreate from extras or saved state. chatType chooses per-page group chat or
     * delegates chat; firstTab decides whether the chat tab comes before the details tab.
     */
    private PageListButtonConfig.ChatType chatType;
    private PageListButtonConfig.TabType firstTab;
    private BannerView banners;
    /**
     * The chat tab, built only for delegates chat with another user's page, and whether it is the
     * selected pager page; together they pick the icon in updateChatTab.
     */
    private TabContent chatTab;
    private boolean isChatTabOpen;
    /**
     * Lazy caches for hasLinkedEvents and isFavoritePagesFeatureEnabled; null means not yet
     * computed.
     */
    private Boolean linkedEventsEnabled;
    private Boolean favoritePagesFeatureEnabled;
    /**
     * Set while splitting the detail buttons: an ASSOCIATED_EVENTS button becomes a linked events
     * tab instead of a button, and its title names that tab.
     */
    private boolean associatedEventsButtonPresent;
    private String linkedEventsButtonTitle;
    private AppState appState;
    private NavigationButtonGroupLocation navButtonsLocation;
    /**
     * The sequence bar chosen in onCreate; the container fields below it are filled lazily by
     * their getters.
     */
    private View navigationButtonGroupView;
    private ViewGroup topButtonContainer;
    private ViewGroup topRightButtonContainer;
    private ViewGroup topLeftButtonContainer;
    private ViewGroup bottomButtonContainer;
    private ViewGroup bottomLeftButtonContainer;
    private ViewGroup bottomRightButtonContainer;
    /**
     * Assigned in updateChatButtonIcon; onStart only attaches the unread listener when this is
     * already set.
     */
    private DelegateMessagesService messageService;
    /**
     * Request code for chat browser launches; onActivityResult marks this page's messages as read
     * when such a launch returns.
     */
    private static final int REQUEST_CODE_START_CHAT = 200;
    /**
     * HTML for an inline link button, set only when a BOTTOM_INLINE LINK button is configured and
     * the page has a URL; otherwise null, and it is passed as is to the details fragment and to
     * notes.
     */
    private String linkButtonHtml;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // AppState is created first because the language, listeners and data loading below all go
        // through it.
        appState = new AppState(this);
        setContentView(R.layout.activity_pagelist_details);

        // The Winterlude app type uses its own navigation bar; other app types get the action bar
        // Up button, handled in onOptionsItemSelected.
        if (getAppType() == Festival.AppType.WINTERLUDE ) {
            initWinterludeNavigationBar();
        } else {
            // Show the Up button in the action bar.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Saved state takes priority so the values survive recreation; when a key is absent,
        // fromStringValue receives null.
        if (savedInstance == null) {
            chatType = PageListButtonConfig.ChatType.fromStringValue(getIntent().getStringExtra(EXTRA_CHAT_TYPE));
            firstTab = PageListButtonConfig.TabType.fromStringValue(getIntent().getStringExtra(EXTRA_FIRST_TAB));
        } else {
            chatType = PageListButtonConfig.ChatType.fromStringValue(savedInstance.getString(STATE_CHAT_TYPE));
            firstTab = PageListButtonConfig.TabType.fromStringValue(savedInstance.getString(STATE_FIRST_TAB));
        }

        // A missing extra gives null here, which falls back to the default Top location.
        navButtonsLocation =
            (NavigationButtonGroupLocation)getIntent().
                getSerializableExtra(EXTRA_NAVIGATION_BUTTON_GROUP_LOCATION);
        if (navButtonsLocation == null) {
            navButtonsLocation = defaultNavButtonsLocation;
        }

        // Both sequence bars start hidden and only the chosen one is shown;
        // configureLayoutForSinglePage hides it again when there is nothing to page through.
        View buttonGroupBottom = findViewById(R.id.page_buttons_bottom);
        buttonGroupBottom.setVisibility(View.GONE);

        View buttonGroupTop = findViewById(R.id.page_buttons_top);
        buttonGroupTop.setVisibility(View.GONE);

        if (navButtonsLocation == NavigationButtonGroupLocation.Bottom) {
            navigationButtonGroupView = buttonGroupBottom;
        } else {
            navigationButtonGroupView = buttonGroupTop;
        }

        navigationButtonGroupView.setVisibility(View.VISIBLE);

        // Stops any earlier banner view before taking the one in this layout; the layout may have
        // no banner view, hence the null checks.
        if (banners != null) {
            banners.stop();
        }
        banners = (BannerView)findViewById(R.id.banners);
        if (banners != null) {
            banners.start();
        }

        // Passes this activity as the listener; the page lookup and all page-dependent setup
        // happen in onAppDataLoad when the data is delivered.
        appState.loadData(this);
    }

    /**
     * Shows the custom navigation and title bars in place of the action bar Up button, with Search
     * and Home visible and Settings hidden.
     */
    private void initWinterludeNavigationBar() {
        findViewById(R.id.navigation_bar).setVisibility(View.VISIBLE);
        findViewById(R.id.title_bar).setVisibility(View.VISIBLE);
        initNavigationBar();
        hideNavbarButton(NavigationBarActivity.NavigationBarButton.Settings);
        showNavbarButton(NavigationBarActivity.NavigationBarButton.Search);
        showNavbarButton(NavigationBarActivity.NavigationBarButton.Home);
    }

    /**
     * chatType is stored with toString while firstTab uses getStringValue; onCreate reads both
     * back through fromStringValue.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        if (this.chatType != null) {
            savedInstanceState.putString(STATE_CHAT_TYPE, this.chatType.toString());
        }
        if (this.firstTab != null) {
            savedInstanceState.putString(STATE_FIRST_TAB, this.firstTab.getStringValue());
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Replaces this activity with one for the chosen page of the same sequence. The transition is
     * suppressed and this activity finished, so paging looks in place and the back stack does not
     * grow with each step. The page list, title, navigation location, first tab and title
     * background colour are passed on. The caller must pass an index inside pageIds.
     */
    private void openPage(long[] pageIds, String sequenceTitle, int pageIndex) {
        Intent intent = new Intent(getApplicationContext(), PageDetailsActivity.class);
        intent.putExtra(EXTRA_PAGE_ID, pageIds[pageIndex]);
        intent.putExtra(EXTRA_PAGE_ID_LIST, pageIds);
        intent.putExtra("title", sequenceTitle);
        intent.putExtra(EXTRA_NAVIGATION_BUTTON_GROUP_LOCATION, this.navButtonsLocation);
        intent.putExtra(EXTRA_FIRST_TAB, this.firstTab != null ? firstTab.getStringValue() : null);
        intent.putExtra(EXTRA_BACKGROUND_COLOR, backgroundColor);
        this.startActivity(intent);
        this.overridePendingTransition(0, 0);
        this.finish();
    }

    /**
     * Used when no id list of two or more pages was passed, so no previous/next controls are
     * shown.
     */
    private void configureLayoutForSinglePage() {
        navigationButtonGroupView.setVisibility(View.GONE);
    }

    /**
     * Runs on each start: attaches the unread listener when a message service is already set,
     * re-adds the AppState listener removed in onStop, starts the DataSynchronizer service and
     * restarts the banners.
     */
    public void onStart() {
        super.onStart();

        if (messageService != null) {
            messageService.setListener(new DelegateMessagesService.UpdateListener() {
                @Override
                public void onNewUnreadMessages() {
                    updateChatButtonIcon();
                }
            });
        }

        appState.initLanguage();
        appState.addListener(this);
        startService(new Intent(getApplicationContext(), DataSynchronizer.class));

        if (banners != null) {
            banners.start();
        }
    }

    /**
     * Mirrors onStart: the listener is removed and the banners are stopped while the activity is
     * not visible.
     */
    @Override
    public void onStop() {
        super.onStop();
        appState.removeListener(this);
        if (banners != null) {
            banners.stop();
        }
    }

    /**
     * Dismisses any dialog still open so it does not outlive the activity window.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Up simply finishes, returning to whatever activity opened this one rather than to a fixed
     * parent.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Respond to the action bar's Up/Home button
            case android.R.id.home:
                this.finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Later data updates are ignored; the page, buttons and tabs keep reflecting the data received
     * in onAppDataLoad.
     */
    @Override
    public void onAppDataChanged(DataUpdateResult result) {
    }

    /**
     * pageIndicator is assigned only in onAppDataLoad, so calling this earlier fails.
     */
    public void notifyDataSetChanged() {
        pageIndicator.notifyDataSetChanged();
    }

    /**
     * Yellow star for a favourite page, white otherwise; does nothing when no FAVORITE button was
     * built.
     */
    private void updateFavouriteIcon(boolean favourited)
    {
        if (favouriteIcon != null) {
            if (favourited) {
                favouriteIcon.setImageResource(R.drawable.button_star_yellow);
            } else {
                favouriteIcon.setImageResource(R.drawable.button_star_white);
            }
        }
    }

    /**
     * Reads the favourite state from the user held by AppState; skipped while the page has not
     * loaded.
     */
    private void updateFavouriteIcon() {
        if (page != null) {
            boolean favourited = appState.getUser().isFavouritePage(page);
            updateFavouriteIcon(favourited);
        }
    }

    /**
     * The landing button is the last button recorded by AppState; its configuration supplies this
     * page's detail buttons.
     */
    private long getLandingButtonId() {
        return AppState.getLastButtonId();
    }

    /**
     * Finishes the activity when the landing button cannot be found. Otherwise keeps only the
     * buttons with data for this page, groups them by position and adds each group; group order
     * does not matter because each position has its own container.
     */
    private void setDetailButtons(AppData appData) {
        long buttonId = getLandingButtonId();
        Button landingButton = appData.findButton(buttonId);

        if (landingButton == null) {
            finish();
        } else {
            List<IDetailButton> detailButtons = landingButton.getDetailButtons();
            Map<IDetailButton.Position, List<IDetailButton>> detailButtonsMap =
                splitDetailButtons(detailButtons, appData);

            for (IDetailButton.Position position : detailButtonsMap.keySet()) {
                createDetailButtons(position, detailButtonsMap.get(position));
            }
        }
    }

    /**
     * Sorts each group into the buttons' natural order, modifying the list built by
     * splitDetailButtons. Because right-side buttons are inserted at index 0, the first sorted
     * button ends up rightmost: sorted [A, B, C] shows as C B A on the right, and as A B C on the
     * left.
     */
    private void createDetailButtons(IDetailButton.Position position,
                                     List<IDetailButton> detailButtons) {

        if (detailButtons != null && !detailButtons.isEmpty()) {
            Collections.sort(detailButtons);

            for (IDetailButton button : detailButtons) {
                addDetailButton(position, button);
            }
        }
    }

    /**
     * A LINK button at BOTTOM_INLINE becomes HTML appended to the page body instead of a view,
     * with colour 0 when no background colour was passed. Any other button gets an image view, is
     * placed in its container and gets a click handler; if its position has no container the view
     * is built but never added.
     */
    private void addDetailButton(IDetailButton.Position position, IDetailButton button) {
        if (position == IDetailButton.Position.BOTTOM_INLINE &&
            button.getFunction() == IDetailButton.Function.LINK)
        {
            linkButtonHtml = buildLinkButtonHtml(page.getUrl(), button.getTitle(),
                    (backgroundColor != null ? backgroundColor : 0));
        } else {
            // createDetailButtonView stores chatIcon, which updateChatButtonIcon below needs, so
            // the view must be created before the CHAT icon is refreshed.
            View buttonView = createDetailButtonView(button);
            addDetailButton(position, buttonView);
            setDetailButtonClickHandler(button.getFunction(), buttonView);

            switch (button.getFunction()) {
            case CHAT:
                updateChatButtonIcon();
                break;

            default:
                break;
            }
        }
    }

    /**
     * Builds an anchor that wraps a centred rounded box. A null URL gives an empty string.
     * Otherwise the placeholders {1} to {4} receive the URL, fill colour, border colour and title,
     * inserted as they are.
     */
    public static String buildLinkButtonHtml(URL url, String buttonTitle, int buttonBackColor) {
        String linkButtonHtml;

        if (url == null) {
            linkButtonHtml = "";
        } else {
            String linkHtmlTemplate =
                "<br/>" +
                " <a href=\"{1}\" style=\"text-decoration: none; color: inherit; font-weight: bold; font-family: helvetica;\">" +
                "<div style=\"" +
                    "background-color: {2}; " +
                    "border: 1px solid {3}; " +
                    "padding: 0px 0px 10px 0px; " +
                    "height: 40px; " +
                    "-webkit-border-radius: 10px; " +
                    "margin-left: auto; " +
                    "margin-right:auto; " +
                    "width:70%; " +
                    "text-align: center; " +
                    "font-weight: bold; " +
                    "color: #ffffff; \"" +
                ">" +
                "<p>" +
                "{4}" +
                "</p>" +
                "</div>" +
                "</a>";

            linkButtonHtml = linkHtmlTemplate.replace("{1}", url.toString());

            // Alpha is masked off because the CSS hex form holds only RGB: 0xFF336699 becomes
            // 0x336699, written "#336699" by the %06X format.
            int backColor = buttonBackColor & 0x00FFFFFF;
            linkButtonHtml = linkButtonHtml.replace("{2}", String.format("#%06X", backColor));

            // The border darkens each channel to 80%: 0xFF336699 gives "#28517A". With 0 it is
            // "#000000" as well.
            int borderColor = Color.rgb((int)(Color.red(buttonBackColor) * 0.8),
                (int)(Color.green(buttonBackColor) * 0.8), (int)(Color.blue(buttonBackColor) * 0.8)) & 0x00FFFFFF;
            linkButtonHtml = linkButtonHtml.replace("{3}", String.format("#%06X", borderColor));

            // The title is substituted last, so placeholder text inside the title is left
            // untouched.
            linkButtonHtml = linkButtonHtml.replace("{4}", buttonTitle);
        }

        return linkButtonHtml;
    }

    /**
     * Each button is a square of detail_button_height with a horizontal margin only on its outer
     * edge and vertical margins on both edges. Showing a corner container also shows its enclosing
     * top or bottom row.
     */
    private void addDetailButton(IDetailButton.Position position, View buttonView) {

        ViewGroup container = getButtonContainer(position);

        if (container != null) {
            int buttonSize =
                (int)getResources().getDimension(R.dimen.detail_button_height);
            LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(buttonSize, buttonSize);
            int marginHorizontal =
                (int)getResources().getDimension(R.dimen.detail_button_margin_horizontal);
            int marginVertical =
                (int)getResources().getDimension(R.dimen.detail_button_margin_vertical);

            // Right-side buttons are added at index 0 so each new one sits to the left of those
            // already there; left-side buttons are appended.
            if (position == IDetailButton.Position.BOTTOM_RIGHT ||
                position == IDetailButton.Position.TOP_RIGHT) {
                layoutParams.setMargins(0, marginVertical, marginHorizontal, marginVertical);
                container.addView(buttonView, 0, layoutParams);
            } else if (position == IDetailButton.Position.BOTTOM_LEFT ||
                       position == IDetailButton.Position.TOP_LEFT) {
                layoutParams.setMargins(marginHorizontal, marginVertical,
                                        0, marginVertical);
                container.addView(buttonView, layoutParams);
            }

            // Containers start hidden in the layout and are revealed only once they hold a button.
            container.setVisibility(View.VISIBLE);

            if (position == IDetailButton.Position.TOP_LEFT ||
                position == IDetailButton.Position.TOP_RIGHT) {

                getTopButtonContainer().setVisibility(View.VISIBLE);
            } else if (position == IDetailButton.Position.BOTTOM_LEFT ||
                       position == IDetailButton.Position.BOTTOM_RIGHT) {
                getBottomButtonContainer().setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Maps the four corner positions to their containers; any other position, such as
     * BOTTOM_INLINE, gives null, so the caller adds nothing.
     */
    private ViewGroup getButtonContainer(IDetailButton.Position position) {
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

        default:
            break;
        }

        return container;
    }

    /**
     * The container getters cache the findViewById result on first use and rely on the content
     * view set in onCreate.
     */
    private ViewGroup getTopLeftButtonContainer() {
        if (topLeftButtonContainer == null) {
            topLeftButtonContainer = (ViewGroup)findViewById(R.id.top_left_button_container);
        }

        return topLeftButtonContainer;
    }

    private ViewGroup getTopRightButtonContainer() {
        if (topRightButtonContainer == null) {
            topRightButtonContainer = (ViewGroup)findViewById(R.id.top_right_button_container);
        }

        return topRightButtonContainer;
    }

    private ViewGroup getBottomLeftButtonContainer() {
        if (bottomLeftButtonContainer == null) {
            bottomLeftButtonContainer = (ViewGroup)findViewById(R.id.bottom_left_button_container);
        }

        return bottomLeftButtonContainer;
    }

    private ViewGroup getBottomRightButtonContainer() {
        if (bottomRightButtonContainer == null) {
            bottomRightButtonContainer =
                (ViewGroup)findViewById(R.id.bottom_right_button_container);
        }

        return bottomRightButtonContainer;
    }

    /**
     * The row containers hold the left and right corner containers and are shown once either
     * corner gets a button.
     */
    private ViewGroup getBottomButtonContainer() {
        if (bottomButtonContainer == null) {
            bottomButtonContainer = (ViewGroup)findViewById(R.id.bottom_button_container);
        }

        return bottomButtonContainer;
    }

    private ViewGroup getTopButtonContainer() {
        if (topButtonContainer == null) {
            topButtonContainer = (ViewGroup)findViewById(R.id.top_button_container);
        }

        return topButtonContainer;
    }

    /**
     * The icon comes from the button's function. The CHAT and FAVORITE views are kept so their
     * icons can change later; if a function appears twice, only the last view is kept.
     */
    private View createDetailButtonView(IDetailButton button) {
        ImageView imageView = new ImageView(this);
        imageView.setImageResource(button.getFunction().getIconResourceId());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        switch (button.getFunction()) {
        case CHAT:
            chatIcon = imageView;
            break;

        case FAVORITE:
            favouriteIcon = imageView;
            break;

        default:
            break;
        }

        return imageView;
    }

    /**
     * Connects each function to its handler. Functions without a case here, such as FREE, get no
     * listener and only show an icon. The FAVORITE case also sets the initial star.
     */
    private void setDetailButtonClickHandler(IDetailButton.Function function, View buttonView) {
        switch (function) {
        case CHAT:
            buttonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDetailButtonChatClicked();
                }
            });

            break;

        case FAVORITE:
            buttonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDetailButtonFavouriteClicked();
                }
            });
            updateFavouriteIcon();
            break;

        case CHECKIN_ATTENDEE:
            buttonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDetailButtonCheckinAttendeeClicked();
                }
            });

            break;

        case EMAIL_US:
            buttonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDetailButtonEmailUsClicked();
                }
            });

            break;

        case MAP:
            buttonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDetailButtonMapClicked();
                }
            });

            break;

        case NOTES:
            buttonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDetailButtonNotesClicked();
                }
            });

            break;

        case TWITTER_SHARE:
            buttonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDetailButtonShareClicked();
                }
            });

            break;

        case TICKET_PHONE:
            buttonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDetailButtonTicketPhoneClicked();
                }
            });

            break;

        case TICKET_WEBSITE:
            buttonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDetailButtonTicketWebsiteClicked();
                }
            });

            break;

        case LINK:
            buttonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDetailButtonLinkClicked();
                }
            });

            break;

        default:
            break;
        }
    }

    /**
     * Only reachable when hasInfoForButton found a non-null page URL, which the in-app browser
     * receives as a string extra.
     */
    protected void onDetailButtonLinkClicked() {
        Intent intent = new Intent(getApplicationContext(), WebBrowserActivity.class);
        intent.putExtra("com.miretra.mea2.activities.WebBrowserActivity.url", page.getUrl().toString());
        this.startActivityForResult(intent, 0);
    }

    /**
     * Three paths. If already checked in, the button exists only on one's own page, so it offers
     * check-out. With no pending email verification it offers check-in. A pending verification is
     * either polled, when it belongs to this page, or the user is asked to abandon it.
     */
    protected void onDetailButtonCheckinAttendeeClicked() {
        final DelegatesChatCheckInInfo checkInInfo = appState.getDelegatesChatCheckInInfo();

        if (checkInInfo != null) {
            if (page.getId() == checkInInfo.getSelfPageId()) {
                // Attendee wants to be unchecked in
                dialog = showAttendeeCheckoutDialog();
            } else {
                // The button is built while checked in only on one's own page, so this branch is
                // reached only if the check-in changed after the buttons were built.
                throw new IllegalStateException("Shouldn't get here");
            }
        } else {
            final AppState.EmailConfirmationData pendingVerificationData =
                appState.getEmailConfirmationData();

            if (pendingVerificationData == null) {
                dialog = showUserCheckInConfirmationDialog(appData);
            } else {
                if (page.getId() == pendingVerificationData.getDelegatePageId()) {
                    // Attendee has a pending verification and wants to verify it now
                    checkEmailVerificationStatus(pendingVerificationData.getConfirmationCode(),
                                                 pendingVerificationData.getEmail(), appData);
                } else {
                    // Attendee has a pending verification for a different user
                    dialog = showEmailVerificationIsInProgressForDifferentUserDialog(
                            pendingVerificationData, appData);
                }
            }
        }
    }

    /**
     * Yes runs checkOutDelegatesChatUser with the loaded app data; No only closes the dialog.
     */
    private Dialog showAttendeeCheckoutDialog() {
        return new AlertDialog.Builder(this)
            .setTitle(getString(R.string.page_details_checkout_confirmation_title))
            .setMessage(getString(R.string.page_details_checkout_confirmation_body))
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    checkOutDelegatesChatUser(appData);
                }})
            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Nothing to do here
                }
             }).show();
    }

    /**
     * Internal pages open in the in-app browser titled with buy_tickets; external ones go to any
     * app that handles the URL, and when none exists only a warning is logged.
     */
    protected void onDetailButtonTicketWebsiteClicked() {
        if (page.isInternal()) {
            WebBrowserActivity.startActivityForUrl(this, getString(R.string.buy_tickets),
                                                   page.getTicketUrl().toString());
        } else {
            URL ticketUrl = page.getTicketUrl();
            Intent intent = new Intent(Intent.ACTION_VIEW,
                                       Uri.parse(ticketUrl.toExternalForm()));

            try {
                startActivityForResult(intent, 0);
            } catch (android.content.ActivityNotFoundException e) {
                Log.w(TAG, "Could not find a web browser app");
            }
        }
    }

    /**
     * The message/rfc822 type limits the chooser to mail apps; the page's HTML email body is
     * converted to styled text. When no mail app is installed, only a warning is logged.
     */
    protected void onDetailButtonEmailUsClicked() {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");

        String emailRecipient = page.getEmailRecipient();
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                             new String[]{emailRecipient});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                             page.getEmailSubject());
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                             Html.fromHtml(page.getEmailBody()));

        try {
            startActivity(emailIntent);
        } catch (android.content.ActivityNotFoundException e) {
            Log.w(TAG, "Could not find an app that sends emails");
        }
    }

    /**
     * Devices without telephony get a dialog showing the number instead of a dial intent; with
     * telephony, ACTION_VIEW on a tel: URI opens a dialer with the number filled in.
     */
    protected void onDetailButtonTicketPhoneClicked() {
        PackageManager pm = getPackageManager();
        String phoneNumber = page.getTicketPhoneNumber();

        if (pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                                       Uri.parse("tel:" + phoneNumber));

            try {
                startActivity(intent);
            } catch (android.content.ActivityNotFoundException e) {
                Log.w(TAG, "Could not find an app that handles telephone intents");
            }
        } else {
            DisplayPhoneNumberDialog.showDialog(this, phoneNumber);
        }
    }

    /**
     * With page favourites enabled, opening notes also marks the page as a favourite and refreshes
     * the star. Notes receive the title, the page id, email details built from title and body, and
     * any inline link HTML.
     */
    protected void onDetailButtonNotesClicked() {
        if (isFavoritePagesFeatureEnabled()) {
            appState.getUser().setPageFavouriteStatus(page, true);
            updateFavouriteIcon();
        }
        String pageTitle = page.getTitle();
        NotesActivity.startActivity(this, pageTitle, NotesActivity.NotesType.PAGE, page.getId(),
            NotesActivity.generateEmailDetails(pageTitle, page.getBody()), linkButtonHtml);
    }

    /**
     * The button is only offered when the page's place has numeric coordinates, so getPlace is
     * non-null here.
     */
    protected void onDetailButtonMapClicked() {
        MapDisplayActivity.startActivity(this, page.getTitle(), page.getPlace().getId(), null);
    }

    /**
     * Shares the page's tweet message as plain text through the system chooser.
     */
    protected void onDetailButtonShareClicked() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, page.getTweetMessage());
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent,
            getString(R.string.menu_share_description)));
    }

    /**
     * The toggle returns the new state, which sets the star directly without another lookup.
     */
    protected void onDetailButtonFavouriteClicked() {
        boolean favourited = appState.getUser().toggleFavouritePage(page);
        updateFavouriteIcon(favourited);
    }

    @Override
    public void onAppDataLoad(AppData appDataParam) {
        super.onAppDataLoad(appDataParam);

        appData = appDataParam;
        Bundle extras = getIntent().getExtras();
        // A missing extra gives -1; when no page has the id, findPageById gives null and the
        // activity shows a toast and finishes.
        long pageId = extras.getLong(EXTRA_PAGE_ID, -1);
        page = appData.findPageById(pageId);

        if (page == null) {
            Log.d(TAG, "Page not found: " + pageId);
            Toast.makeText(this, R.string.PageDetailsPageNotFound,
                    Toast.LENGTH_LONG).show();
            finish();
        } else {
            // The title extra names the whole sequence; openPage forwards it, so paged siblings
            // keep the same screen title.
            final String screenTitle = getIntent().getStringExtra("title");
            if (screenTitle != null) {
                if (getAppType() == Festival.AppType.WINTERLUDE) {
                    setAppTitleBarText(screenTitle);
                } else {
                    this.setTitle(screenTitle);
                }
            }

            // The page title text shows the page's own title, while the screen title above shows
            // the sequence title.
            TextView view = (TextView)findViewById(R.id.page_title_text);
            view.setText(page.getTitle());

            backgroundColor = null;
            // A presence check is needed because -1 is itself a valid colour (0xFFFFFFFF, opaque
            // white), so the default cannot mark a missing extra. Callers pass Integer extras that
            // may be null; null, like a missing extra, means no colour was passed.
            if (extras.get(EXTRA_BACKGROUND_COLOR) != null) {
                backgroundColor = this.getIntent().getIntExtra(EXTRA_BACKGROUND_COLOR, -1);
                view.setBackgroundColor(backgroundColor);
            }

            // Like the background colour, the text colour is applied only when the extra is
            // present and non-null; a missing extra leaves the layout's colour.
            if (extras.get(EXTRA_TEXT_COLOR) != null) {
                Integer textColor = this.getIntent().getIntExtra(EXTRA_TEXT_COLOR, 0);
                view.setTextColor(textColor);
            }

            // Must run after page and backgroundColor are set, because the link HTML and the
            // favourite star use them, and before createPagerAdapter, because it sets
            // associatedEventsButtonPresent and linkButtonHtml. It may call finish, but this
            // method still continues.
            setDetailButtons(appData);

            checkedInTag = appData.getPageTag("checkedin");
            checkInInfo = appState.getDelegatesChatCheckInInfo();

            // For delegates chat with another user's page, the message service runs for the local
            // user and the chat tab icon refreshes whenever this page has unread messages.
            if (this.chatType == PageListButtonConfig.ChatType.DELEGATES &&
                checkInInfo != null &&
                this.page.getId() != checkInInfo.getSelfPageId()) {

                final DelegateMessagesService service =
                    DelegateMessagesService.getInstance(getApplicationContext());
                service.setListener(new DelegateMessagesService.UpdateListener() {
                    public void onNewUnreadMessages() {
                        if (service.hasUnreadUserMessages(pageId)) {
                            updateChatTab();
                        }
                    }
                });
                service.start(checkInInfo.getSelfPageId(), checkInInfo.getPageTitle());
            }

            // For ids {5, 8, 9}: page 8 gets both controls, page 5 has no previous control and
            // page 9 no next control.
            final long[] pageIds =
                getIntent().getExtras().getLongArray(EXTRA_PAGE_ID_LIST);

            // If there are other pages that can be browsed to from this one,
            // then add buttons to page back and forth
            if (pageIds != null && pageIds.length > 1) {

                TextView titleTextView =
                    (TextView)navigationButtonGroupView.findViewById(R.id.sequence_page_title);
                titleTextView.setText(page.getTitle());

                // Linear search for this page's position; the index found is captured for both
                // paging listeners.
                int i;
                for (i = 0; i < pageIds.length; i++) {
                    if (pageIds[i] == pageId) {
                        break;
                    }
                }

                final int pageIndex = i;

                View previousButton = navigationButtonGroupView.findViewById(R.id.previous_page_button);

                if (i == 0) {
                    previousButton.setVisibility(View.GONE);
                } else {
                    previousButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            openPage(pageIds, screenTitle, pageIndex - 1);
                        }
                    });
                }

                View nextButton = navigationButtonGroupView.findViewById(R.id.next_page_button);

                // The last page is detected by comparing ids rather than the index, so a page at
                // the end of the list shows no next control.
                if (pageIds[pageIds.length - 1] == pageId) {
                    nextButton.setVisibility(View.GONE);
                } else {

                    nextButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            openPage(pageIds, screenTitle, pageIndex + 1);
                        }
                    });
                }
            } else {
                configureLayoutForSinglePage();
            }

            // Built after the check-in fields are set, since they decide whether a chat tab
            // exists.
            adapter = createPagerAdapter();

            ViewPager pager = (ViewPager)findViewById(R.id.pager);
            pager.setAdapter(adapter);

            pager.addOnPageChangeListener(
                    new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                            // Do nothing
                        }

                        @Override
                        public void onPageSelected(int position) {
                            Fragment fragment = adapter.getItem(position);
                            if (fragment instanceof ChatFragment) {
                                isChatTabOpen = true;
                                DelegateMessagesService.getInstance(getApplicationContext()).
                                                        markAsRead(pageId);
                                updateChatTab();
                            } else {
                                if (isChatTabOpen) {
                                    DelegateMessagesService.getInstance(getApplicationContext()).
                                            markAsRead(pageId);
                                }

                                isChatTabOpen = false;
                                updateChatTab();
                            }
                        }

                        @Override
                        public void onPageScrollStateChanged(int state) {
                            // Do nothing
                        }
                    }
            );

            pageIndicator = (TabPageIndicator)findViewById(R.id.titles);
            pageIndicator.setViewPager(pager);
            // With only the details tab the indicator is hidden; two or more tabs show it.
            pageIndicator.setVisibility(adapter.getCount() > 1 ? View.VISIBLE : View.GONE);

            // Needs pageIndicator, which was assigned just above, to redraw the tab icons.
            updateChatTab();

            // The flag is cleared on the intent before opening notes, so this intent object
            // triggers notes only once.
            if (getIntent().getBooleanExtra(EXTRA_ACTION_NOTES, false)) {
                getIntent().putExtra(EXTRA_ACTION_NOTES, false);
                onButtonNotesClicked(page.getTitle());
            }
        }
    }

    /**
     * Tab order: details and chat (chat first only when firstTab is CHAT), then linked events,
     * videos and photos. The photos tab needs a profile image URL or more than one photo; for
     * example, one photo without a profile image gives no photos tab.
     */
    private TabContentFragmentAdapter createPagerAdapter() {
        List<TabContent> tabs = new ArrayList<TabContent>();
        chatTab = null;

        // Same condition as in onAppDataLoad: delegates chat, someone checked in locally, and this
        // page belonging to another delegate.
        if (chatType == PageListButtonConfig.ChatType.DELEGATES &&
            checkInInfo != null &&
            this.page.getId() != checkInInfo.getSelfPageId()) {

            chatTab = createChatTabContent();

            final DelegateMessagesService service =
                DelegateMessagesService.getInstance(getApplicationContext());
            service.setListener(new DelegateMessagesService.UpdateListener() {
                public void onNewUnreadMessages() {
                    if (service.hasUnreadUserMessages(page.getId())) {
                        updateChatTab();
                    }
                }
            });
            service.start(checkInInfo.getSelfPageId(), checkInInfo.getPageTitle());
        }

        TabContent detailsTab = createPageBodyTabContent();

        if (chatTab != null) {
            if (firstTab == PageListButtonConfig.TabType.CHAT) {
                tabs.add(chatTab);
                tabs.add(detailsTab);
            } else {
                tabs.add(detailsTab);
                tabs.add(chatTab);
            }
        } else {
            tabs.add(detailsTab);
        }

        if (associatedEventsButtonPresent) {
            TabContent linkedEventsTabContent = createLinkedEventsTabContent();

            if (linkedEventsTabContent != null) {
                tabs.add(linkedEventsTabContent);
            }
        }

        if (page.getVideos().size() > 0) {
            tabs.add(new VideosTabContent(getText(R.string.tab_videos_title), page));
        }

        String profileImageUrl = page.getProfileImageUrl();

        if ((profileImageUrl != null && !profileImageUrl.isEmpty()) ||
            page.getPhotos().size() > 1) {

            tabs.add(new PhotosTabContent(getText(R.string.tab_photos_title), page));
        }

        return new TabContentFragmentAdapter(getSupportFragmentManager(), tabs);
    }

    /**
     * Returns null when the page has no related event ids, so the caller adds no tab. The tab
     * title is the ASSOCIATED_EVENTS button's title when it has one, otherwise the default events
     * title.
     */
    private TabContent createLinkedEventsTabContent() {
        TabContent res = null;
        long[] relatedEventIds = page.getRelatedEventIds();

        if (relatedEventIds != null && relatedEventIds.length != 0) {
            Integer textColor = null;
            // The text colour is read the same way as in onAppDataLoad: only when the extra is
            // present and non-null.
            if (this.getIntent().getExtras().get(EXTRA_TEXT_COLOR) != null) {
                textColor = this.getIntent().getIntExtra(EXTRA_TEXT_COLOR, 0);
            }

            ListAdapter adapter = createLinkedEventsListAdapter(relatedEventIds, textColor);

            String linkedEventsTabTitle;

            if (linkedEventsButtonTitle != null && !linkedEventsButtonTitle.isEmpty()) {
                linkedEventsTabTitle = linkedEventsButtonTitle;
            } else {
                linkedEventsTabTitle = getText(R.string.tab_events_title).toString();
            }

            final Integer finalTextColor = textColor;
            ListFragmentTabContent listContent =
                new ListFragmentTabContent(linkedEventsTabTitle, adapter,
                    new ListFragmentTabContent.ClickListener() {

                        @Override
                        public void onListItemClicked(int position, Object value) {
                            Event event = (Event)value;
                            onEventSelected(event, finalTextColor, linkedEventsTabTitle);
                        }
                    });

            res = listContent;
        }

        return res;
    }

    /**
     * Builds the list adapter for the related events, formatted with the app's date and time
     * patterns in the festival's time zone.
     */
    private ListAdapter createLinkedEventsListAdapter(long[]
      relatedEventIds, Integer textColor) {

        DelegatesChatCheckInInfo chatCheckinInfo = appState.getDelegatesChatCheckInInfo();
        DateTimeFormatter dateFormatter =
            DateTimeFormat.forPattern(getString(R.string.format_date));

        DateTimeFormatter timeFormatter =
            DateTimeFormat.forPattern(getString(R.string.format_time));

        // loadData without a listener returns the AppData directly, used here for the festival
        // settings and the event lookup.
        Festival festival = appState.loadData().getFestival();
        final boolean favoritesEnabled =
            festival.featureEnabled(Festival.Feature.FAVORITE_EVENTS);

        EventListItemProvider adapterProvider =
            new EventListItemProvider(this,
    		                          getLayoutInflater(),
    			                      dateFormatter,
    		                          textColor,
                                      backgroundColor,
                                      null,
                                      timeFormatter,
                                      festival.getTimezone(),
                                      favoritesEnabled,
                                      false,
                                      (chatCheckinInfo != null ?
                    chatCheckinInfo.getSelfPageId() : 0L),
                                      false);

        // The comparator orders the events by start date, matching the chronological ordering
        // given to the adapter.
        List<Event> events = appState.loadData().findEventsById(relatedEventIds,
            new Event.EventStartDateComparator(true));

        EventListAdapter res =
            new EventListAdapter(adapterProvider, events, null,
                                 CalendarButtonConfig.Ordering.CHRONOLOGICAL,
                                 appState);
        return res;
    }

    /**
     * Opens the event in CalendarDetailsActivity; its extra keys differ from this activity's, and
     * the linked events tab title becomes its screen title.
     */
    private void onEventSelected(Event event, Integer textColor, String screenTitle) {
        Intent intent = new Intent(this, CalendarDetailsActivity.class);
        intent.putExtra("id", event.getId());
        intent.putExtra("screenTitle", screenTitle);
        intent.putExtra("textColor", textColor);
        intent.putExtra("backgroundColor", backgroundColor);
        this.startActivity(intent);
    }

    /**
     * A SimpleWebViewFragment subclass whose type lets onPageSelected recognise the chat tab;
     * newInstance passes the chat URL as the url argument.
     */
    public static class ChatFragment extends SimpleWebViewFragment {
        public static ChatFragment newInstance(String url) {
            ChatFragment chatFragment = new ChatFragment();
            Bundle bundle = new Bundle();

            bundle.putString("url", url);

            chatFragment.setArguments(bundle);

            return chatFragment;
        }
    }

    /**
     * The room URL combines the local user's page id, this page's id, the local user's title and
     * the app id; the tab starts with the plain green chat icon.
     */
    private TabContent createChatTabContent() {
        String url = AppState.createChatRoomUrl(checkInInfo.getSelfPageId(),
            this.page.getId(), checkInInfo.getPageTitle(), appState.getAppId());

        Fragment chatFragment = ChatFragment.newInstance(url);
        TabContent retVal = new TabContent(getText(R.string.tab_chat_title),
                                           R.drawable.green_chat_beside_name,
                                           chatFragment);

        return retVal;
    }

    /**
     * The details fragment is built from page and linkButtonHtml when buildContent is called, so
     * linkButtonHtml must already be set by then.
     */
    private TabContent createPageBodyTabContent() {
        return new TabContent(getText(R.string.tab_details_title)) {
            @Override
            public Fragment buildContent() {
                return WebViewFragment.newFragmentInstance(
                     page.getTitle(), page.getBody(), page, null, null, linkButtonHtml);
            }
        };
    }

    /**
     * True when this page's delegate carries the checkedin tag; false before the page or the tag
     * is known.
     */
    private boolean isCheckedIn() {
        return (page != null       &&
                checkedInTag != null  &&
                page.hasTag(checkedInTag.getId()));
    }

    /**
     * An open chat tab shows green or grey by check-in status only. A closed tab adds a red dot
     * when this page has unread messages: checked in with unread messages gives the green icon
     * with a red dot.
     */
    private void updateChatTab() {
        if (chatTab != null) {
            boolean isCheckedIn = isCheckedIn();

            if (isChatTabOpen) {
                if (isCheckedIn) {
                    chatTab.setIconResId(R.drawable.green_chat_beside_name);
                } else {
                    chatTab.setIconResId(R.drawable.grey_chat_beside_name);
                }
            } else {
                DelegateMessagesService service =
                    DelegateMessagesService.getInstance(this);
                boolean hasUnreadMessage = service.hasUnreadUserMessages(page.getId());

                if (isCheckedIn) {
                    if (hasUnreadMessage) {
                        chatTab.setIconResId(R.drawable.green_chat_w_red_dot_no_sq);
                    } else {
                        chatTab.setIconResId(R.drawable.green_chat_beside_name);
                    }
                } else {
                    if (hasUnreadMessage) {
                        chatTab.setIconResId(R.drawable.grey_chat_red_dot);
                    } else {
                        chatTab.setIconResId(R.drawable.grey_chat_beside_name);
                    }
                }
            }

            // The indicator is redrawn so the new icon appears in the tab strip.
            pageIndicator.notifyDataSetChanged();
        }
    }

    /**
     * Opens notes like the notes button does, but without marking the page as a favourite.
     */
    private void onButtonNotesClicked(String pageTitle) {
        NotesActivity.startActivity(this, pageTitle, NotesActivity.NotesType.PAGE, page.getId(),
            NotesActivity.generateEmailDetails(pageTitle, page.getBody()), linkButtonHtml);
    }

    /**
     * Shown when delegates chat is tapped without a local check-in; it replaces the tracked
     * dialog.
     */
    private void showChatInfoMessage() {
        dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.page_details_delegate_chat_info_title)
                    .setMessage(getString(R.string.page_details_delegate_chat_info))
                    .setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // If user clicked button, then do nothing
                            }
                        }).show();
    }

    /**
     * Per-page chat always shows the green icon. For delegates chat, a local check-in also starts
     * the message service; one's own page shows a checkmark, a checked-in delegate's page shows
     * green (with a red dot if unread) and any other page grey. Needs chatIcon and appData to be
     * set.
     */
    private void updateChatButtonIcon() {
        if (chatType == PageListButtonConfig.ChatType.PER_PAGE) {
            chatIcon.setImageResource(R.drawable.chat_green);
        } else {
            // Update the chat button to reflect whether this is the page of
            // the checked-in delegate, in which case we display a green chat
            // button with a checkmark to indicate that it can't be used.
            // If it's some other delegate that is checked in, but not the
            // current user, then show a chat bubble that indicates that it
            // has unread messages if there are any.
            DelegatesChatCheckInInfo checkInInfo = appState.getDelegatesChatCheckInInfo();
            PageTag checkedInTag = appData.getPageTag("checkedin");

            if (checkInInfo != null) {

                messageService = DelegateMessagesService.getInstance(getApplicationContext());
                messageService.start(checkInInfo.getSelfPageId(), checkInInfo.getPageTitle());

                if (page.getId() == checkInInfo.getSelfPageId()) {
                    chatIcon.setImageResource(R.drawable.green_chat_grey_checkmark);
                } else if (checkedInTag != null && page.hasTag(checkedInTag.getId())) {
                    // The delegate of this page is checked in as well
                    if (messageService.hasUnreadUserMessages(page.getId())) {
                        chatIcon.setImageResource(R.drawable.green_chat_w_red_dot_sq);
                    } else {
                        chatIcon.setImageResource(R.drawable.chat_green);
                    }
                } else {
                    chatIcon.setImageResource(R.drawable.chat_grey);
                }
            } else {
                // No local check-in; reflect the page's checked-in tag only

                if (checkedInTag != null &&
                    page.hasTag(checkedInTag.getId())) {

                    chatIcon.setImageResource(R.drawable.chat_green);

                } else {
                    chatIcon.setImageResource(R.drawable.chat_grey);
                }
            }
        }
    }

    /**
     * PER_PAGE opens a group chat; every other chat type takes the delegates chat path.
     */
    protected void onDetailButtonChatClicked() {
        if (chatType == PageListButtonConfig.ChatType.PER_PAGE) {
            startGroupChat();
        } else {
            startDelegateChat();
        }
    }

    /**
     * Chooses the identity in order: the delegate check-in, else a saved group chat registration,
     * else a name entered by the user.
     */
    private void startGroupChat() {
        DelegatesChatCheckInInfo checkInInfo = appState.getDelegatesChatCheckInInfo();

        if (checkInInfo == null) {
            checkInInfo = appState.getSavedGroupChatRegistration();
        }

        if (checkInInfo != null) {
            openGroupChatActivity(checkInInfo);
        } else {
            showUserNameEntryDialog();
        }
    }

    /**
     * The chat opens in the in-app browser with the fixed title "Chat"; its result marks this
     * page's messages as read.
     */
    void openGroupChatActivity(DelegatesChatCheckInInfo chatRegistration) {
        String url = AppState.createGroupChatRoomUrl(chatRegistration.getSelfPageId(), page.getId(),
            chatRegistration.getPageTitle(), appState.getAppId());

        Intent intent = new Intent(this, WebBrowserActivity.class);
        intent.putExtra("title", "Chat");
        intent.putExtra("com.miretra.mea2.activities.WebBrowserActivity.url", url);
        this.startActivityForResult(intent, REQUEST_CODE_START_CHAT);
    }

    private void showUserNameEntryDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.gorupChatUserNameEntryDialogTitle);
        View contentView = getLayoutInflater().inflate(R.layout.string_entry_view, null);

        final EditText edit = (EditText)contentView.findViewById(R.id.stringEditText);
        builder.setView(contentView);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int clickedIndex) {
                onUserNameEntered(edit.getText().toString());
            }
        });

        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * An empty or blank name shows a toast and changes nothing. Otherwise a random id in 1000 to
     * 99999 becomes the user's page id: a draw of 0.5 gives 1000 + 49500 = 50500. The registration
     * is saved so later group chats reuse it.
     */
    protected void onUserNameEntered(String userName) {
        userName = userName.trim();

        if (userName.isEmpty()) {
            Toast.makeText(this, "No user name was entered", Toast.LENGTH_LONG).show();
        } else {
            long min= 1000;
            long max= 100000;
            SecureRandom rn = new SecureRandom();
            long pageId = min + (long)(rn.nextDouble() * (max - min));

            DelegatesChatCheckInInfo chatRegistration = new DelegatesChatCheckInInfo();
            chatRegistration.setPageTitle(userName);
            chatRegistration.setSelfPageId(pageId);

            appState.saveGroupChatRegistration(chatRegistration);
            openGroupChatActivity(chatRegistration);
        }
    }

    /**
     * On one's own page nothing happens. For another page the chat opens and this page's messages
     * are marked read at once; without a check-in an explanation is shown.
     */
    void startDelegateChat() {
        DelegatesChatCheckInInfo checkInInfo = appState.getDelegatesChatCheckInInfo();

        if (checkInInfo != null) {
            if (page.getId() != checkInInfo.getSelfPageId()) {
                String url = AppState.createChatRoomUrl(
                        checkInInfo.getSelfPageId(), page.getId(),
                        checkInInfo.getPageTitle(), appState.getAppId());

                Intent intent = new Intent(this, WebBrowserActivity.class);
                intent.putExtra("title", "Chat");
                intent.putExtra("com.miretra.mea2.activities.WebBrowserActivity.url", url);
                this.startActivityForResult(intent, REQUEST_CODE_START_CHAT);

                DelegateMessagesService service =
                    DelegateMessagesService.getInstance(getApplicationContext());
                service.markAsRead(page.getId());
            }
        } else {
            showChatInfoMessage();
        }
    }

    /**
     * Runs on any result code for a chat launch, since returning from the chat means its messages
     * were seen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_START_CHAT) {
            DelegateMessagesService service =
                DelegateMessagesService.getInstance(getApplicationContext());
            service.markAsRead(page.getId());
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The body names the pending delegate and email, then this page, and is rendered from HTML.
     * Yes abandons the pending verification and starts check-in for this page; No keeps it.
     */
    private Dialog showEmailVerificationIsInProgressForDifferentUserDialog(
            final AppState.EmailConfirmationData pendingVerificationData, final AppData appData) {

        String body = String.format(
            getString(R.string.delegateEmailVerificationInProgressForDifferentUserDialogBody),
                pendingVerificationData.getDelegatePageTitle(),
                pendingVerificationData.getEmail(),
                page.getTitle());

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.warning);
        builder.setMessage(Html.fromHtml(body));
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                appState.clearEmailConfirmationData();

                // The old verification process is abandoned
                showCheckinOptions(appData);
            }
        });

        builder.setNegativeButton(R.string.no, null);

        return builder.show();
    }

    /**
     * Yes leads to the check-in method choice; No only closes the dialog.
     */
    private Dialog showUserCheckInConfirmationDialog(final AppData appData) {
        return new AlertDialog.Builder(this)
        .setTitle("Check In")
        .setMessage(String.format("Do you want to check in as '%s'?", page.getTitle()))
        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showCheckinOptions(appData);
                }})
        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Nothing to do here
            }
         }).show();
    }

    /**
     * Checks in at once when there is no method list or TRUSTED is the only method; otherwise the
     * user picks a method.
     */
    private void showCheckinOptions(final AppData appData) {
        final List<DelegateCheckinMethod> checkinMethods = getCheckinMethods(appData);

        if (checkinMethods == null ||
            (checkinMethods.size() == 1 && checkinMethods.get(0) == DelegateCheckinMethod.TRUSTED)
           ) {
            checkInDelegatesChatUser(appData);
        } else {
            showDelegateCheckInMethodSelectionDialog(checkinMethods, appData);
        }
    }

    /**
     * TRUSTED comes first when the festival enables trust auth, and EMAIL is always added last, so
     * the list is [EMAIL] or [TRUSTED, EMAIL].
     */
    private List<DelegateCheckinMethod> getCheckinMethods(AppData appData) {

        List<DelegateCheckinMethod> res = new ArrayList<DelegateCheckinMethod>();

        if (appData.getFestival().isChatAuthByTrustEnabled()) {
            res.add(DelegateCheckinMethod.TRUSTED);
        }

        res.add(DelegateCheckinMethod.EMAIL);

        return res;
    }

    /**
     * The labels are built in the order of methods, so the selected index maps straight back to
     * the method.
     */
    private AlertDialog showDelegateCheckInMethodSelectionDialog(
                    final List<DelegateCheckinMethod> methods, final AppData appData) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.delegateCheckinMethodSelectionDialogTitle);

        List<String> listItems = new ArrayList<String>();

        for (DelegateCheckinMethod checkinMethod : methods) {
            listItems.add(getString(checkinMethod.getDescriptionResId()));
        }

        CharSequence[] items = listItems.toArray(new CharSequence[listItems.size()]);

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInstance, int selectedIndex) {
                onDelegateCheckinMethodSelected(methods.get(selectedIndex), appData);
            }
        });

        builder.setNegativeButton(R.string.cancel, null);
        return builder.show();
    }

    /**
     * Asks the CMS whether the pending email confirmation was completed, using the root app id as
     * the system id. A non-cancelable progress dialog is held in dialog until a callback dismisses
     * it.
     */
    protected void checkEmailVerificationStatus(final String confirmationCode,
                                                final String email,
                                                final AppData appData) {
        final long delegateSystemId = AppState.ROOT_APP_ID;

        RestAdapter restAdapter = new RestAdapter.Builder()
            .setConverter(new StringConverter())
            .setEndpoint(NetworkUtils.serverUrl("https://cms.example"))
            .build();

        CmsService cmsService = restAdapter.create(CmsService.class);

        // indeterminate is true and cancelable is false, so only the Retrofit callbacks can close
        // this dialog.
        dialog = ProgressDialog.show(this,
                                     getString(R.string.delegateEmailVerificationStatusDialogTitle),
                                     getString(R.string.delegateEmailVerificationStatusDialogBody),
                                     true, false, null);

        cmsService.checkEmailConfirmationStatus(delegateSystemId, confirmationCode, email,
                                                new retrofit.Callback<String>() {
            @Override
            public void success(String data, Response response) {
                // Clear the processing indicator
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }

                // The response must be a JSON object with a boolean "confirmed". True clears the
                // pending data and checks in; false keeps it and tells the user. A malformed or
                // incomplete response clears the pending data and shows an error.
                try {
                    JSONObject jsonRoot = new JSONObject(data);
                    boolean confirmed = jsonRoot.getBoolean("confirmed");

                    if (confirmed) {
                        appState.clearEmailConfirmationData();
                        checkInDelegatesChatUser(appData);
                    } else {
                        dialog = showEmailVerificationStatusUnconfirmed();
                    }
                } catch (JSONException e) {
                    appState.clearEmailConfirmationData();
                    showErrorMessage(
                        getString(R.string.delegateEmailVerificationStatusErrorDialogBody));
                    Crashlytics.log(Log.ERROR, TAG, "Email confirmation status check failed: " +
                                    e.getMessage());
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Clear the processing dialog
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;

                    // Show a dialog indicating that the verification status
                    // check failed.
                    dialog = showEmailVerificationStatusCheckFailed();
                }
            }
        });
    }

    /**
     * Yes keeps the pending verification so the next tap on the check-in button polls again; No
     * abandons it.
     */
    protected Dialog showEmailVerificationStatusCheckFailed() {
        return new AlertDialog.Builder(this)
            .setTitle(R.string.error)
            .setMessage(
                R.string.delegateEmailVerificationStatusCheckFailedDialogBody)
            .setPositiveButton(android.R.string.yes, null)
            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    appState.clearEmailConfirmationData();
                }})
            .show();
    }

    /**
     * Same choice as after a failed check: Yes keeps waiting for the emailed confirmation, No
     * abandons the pending verification.
     */
    protected Dialog showEmailVerificationStatusUnconfirmed() {
        return new AlertDialog.Builder(this)
            .setTitle(R.string.delegateEmailVerificationStatusUnconfirmedDialogTitle)
            .setMessage(R.string.delegateEmailVerificationStatusUnconfirmedDialogBody)
            .setPositiveButton(R.string.yes, null)
            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    appState.clearEmailConfirmationData();
                }})
            .show();
    }

    /**
     * TRUSTED checks in immediately; EMAIL first asks for an address to confirm.
     */
    protected void onDelegateCheckinMethodSelected(DelegateCheckinMethod delegateCheckinMethod,
                                                   AppData appData) {
        switch (delegateCheckinMethod) {
        case TRUSTED:
            checkInDelegatesChatUser(appData);
            break;

        case EMAIL:
            showEmailEntryDialog();
            break;

        default:
            break;
        }
    }

    /**
     * The entered text is passed on as typed, without trimming.
     */
    private  Dialog showEmailEntryDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.delegateEmailEntryDialogTitle);
        View contentView = getLayoutInflater().inflate(R.layout.email_entry_view, null);

        final EditText edit = (EditText)contentView.findViewById(R.id.emailEntryViewEmailEditText);
        builder.setView(contentView);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int clickedIndex) {
                requestEmailConfirmation(edit.getText().toString());
            }
        });

        builder.setNegativeButton(R.string.cancel, null);
        return builder.show();
    }

    /**
     * Posts {"email": address} to the CMS for a confirmation email. A failure to build the JSON is
     * logged and ends the call before any dialog or request.
     */
    private void requestEmailConfirmation(final String email) {
        final long delegateSystemId = AppState.ROOT_APP_ID;
        JSONObject jsonRoot = new JSONObject();

        try {
            jsonRoot.put("email", email);
        } catch (JSONException e) {
            Crashlytics.logException(e);
            return;
        }

        RestAdapter restAdapter = new RestAdapter.Builder()
            .setConverter(new StringConverter())
            .setEndpoint(NetworkUtils.serverUrl("https://cms.example"))
            .build();

        CmsService cmsService = restAdapter.create(CmsService.class);

        dialog = ProgressDialog.show(this,
                                     getString(R.string.delegateEmailVerificationRequestDialogTitle),
                                     getString(R.string.delegateEmailVerificationRequestDialogBody),
                                     true, false, null);

        TypedJsonString sendData = new TypedJsonString(jsonRoot.toString());

        cmsService.requestEmailConfirmation(delegateSystemId, sendData, new retrofit.Callback<String>() {

            @Override
            public void success(String data, Response response) {
                // Clear the processing indicator
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }

                // The response must carry a "code"; without it an error is shown and no pending
                // verification is stored.
                String confirmationCode;
                try {
                    JSONObject jsonRoot = new JSONObject(data);
                    confirmationCode = jsonRoot.getString("code");
                } catch (JSONException e) {
                    showErrorMessage(
                        getString(R.string.delegateEmailVerificationRequestErrorDialogBody));
                    Crashlytics.log(Log.ERROR, TAG, "Email confirmation request failed: " +
                                    e.getMessage());
                    return;
                }

                // Storing the code with this page's id and title is what lets a later tap on this
                // page's check-in button poll the status, and lets other pages offer to abandon
                // it.
                appState.setEmailConfirmationData(confirmationCode, email,
                                                  page.getId(), page.getTitle());
                // The festival's email label is used when set; an empty or missing label falls
                // back to delegate_auth_email_label.
                String confirmationEmailLabel = appData.getFestival().getAuthEmailLabel();

                if (confirmationEmailLabel == null ||
                    confirmationEmailLabel.isEmpty()) {

                    confirmationEmailLabel = getString(R.string.delegate_auth_email_label);
                }

                String msg = String.format(
                             getString(R.string.delegateEmailVerificationRequestSuccessDialogBody),
                             confirmationEmailLabel);

                dialog = new AlertDialog.Builder(PageDetailsActivity.this)
                .setTitle(R.string.success)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, null).show();
            }

            @Override
            public void failure(RetrofitError e) {
                // Clear the processing dialog
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;

                    // Show an error message about the failed request
                    showErrorMessage(
                        getString(R.string.delegateEmailVerificationRequestErrorDialogBody));
                }

                Crashlytics.log(Log.ERROR, TAG, "Email confirmation request failed: " +
                                e.getMessage());
            }
        });
    }

    /**
     * Sends this page's tags plus the checkedin tag to the CMS. Null ids are skipped and the tag
     * is appended only if missing: tags [3, null, 7] with checkedin 12 give [3, 7, 12], and [3,
     * 12] stays [3, 12]. Requires the checkedin tag to exist.
     */
    protected void checkInDelegatesChatUser(AppData appData) {
        PageTag checkedInTag = appData.getPageTag("checkedin");
        List<Long> pageTagIds = page.getTagIds();
        JSONArray newPageTagIds = new JSONArray();
        boolean checkedInTagFound = false;

        for (Long tagId : pageTagIds) {
            if (tagId == null) {
                continue;
            }

            if (tagId.longValue() == checkedInTag.getId()) {
                checkedInTagFound = true;
            }

            newPageTagIds.put(tagId);
        }

        if (!checkedInTagFound) {
            newPageTagIds.put(checkedInTag.getId());
        }

        JSONObject pageUpdateObj = new JSONObject();
        try {
            pageUpdateObj.put("tagIds", newPageTagIds);
        } catch (JSONException e) {
            Crashlytics.logException(e);
            Toast.makeText(this, "Check in failed: " + e.toString(),
                           Toast.LENGTH_LONG).show();
            return;
        }

        RestAdapter restAdapter = new RestAdapter.Builder()
            .setConverter(new StringConverter())
            .setEndpoint(NetworkUtils.serverUrl("https://cms.example"))
            .build();

        CmsService cmsService = restAdapter.create(CmsService.class);

        dialog = ProgressDialog.show(this,
                                     getString(R.string.page_details_checkin_progress_title),
                                     getString(R.string.page_details_checkin_progress),
                                     true, false, null);

        // The CMS call takes the app id, the fixed value 54, this page's id and the JSON body, and
        // returns the updated page as a string.
        TypedJsonString sendData = new TypedJsonString(pageUpdateObj.toString());

        cmsService.updatePage(appState.getAppId(), 54, page.getId(), sendData,
                              new retrofit.Callback<String>() {
            @Override
            public void failure(RetrofitError error) {
                Crashlytics.log(Log.ERROR, TAG, "Faield to check-in: " + error.getMessage());

                // Clear the processing indicator
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                    showErrorMessage(getString(R.string.page_details_checkin_failed));
                }
            }

            @Override
            public void success(String data, Response response) {
                // Clear the processing indicator
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }

                onCmsCheckinComplete(data, page, true);
            }
         });
    }

    /**
     * Records the local check-in before parsing, so the user counts as checked in even if the
     * response cannot be parsed. A response body replaces the stored page; without one, the
     * checkedin tag is added locally when publishCheckinStatus is set. The message service then
     * starts for the checked-in page.
     */
    private void onCmsCheckinComplete(String data, Page page, boolean publishCheckinStatus) {
        DelegatesChatCheckInInfo info = new DelegatesChatCheckInInfo();
        info.setSelfPageId(page.getId());
        info.setPageTitle(page.getTitle());
        appState.setDelegatesChatCheckInInfo(info);
        if (chatIcon != null) {
            chatIcon.setImageResource(R.drawable.green_chat_grey_checkmark);
        }
        Page newPage = null;

        if (data == null) {
            if (publishCheckinStatus) {
                PageTag checkedInTag = appData.getPageTag("checkedin");

                if (checkedInTag != null) {
                    page.addTag(checkedInTag.getId());
                    appData.updatePage(page);
                }
            }

            newPage = page;
        } else {
            try {
                newPage = new JsonPage(new JSONObject(data), appData);
                appData.updatePage(newPage);
            } catch (JSONException e) {
                Crashlytics.logException(e);
            }
        }

        DelegateMessagesService service =
            DelegateMessagesService.getInstance(getApplicationContext());
        service.start(newPage.getId(), newPage.getTitle());
    }

    /**
     * Sends this page's tags without the checkedin tag: [3, 12, 7] with checkedin 12 gives [3, 7].
     * Null ids are dropped here too.
     */
    protected void checkOutDelegatesChatUser(AppData appData) {
        PageTag checkedInTag = appData.getPageTag("checkedin");
        List<Long> pageTagIds = page.getTagIds();
        JSONArray newPageTagIds = new JSONArray();

        for (Long tagId : pageTagIds) {
            if (tagId == null) {
                continue;
            }

            if (tagId.longValue() == checkedInTag.getId()) {
                continue;
            }

            newPageTagIds.put(tagId);
        }

        JSONObject pageUpdateObj = new JSONObject();
        try {
            pageUpdateObj.put("tagIds", newPageTagIds);
        } catch (JSONException e) {
            Crashlytics.logException(e);
            Toast.makeText(this, "Check out failed: " + e.toString(),
                           Toast.LENGTH_LONG).show();
            return;
        }

        RestAdapter restAdapter = new RestAdapter.Builder()
            .setConverter(new StringConverter())
            .setEndpoint(NetworkUtils.serverUrl("https://cms.example"))
            .build();

        CmsService cmsService = restAdapter.create(CmsService.class);

        dialog = ProgressDialog.show(this,
                                     getString(R.string.page_details_checkout_progress_title),
                                     getString(R.string.page_details_checkout_progress),
                                     true, false, null);

        TypedJsonString sendData = new TypedJsonString(pageUpdateObj.toString());

        cmsService.updatePage(appState.getAppId(), 54, page.getId(), sendData,
                              new retrofit.Callback<String>() {
            @Override
            public void failure(RetrofitError error) {
                Crashlytics.log(Log.ERROR, TAG, "Faield to check-out: " + error);

                // Clear the processing indicator
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                    showErrorMessage(getString(R.string.page_details_checkout_failed));
                }
            }

            @Override
            public void success(String data, Response response) {
                // Clear the processing indicator
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }

                onCmsCheckoutComplete(data, page);
            }
        });
    }

    /**
     * Clears the local check-in and greys the chat icon before updating the page. A response body
     * replaces the stored page; without one the tag is removed locally. The message service is
     * stopped afterwards.
     */
    private void onCmsCheckoutComplete(String data, Page page) {
        appState.setDelegatesChatCheckInInfo(null);
        if (chatIcon != null) {
            chatIcon.setImageResource(R.drawable.chat_grey);
        }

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

        DelegateMessagesService service =
            DelegateMessagesService.getInstance(getApplicationContext());
        service.stop();
    }

    /**
     * Not kept in the dialog field, so the progress dialog handling and onDestroy do not touch it.
     */
    protected void showErrorMessage(String message) {
        new AlertDialog.Builder(this)
        .setTitle(R.string.error)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
         }).show();
    }

    /**
     * Decides per function whether this page has what the button needs; a null or unlisted
     * function gives false. For ASSOCIATED_EVENTS it also records the button title for the linked
     * events tab.
     */
    private boolean hasInfoForButton(IDetailButton button, AppData appData) {
        boolean res = false;
        IDetailButton.Function function = button.getFunction();

        if (function != null) {
            Festival festival = appData.getFestival();

            switch (function) {
            case LINK:
                URL url = page.getUrl();
                res = (url != null);
                break;

            case FREE:
                res = page.isFree();
                break;

            case MAP:
                Place place = page.getPlace();
                if (place != null) {
                    res = !(Double.isNaN(place.getLatitude()) ||
                            Double.isNaN(place.getLongitude()));
                }
                break;

            case NOTES:
                res = festival.featureEnabled(Festival.Feature.MOBILE_NOTES);
                break;

            case TWITTER_SHARE:
                String msg  = page.getTweetMessage();
                res = (msg != null && !msg.isEmpty());
                break;

            case EMAIL_US:
                String email = page.getEmailRecipient();
                res = (email != null && !email.isEmpty());
                break;

            case TICKET_WEBSITE:
                res = (page.getTicketUrl() != null);
                break;

            case TICKET_PHONE:
                String ticketPhoneNumber = page.getTicketPhoneNumber();
                res = (ticketPhoneNumber != null && !ticketPhoneNumber.isEmpty());
                break;

            // Only per-page chat gets a button here; for delegates chat this check returns false.
            case CHAT:
                if (chatType == PageListButtonConfig.ChatType.PER_PAGE) {
                    res = true;
                }
                break;

            case FAVORITE:
                res = isFavoritePagesFeatureEnabled();
                break;

            // Check-in is offered while nobody is checked in, and check-out on one's own page.
            case CHECKIN_ATTENDEE:
                DelegatesChatCheckInInfo checkIn = appState.getDelegatesChatCheckInInfo();
                res = checkIn == null || checkIn.getSelfPageId() == page.getId();
                break;

            case ASSOCIATED_EVENTS:
                res = hasLinkedEvents();

                if (res) {
                    linkedEventsButtonTitle = button.getTitle();
                }
                break;

            default:
                break;
            }
        }

        return res;
    }

    /**
     * Groups the buttons that have data by position. An available ASSOCIATED_EVENTS button only
     * sets a flag for the linked events tab. Hashtable rejects null keys, so each grouped button
     * needs a position.
     */
    private Map<IDetailButton.Position, List<IDetailButton>>
                            splitDetailButtons(List<IDetailButton> detailButtons,
                                               AppData appData) {

        Map<IDetailButton.Position, List<IDetailButton>> res =
            new Hashtable<IDetailButton.Position, List<IDetailButton>>();

        for (IDetailButton button : detailButtons) {
            if (hasInfoForButton(button, appData)) {
                if (button.getFunction() == IDetailButton.Function.ASSOCIATED_EVENTS) {
                    associatedEventsButtonPresent = true;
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
     * Computed once per activity from the festival features; needs appData to be loaded.
     */
    private boolean isFavoritePagesFeatureEnabled() {
        if (this.favoritePagesFeatureEnabled == null) {
            Festival festival = appData.getFestival();
            favoritePagesFeatureEnabled =
                festival.featureEnabled(Festival.Feature.FAVORITE_PAGES);
        }

        return favoritePagesFeatureEnabled;
    }

    /**
     * Computed once from the page's related event ids; an empty or missing array means no linked
     * events.
     */
    private boolean hasLinkedEvents() {
        if (linkedEventsEnabled == null) {
            long[] relatedEventIds = page.getRelatedEventIds();
            linkedEventsEnabled = (relatedEventIds != null && relatedEventIds.length > 0);
        }

        return linkedEventsEnabled;
    }
}
