/*
 * Wraps a festival's JSON configuration and exposes it through the Festival interface, reading
 * each value from the inherited json field through AbstractJsonObject helpers on every call. Most
 * getters map one key to one value. A few combine keys with the current time (check-in and contest
 * time ranges), with the app's languages (the photo share message) or with a bundled asset
 * (children places). Two results are cached in instance fields: the feature list, and the children
 * places, which uses a shared empty-list sentinel to remember a failed asset read. Nested JSON for
 * the parent festival and for child entries is wrapped again, as JsonFestival and the nested
 * JsonChild.
 */
package com.miretra.mea2.models;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.miretra.util.JSONUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The appData given here is passed on to every wrapper this class creates (images, children,
 * parent), so nested objects see the same app-level data.
 */
public class JsonFestival extends AbstractJsonObject implements Festival
{
    /**
     * Keys for the alert and authentication strings read by the getters in the second half of the
     * class.
     */
    private static final String ALERT_CODE = "alertCode";
    private static final String PASSWORD_ALERT_TITLE = "passwordAlertTitle";
    private static final String AUTH_TYPE = "authType";
    private static final String AUTH_SKIP = "authSkip";
    private static final String AUTH_PAGE_TAG_ID = "authPageTagId";
    private static final String AUTH_UPLOAD_AVATAR_LABEL = "authUploadAvatarLabel";
    private static final String AUTH_SELF_CHOICE_CONFIRM_MESSAGE = "authSelfChoiceConfirmMessage";
    private static final String AUTH_SELF_CHOICE_MESSAGE = "authSelfChoiceMessage";
    private static final String AUTH_ASK_FOR_EMAIL = "authAskForEmail";
    private static final String AUTH_SHOW_ME_LABEL = "authShowMeLabel";
    private static final String AUTH_LOGOUT_LABEL = "authLogoutLabel";
    private static final String AUTH_EMAIL_PENDING_VERIFICATION_MESSAGE = "authEmailPendingVerificationMessage";
    private static final String AUTH_EMAIL_LABEL = "authEmailLabel";
    private static final String AUTH_LOGIN_LABEL = "authLoginLabel";
    private static final String AUTH_WELCOME_MESSAGE = "authWelcomeMessage";
    private static final String AUTH_LINKEDIN_LABEL = "authLinkedInLabel";
    private static final String AUTH_FACEBOOK_LABEL = "authFacebookLabel";
    private static final String AUTH_GUEST_LABEL = "authGuestLabel";
    private static final String AUTH_PASSWORD_LABEL = "authPasswordLabel";
    private static final String AUTH_USERNAME_LABEL = "authUsernameLabel";
    private static final String AUTH_FAILURE_MESSAGE = "authFailureMesage";
    private static final String AUTH_LOGIN_PREAMBLE = "authLoginPreamble";

    public static final String ANDROID_ASSET = "androidAsset";
    public static final String ARTEZ_EVENT_ID = "artezEventId";
    private static final String LANDING_SCREENS = "landingScreens";

    /**
     * Placeholder swapped for a language code in ADHOC_L_FRAME_IT_CAM_SHARING_MESSAGE: "fr" turns
     * the template into "l.frameItCam.fr.sharingMessage".
     */
    public static final String ADHOC_LANGUAGE="{lan}";

    public static final String ADHOC_DEFAULT_CHILD_APP = "defaultChildApp";

    public static final String ADHOC_ANDROID_APP_TYPE = "customAppType";
    public static final String ADHOC_ANDROID_SEQUENTIAL_PAGE_CONTROLS_POSITION = "AndroidSequentialPageControlsPosition";
    public static final String ADHOC_ANDROID_LAUNCH_VIDEOS_OUTSIDE = "androidLaunchVideosOutsideWebView";
    public static final String ADHOC_APP_AUTOSELECT_TIMEOUT = "appAutoselectTimeout";
    public static final String ADHOC_ACTIVE_WELCOME_PAGE = "activeWelcomePage";
    public static final String ADHOC_ALWAYS_CHOOSE_CHILDREN_ON_STARTUP = "alwaysChooseChildrenOnStartup";
    public static final String ADHOC_ALWAYS_CHOOSE_DEFAULT_CHILD_APP = "alwaysChooseDefaultChildApp";
    public static final String ADHOC_BUTTON_TITLE_COLOR = "ButtonTitleColour";
    public static final String ADHOC_ENABLE_CHAT_AUTH_BY_TRUST = "enableChatAuthByTrust";

    public static final String ADHOC_L_FRAME_IT_CAM_SHARING_MESSAGE="l.frameItCam.{lan}.sharingMessage";

    public static final String ADHOC_SURVEY_FINISHED_HTML_PATTERN = "androidSurveyFinishedHTMLPattern";
    public static final String ADHOC_SURVEYS_ALERT_MESSAGE = "surveysAlertMessage";
    public static final String ADHOC_SURVEYS_ALERT_TITLE = "surveysAlertTitle";
    public static final String WELCOME_AUTO_CONTINUE_SECONDS = "welcomeAutoContinueSeconds";


    /**
     * Shared parser for the check-in and contest range bounds. The trailing Z expects a numeric
     * offset such as +0000 or -0500 after the seconds, and text that doesn't match raises
     * ParseException.
     */
    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat UTC_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    private static final String TAG = JsonFestival.class.getName();

    private static final String PARENT = "parent";
    public JsonFestival(JSONObject json, AppData appData)
    {
        super(json, appData);
    }

    public long getId()
    {
        return getLong("id");
    }

    /**
     * Reads the value as a base-16 number, so "FF0000" gives 16711680. A leading '#' throws
     * NumberFormatException, and so does an eight-digit ARGB value starting with 8 to F, because
     * it exceeds Integer's range. Both cases give null.
     */
    @Override
    public Integer getButtonTitleColour() {
        Integer result = null;
        if (JSONUtils.hasValidProperty(json, ADHOC_BUTTON_TITLE_COLOR)) {
            try {
                // Parse the string as hex
                result = Integer.valueOf(json.getString(ADHOC_BUTTON_TITLE_COLOR), 16);
            }
            catch (JSONException | NumberFormatException e1) {
                // Silently ignore -> if the colour is not valid we do not apply it
            }
        }
        return result;
    }

    /**
     * Returns the stored text as is or null; no check is made against any set of allowed
     * positions.
     */
    @Override
    public String getAndroidSequentialPageControlsPosition() {
        String result = null;
        if (JSONUtils.hasValidProperty(json, ADHOC_ANDROID_SEQUENTIAL_PAGE_CONTROLS_POSITION)) {
            try {
                result = json.getString(ADHOC_ANDROID_SEQUENTIAL_PAGE_CONTROLS_POSITION);
            }
            catch (JSONException e) {
                // Silently ignore -> we will use the default step position
            }
        }
        return result;
    }

    /**
     * Copies "localizations" one element at a time. A JSONException, whether from a missing key or
     * an element that can't be read as a string, discards what was copied and returns the default
     * pair. An empty array gives an empty result, not the default.
     */
    public String[] getLanguages()
    {
        String[] languages;
        try
        {
            JSONArray array = json.getJSONArray("localizations");
            languages = new String[array.length()];
            for (int i = 0; i < languages.length; i++)
                languages[i] = array.getString(i);
        }
        catch (JSONException e)
        {
            languages = new String[]{"en", "fr"}; // default languages
        }
        return languages;
    }

    public Theme getTheme()
    {
        return Theme.parse(getString("theme"));
    }

    public List<Image> getSplashScreenBackgrounds()
    {
        return getFilteredAndroidImages("splashScreens");
    }

    /**
     * Keeps only entries whose androidAsset is the integer 1. It skips null entries, entries
     * failing hasValidProperty and entries with any other flag value. A flag that can't be read as
     * an int is logged and skipped without ending the loop. Shared by the splash and landing
     * screen getters.
     */
    private List<Image> getFilteredAndroidImages(String property)
    {
        List<Image> resImageList = new ArrayList<>();
        for (JSONObject jobj : getObjectIteratorProperty(property))
        {
            if (jobj != null)
            {
                if (JSONUtils.hasValidProperty(jobj, ANDROID_ASSET))
                {
                    try
                    {
                        if (jobj.getInt(ANDROID_ASSET) == 1)
                        {
                            resImageList.add(new JsonImage(jobj, appData));
                        }
                    }
                    catch (JSONException e)
                    {
                        Log.w(TAG, "Failed to check 'androidAsset' image property", e);
                    }
                }
            }
        }
        return resImageList;
    }

    public Image getIcon()
    {
        return getImage("icon");
    }

    public List<Image> getLandingScreenBackgrounds()
    {
        return getFilteredAndroidImages(LANDING_SCREENS);
    }

    public URL getRssURL()
    {
        return getURL("rssFeed");
    }

    public String getPackage()
    {
        return getString("package");
    }

    /**
     * Compares with ==, so it matches the same value that Feature.parse returned for the JSON
     * name. It returns false when no features were parsed.
     */
    public boolean featureEnabled(Festival.Feature checkFeature) {
        boolean result = false;
        if (getFestivalFeatures() != null) {
            for (Festival.Feature feature : getFestivalFeatures()) {
                if (feature == checkFeature) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Lazy cache for getFestivalFeatures; once filled it is reused for this object's lifetime, so
     * later edits to json are not seen.
     */
    private List<Festival.Feature> featureList;
    public List<Festival.Feature> getFestivalFeatures() {
        if (featureList == null) {
            try {
                // Assigned before parsing so that every exit, including the early return and the
                // JSONException path, leaves a non-null list cached. A read error keeps the
                // features parsed up to that point.
                featureList = new ArrayList<>();
                JSONArray jsonFeatures = getJSONArrayValueOrNull(FEATURES);
                if (jsonFeatures == null) {
                    return featureList;
                }
                for (int ix = 0; ix < jsonFeatures.length(); ix++) {
                    // Names that Feature.parse maps to null are dropped, so unknown feature names
                    // in the JSON are ignored.
                    Festival.Feature feature = Festival.Feature.parse(jsonFeatures.getString(ix));
                    if (feature != null) {
                        featureList.add(feature);
                    }
                }
            } catch (JSONException e) {
                return featureList;
            }
        }
        return featureList;
    }

    public String getFacebookAppId()
    {
        return getString("facebookAppId");
    }

    public long getCheckinMovingInterval()
    {
        // Passes 60 as the fallback for checkinMovingInterval; the stationary interval and
        // lifetime below follow the same pattern with 300 and 600.
        return getLong("checkinMovingInterval", 60L);
    }

    public long getCheckinStationaryInterval()
    {
        return getLong("checkinStationaryInterval", 300L);
    }

    public long getCheckinLifetime()
    {
        return getLong("checkinLifetime", 600L);
    }

    /**
     * Each element needs "start" and "end" strings in UTC_FORMAT. The catch-all handler stops at
     * the first bad element or at a missing array. With three ranges where the second is
     * malformed, only the first is returned. Ranges are parsed again on every call.
     */
    public List<TimeRange> getCheckinTimeRanges()
    {
        List<TimeRange> timeRanges = new ArrayList<>();
        try
        {
            JSONArray jsonTimeRanges = json.getJSONArray("checkinTimeRanges");
            for (JSONObject timeRange : new JsonObjectArrayIterator(jsonTimeRanges))
            {
                Date start = UTC_FORMAT.parse(timeRange.getString("start"));
                Date end = UTC_FORMAT.parse(timeRange.getString("end"));
                timeRanges.add(new TimeRange(start, end));
            }
        }
        catch (Exception e)
        {
            // silently ignore -> keep the time ranges parsed so far
        }
        return timeRanges;
    }

    public DateTimeZone getTimezone()
    {
        String timezone = getString("timezone");
        // A missing key gives null. An ID that Joda doesn't recognise makes forID throw
        // IllegalArgumentException, which is not caught here.
        return timezone != null ? DateTimeZone.forID(timezone) : null;
    }

    public List<Festival.Child> getChildren()
    {
        List<Festival.Child> children = new ArrayList<>();
        try
        {
            // Without the key the list stays empty; if reading fails partway, the children built
            // so far are kept.
            if (json.has("children"))
            {
                for (JSONObject child : new JsonObjectArrayIterator(json.getJSONArray("children")))
                    children.add(new JsonChild(child, appData));
            }
        }
        catch (JSONException e)
        {
            // silently ignore -> a festival without children is valid
        }
        return children;
    }

    public String getTitle()
    {
        return getString("title");
    }

    public String getSubtitle() { return getString("subtitle"); }

    public String getShortTitle()
    {
        return getString("shortTitle");
    }

    public String getDescription()
    {
        return getString("description");
    }

    public URL getURL()
    {
        return getURL("url");
    }

    public String getAdmission()
    {
        return getString("admission");
    }

    public String getDirections()
    {
        return getString("directions");
    }

    public URL getTicketURL()
    {
        return getURL("ticketUrl");
    }

    public String getTicketPhoneNumber()
    {
        return getString("ticketPhoneNumber");
    }

    public String getTicketDescription()
    {
        return getString("ticketDescription");
    }

    public String getTweetMessage()
    {
        return getString("tweetMessage");
    }

    public String getFacebookShareMessage()
    {
        return getString("facebookShareMessage");
    }

    public URL getFacebookShareURL()
    {
        return getURL("facebookShareUrl");
    }

    /**
     * Unlike the splash and landing screens, maps are not filtered on androidAsset; only null
     * entries are skipped.
     */
    public List<Image> getMaps()
    {
        List<Image> resImageList = new ArrayList<>();
        for (JSONObject jobj : getObjectIteratorProperty(MAPS))
        {
            if (jobj != null)
            {
                resImageList.add(new JsonImage(jobj, appData));
            }
        }
        return resImageList;
    }

    /**
     * Both bounds are exclusive, so at exactly a range's start or end instant the check fails.
     * Calendar.getInstance(...).getTime() is the current instant, so the locale doesn't change the
     * result.
     */
    public boolean isCheckinEnabled()
    {
        Date today = Calendar.getInstance(Locale.US).getTime();
        for (TimeRange eachTimeRange : getCheckinTimeRanges())
        {
            if (today.after(eachTimeRange.getStart()) && today.before(eachTimeRange.getEnd()))
            {
                return true;
            }
        }
        return false;
    }

    public String getCheckinUnavailable()
    {
        return getString("checkinUnavailable");
    }
    public String getCheckinNotCheckedIn()
    {
        return getString("checkinNotCheckedIn");
    }
    public String getCheckinAnonymousMessage()
    {
        return getString("checkinAnonymousMessage");
    }
    public String getCheckinFacebookMessage()
    {
        return getString("checkinFacebookMessage");
    }
    public String getCheckinFacebookShareMessage()
    {
        return getString("checkinFacebookShareMessage");
    }
    public URL getCheckinFacebookShareUrl()
    {
        return getURL("checkinFacebookShareUrl");
    }

    public boolean isSouvenirCamContestEnabled()
    {
        // If "0", there is no contest
        int souvenirCamContest = getInt("souvenirCamContest");
        // Only a positive souvenirCamContest value can enable the contest; zero or a negative
        // value returns false at once.
        if (souvenirCamContest > 0)
        {
            Date today = Calendar.getInstance(Locale.US).getTime();
            JsonObjectArrayIterator jobjectIterator = getObjectIteratorProperty("souvenirCamContestTimeRanges");

            boolean timeRangesAreSpecified = false;
            for (JSONObject jObject : jobjectIterator)
            {
                // Set for every element, even one that later fails to parse. If every range is
                // malformed, the contest is disabled rather than enabled at any time.
                timeRangesAreSpecified = true;
                try
                {
                    Date start = UTC_FORMAT.parse(jObject.getString("start"));
                    Date end = UTC_FORMAT.parse(jObject.getString("end"));

                    // Exclusive bounds as in isCheckinEnabled; the first range containing the
                    // current instant returns true at once.
                    if (today.after(start) && today.before(end))
                        return true;
                }
                catch (ParseException | JSONException e)
                {
                    Log.e(TAG, "Could not parse souvenir cam contest time range", e);
                    Crashlytics.logException(e);
                }
            }

            // if there are no time ranges, contest is enabled at any time
            // otherwise, show the contest if currently within one of the time ranges above
            return !timeRangesAreSpecified;
        }
        else
        {
            return false;
        }
    }

    public String getSouvenirCamContestDestinationEmail()
    {
        return getString("souvenirCamContestDestinationEmail");
    }

    public String getSouvenirCamContestButtonText()
    {
        return getString("souvenirCamContestButtonText");
    }

    public String getSouvenirCamContestEmailSubject()
    {
        return getString("souvenirCamContestEmailSubject");
    }

    public String getSouvenirCamContestEmailBody()
    {
        return getString("souvenirCamContestEmailBody");
    }

    public String getChildSelectionHeading()
    {
        return getString("childSelectionHeading");
    }
    public String getChildSelectionDescription()
    {
        return getString("childSelectionDescription");
    }


    public URL getExternalMapURL()
    {
        return getURL("externalMapUrl");
    }

    public Image getCheckinAnonymousMarker()
    {
        return getImage("checkinAnonymousMarker");
    }


    /**
     * Builds a new JsonFestival around the nested "parent" object on each call, sharing this
     * instance's appData. An absent or JSON-null parent gives null. A parent that isn't an object
     * is logged, sent to Crashlytics and also gives null.
     */
    public Festival getParent()
    {
        try
        {
            if (json.has(PARENT) && !json.isNull(PARENT))
            {
                return new JsonFestival(json.getJSONObject(PARENT), appData);
            }
        }
        catch (JSONException e)
        {
            Log.e(TAG, "Error parsing property: " + PARENT);
            Crashlytics.logException(e);
        }
        return null;
    }

    public boolean shouldDisplayButtonLabels()
    {
        // Only the value 1 turns labels on; 0, 2 or anything else gives false.
        return getLong("displayButtonTitles", 0) == 1;
    }

    public String getPassword()
    {
        return getString("password", null);
    }

    public Date getWhamCityLightsStart()
    {
        return getDatetime("whamCityLightsStart");
    }

    public Date getWhamCityLightsEnd()
    {
        return getDatetime("whamCityLightsEnd");
    }

    public String getWhamCityLightsUnavailableMessageEnglish()
    {
        return getString("whamCityLightsUnavailableMessage_en");
    }

    public String getWhamCityLightsUnavailableMessageFrench()
    {
        return getString("whamCityLightsUnavailableMessage_fr");
    }

    @Override
    public String getArtezEventId()
    {
        return getString(ARTEZ_EVENT_ID, null);
    }

    @Override
    public long getLandingScreenBackgroundsHash() {
        return getPropertyHash(LANDING_SCREENS);
    }

    @Override
    public boolean isActiveWelcomePageEnabled() {
        return getBoolean(ADHOC_ACTIVE_WELCOME_PAGE, false);
    }

    /**
     * Returns -1 when the key is missing, empty, an empty list or "closest". Otherwise the text must
     * be a decimal id: "42" gives 42; of a list of ids, [42, 43], the first is taken.
     */
    @Override
    public long getDefaultChildApp() {
        // The default children can be encoded in json as id list or 'closest' label -> here we
        // only care for the child festival that needs to be auto-launched on App start
        long result = DEFAULT_CHILD_CLOSEST;
        final long[] appIds = getLongArray(ADHOC_DEFAULT_CHILD_APP);
        final String appId = getString(ADHOC_DEFAULT_CHILD_APP);
        // The list form wins: when getLongArray finds one, the string form is not consulted even
        // if it also reads as a number.
        if (appIds != null) {
            result = appIds.length > 0 ? appIds[0] : DEFAULT_CHILD_CLOSEST;
        } else if (appId != null && !appId.isEmpty() && appId.compareTo("closest") != 0) {
            // A string other than "closest" that isn't a decimal number, such as "auto", makes
            // parseLong throw NumberFormatException to the caller.
            result = Long.parseLong(appId);
        }
        return result;
    }

    @Override
    public int getAppAutoselectTimeout() {
        return getInt(ADHOC_APP_AUTOSELECT_TIMEOUT, 0);
    }

    @Override
    public boolean isAlwaysChooseChildrenOnStartup() {
        return getBoolean(ADHOC_ALWAYS_CHOOSE_CHILDREN_ON_STARTUP, false);
    }

    @Override
    public boolean isAlwaysChooseDefaultChildApp() {
        return getBoolean(ADHOC_ALWAYS_CHOOSE_DEFAULT_CHILD_APP, false);
    }

    @Override
    public boolean isChatAuthByTrustEnabled() {
        return getBoolean(ADHOC_ENABLE_CHAT_AUTH_BY_TRUST, false);
    }

    /**
     * Tries each app language in order and returns the first that has a valid entry. With
     * languages {"fr","en"}, it checks "l.frameItCam.fr.sharingMessage" and then
     * "l.frameItCam.en.sharingMessage". Without appData, or with a null or empty language array,
     * only English is tried. It returns null when no language matches.
     */
    @Override
    public String getPhotoShareMessage()
    {
        String[] languages = null;
        if (appData != null)
        {
            languages = appData.getLanguages();
        }
        if (languages == null || languages.length < 1)
        {
            languages = new String[]{"en"};
        }
        for (String lan : languages)
        {
            String modifiedKey = ADHOC_L_FRAME_IT_CAM_SHARING_MESSAGE.replace(ADHOC_LANGUAGE, lan);
            if (hasValidProperty(modifiedKey))
            {
                return getString(modifiedKey);
            }
        }
        return null;
    }

    // Enable caching of the (parsed) results in the json child places file
    private static final List<IFestivalPlacesCoordinates> NO_CHILDREN_PLACES_DEFINED = new ArrayList<>();
    /**
     * Holds one of three states: null (not loaded yet), the shared sentinel (the asset couldn't be
     * opened or read) or the parsed list. The checks use ==, so the sentinel is told apart from an
     * empty list parsed from the file.
     */
    private List<IFestivalPlacesCoordinates> childrenPlaces;

    @Override
    public List<IFestivalPlacesCoordinates> getChildrenPlaces(Context context) {
        // A failed read is remembered, so later calls return null without opening the asset again.
        if (childrenPlaces == NO_CHILDREN_PLACES_DEFINED) {
            return null; // No places json file could be read before, do not try it again
        }
        if (childrenPlaces == null) {
            try { // Create the list once, from the json places asset
                Type type = new TypeToken<ArrayList<GsonFestivalPlacesCoordinates>>() {}.getType();
                // The file name embeds the festival id: id 42 gives "childrenPlaces42.json" among
                // the app's assets.
                String filename = String.format("childrenPlaces%s.json", getId());
                InputStreamReader reader = new InputStreamReader(context.getAssets().open(filename));
                // Parse the declared list and store it locally; the asset is closed either way
                try {
                    childrenPlaces = new Gson().fromJson(reader, type);
                } finally {
                    reader.close();
                }
            }
            catch (IOException e) {
                // Covers a missing asset as well as read and close errors. The sentinel is shared
                // by all instances but never returned to callers, since every return path maps it
                // to null.
                childrenPlaces = NO_CHILDREN_PLACES_DEFINED;
            }
        }
        return childrenPlaces == NO_CHILDREN_PLACES_DEFINED ? null : childrenPlaces;
    }

    @Override
    public String getAlertCode() {
        return getString(ALERT_CODE);
    }

    @Override
    public String getAuthLoginPreamble() {
        return getString(AUTH_LOGIN_PREAMBLE);
    }

    @Override
    public String getAuthFailureMessage() {
        return getString(AUTH_FAILURE_MESSAGE);
    }


    @Override
    public String getAuthUserNameLabel() {
        return getString(AUTH_USERNAME_LABEL);
    }

    @Override
    public String getAuthPasswordLabel() {
        return getString(AUTH_PASSWORD_LABEL);
    }

    @Override
    public String getAuthGuestLabel() {
        return getString(AUTH_GUEST_LABEL);
    }

    @Override
    public String getAuthFacebookLabel() {
        return getString(AUTH_FACEBOOK_LABEL);
    }

    @Override
    public String getAuthLinkedInLabel() {
        return getString(AUTH_LINKEDIN_LABEL);
    }

    @Override
    public String getAuthWelcomeMessage() {
        return getString(AUTH_WELCOME_MESSAGE);
    }

    @Override
    public String getAuthLoginLabel() {
        return getString(AUTH_LOGIN_LABEL);
    }

    @Override
    public String getAuthEmailLabel() {
        return getString(AUTH_EMAIL_LABEL);
    }

    @Override
    public String getAuthEmailPendingVerificationMessage() {
        return getString(AUTH_EMAIL_PENDING_VERIFICATION_MESSAGE);
    }

    @Override
    public String getAuthLogoutLabel() {
        return getString(AUTH_LOGOUT_LABEL);
    }

    @Override
    public String getAuthShowMeLabel() {
        return getString(AUTH_SHOW_ME_LABEL);
    }

    @Override
    public String getAuthSelfChoiceMessage() {
        return getString(AUTH_SELF_CHOICE_MESSAGE);
    }

    @Override
    public String getAuthSelfChoiceConfirmMessage() {
        return getString(AUTH_SELF_CHOICE_CONFIRM_MESSAGE);
    }

    @Override
    public String getAuthUploadAvatarLabel() {
        return getString(AUTH_UPLOAD_AVATAR_LABEL);
    }

    @Override
    public long getAuthPageTagId() {
        return getLong(AUTH_PAGE_TAG_ID);
    }

    @Override
    public boolean isAuthSkip() {
        // Only 1 means skip; isAuthAskForEmail applies the same rule to its own key.
        return getInt(AUTH_SKIP) == 1;
    }

    @Override
    public AuthType getAuthType() {
        return AuthType.parse(getString(AUTH_TYPE));
    }


    @Override
    public String getPasswordAlertTitle() {
        return getString(PASSWORD_ALERT_TITLE);
    }


    private static final String LEADERBOARD = "leaderboard";

    @Override
    public List<LeaderboardItem> getLeaderboard() {
        // The property's text is parsed by Gson as a JSON array of GsonLeaderboardItem on every
        // call. A missing property gives null rather than an empty list.
        final String value = getString(LEADERBOARD, null);
        List<LeaderboardItem> result = null;
        if (value != null) {
            Type type = new TypeToken<ArrayList<GsonLeaderboardItem>>() {}.getType();
            result = new Gson().fromJson(value, type);
        }
        return result;
    }

    @Override
    public boolean isAuthAskForEmail() {
        return getInt(AUTH_ASK_FOR_EMAIL) == 1;
    }

    @Override
    public int getWelcomeAutoContinueSeconds() {
        // Passes 3 as the fallback for the auto-continue delay.
        return getInt(WELCOME_AUTO_CONTINUE_SECONDS, 3);
    }

    @Override
    public String getSurveysAlertTitle() {
        return getString(ADHOC_SURVEYS_ALERT_TITLE);
    }

    @Override
    public String getSurveysAlertMessage() {
        return getString(ADHOC_SURVEYS_ALERT_MESSAGE);
    }

    @Override
    public String getSurveyFinishedHTMLPattern() {
        return getString(ADHOC_SURVEY_FINISHED_HTML_PATTERN, null);
    }

    @Override
    public boolean isAndroidLaunchVideosOutside() {
        return getBoolean(ADHOC_ANDROID_LAUNCH_VIDEOS_OUTSIDE, false);
    }

    @Override
    public AppType getAppType() {
        final String value = getString(ADHOC_ANDROID_APP_TYPE, null);
        // AppType.parse receives null when customAppType is absent; that method decides what null
        // maps to.
        return AppType.parse(value);
    }


    private static final String MAPS = "maps";
    public static final String FEATURES = "features";

    /**
     * Wraps one element of the "children" array and is built by getChildren. It reads its own id,
     * title, average place coordinates and images from that element.
     */
    public static class JsonChild extends AbstractJsonObject implements Festival.Child
    {
        protected JsonChild(JSONObject json, AppData appData)
        {
            super(json, appData);
        }

        public long getId()
        {
            return getLong("id");
        }

        /**
         * The average coordinates come straight from avgPlaceLatitude and avgPlaceLongitude;
         * nothing here computes them from places.
         */
        public double getAveragePlaceLatitude()
        {
            return getDouble("avgPlaceLatitude");
        }

        public double getAveragePlaceLongitude()
        {
            return getDouble("avgPlaceLongitude");
        }

        public String getTitle()
        {
            return getString("title");
        }

        /**
         * Returns the title, so any display that relies on toString shows the child's title.
         */
        public String toString()
        {
            return getTitle();
        }

        /**
         * Unlike JsonFestival's version, no androidAsset filter is applied; every non-null splash
         * entry becomes an image.
         */
        public List<Image> getSplashScreenBackgrounds()
        {
            List<Image> splashes = new ArrayList<>();
            for (JSONObject jobj : getObjectIteratorProperty("splashScreens"))
            {
                if (jobj != null)
                {
                    splashes.add(new JsonImage(jobj, appData));
                }
            }
            return splashes;
        }

        /**
         * Builds the same unfiltered list as the splash screens, from the LANDING_SCREENS key.
         */
        public List<Image> getLandingScreenBackgrounds()
        {
            List<Image> backgrounds = new ArrayList<>();
            for (JSONObject jobj : getObjectIteratorProperty(LANDING_SCREENS))
            {
                if (jobj != null)
                {
                    backgrounds.add(new JsonImage(jobj, appData));
                }
            }
            return backgrounds;
        }
    }
}
