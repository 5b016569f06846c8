/*
 * Wraps one button's JSON object and exposes its fields through the Button interface, reading
 * values through the inherited AbstractJsonObject accessors each time a getter is called. Every
 * function-specific setting comes from the single "config" key, which is turned into a config
 * object in one of two ways. Either the nested JSONObject is handed to a Json*Config wrapper along
 * with appData, or its string form is parsed by Gson into a Gson*Config class. Filters and detail
 * buttons are rebuilt on every call, while targets are parsed once and then cached in a field. In
 * the filter, page-list, map and more-button paths, parse errors go to Crashlytics and produce
 * null or a partial list instead of an exception.
 */
package com.miretra.mea2.models;

import android.graphics.Color;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.miretra.mea2.models.configurations.AlertsButtonConfig;
import com.miretra.mea2.models.configurations.ArtezButtonConfig;
import com.miretra.mea2.models.configurations.CalendarButtonConfig;
import com.miretra.mea2.models.configurations.GsonMapButtonConfig;
import com.miretra.mea2.models.configurations.GsonMoreButtonConfig;
import com.miretra.mea2.models.configurations.GsonPageListButtonConfig;
import com.miretra.mea2.models.configurations.JsonArtezButtonConfig;
import com.miretra.mea2.models.configurations.JsonCalendarButtonConfig;
import com.miretra.mea2.models.configurations.JsonLinkButtonConfig;
import com.miretra.mea2.models.configurations.JsonPageButtonConfig;
import com.miretra.mea2.models.configurations.JsonQuizButtonConfig;
import com.miretra.mea2.models.configurations.JsonRssButtonConfig;
import com.miretra.mea2.models.configurations.JsonScannerButtonConfig;
import com.miretra.mea2.models.configurations.LinkButtonConfig;
import com.miretra.mea2.models.configurations.MapButtonConfig;
import com.miretra.mea2.models.configurations.MoreButtonConfig;
import com.miretra.mea2.models.configurations.PageButtonConfig;
import com.miretra.mea2.models.configurations.PageListButtonConfig;
import com.miretra.mea2.models.configurations.QuizButtonConfig;
import com.miretra.mea2.models.configurations.RssButtonConfig;
import com.miretra.mea2.models.configurations.ScannerButtonConfig;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonButton extends AbstractJsonObject implements Button {
    private static final String TAG = JsonButton.class.getName();

    /**
     * These are the keys read from the button JSON. "config" holds the per-function settings that
     * every get*Config method below reads, so which class it is parsed into depends only on which
     * getter the caller picks.
     */
    public static final String JSON_KEY_ACCESS_CODE = "accessCode";
    public static final String JSON_KEY_SEARCHABLE = "searchable";
    public static final String JSON_KEY_CONFIG = "config";
    public static final String JSON_KEY_POSITION = "position";
    public static final String JSON_KEY_DISPLAY_TO = "displayTo";
    public static final String JSON_KEY_DISPLAY_FIRST_PHOTO_INLINE = "displayFirstPhotoInline";
    public static final String JSON_KEY_FAVORITES_LABEL = "favoritesLabel";
    public static final String JSON_KEY_CONNECTIONS = "connections";
    public static final String JSON_KEY_DETAIL_BUTTONS = "detailButtons";
    public static final String JSON_KEY_TARGETS = "targets";
    public static final String JSON_KEY_AUTH_USER_TAG_PREFIX = "authUserTagPrefix";
    public static final String JSON_KEY_AUTH_USER_TAG_STRATEGY = "authUserTagStrategy";
    public static final String JSON_KEY_DATA = "data";

    public JsonButton(JSONObject json, AppData appData) {
        super(json, appData);
    }

    @Override
    public long getId() {
        return getLong("id");
    }

    @Override
    public Image getIcon() {
        return getImage("image");
    }

    @Override
    public String getTitle() {
        return getString("title");
    }

    @Override
    public Function getFunction() {
        return Function.fromFunctionName(getString("function"));
    }

    @Override
    public long getWeight() {
        return getLong("weight", 0L);
    }

    @Override
    public int getHeaderBackground() throws IllegalArgumentException {
        String colorString = getString("headerBackground", "");

        // Because the default is "", a missing key and a present but empty value both end up in
        // this throw.
        if(colorString.isEmpty()) throw new IllegalArgumentException("headerBackground color not found");

        // The stored colour has no leading '#', so one is added before parsing. For example,
        // "FF0000" becomes "#FF0000", which parses to an opaque red int. A value Color.parseColor
        // can't read also throws IllegalArgumentException, as the signature declares.
        return Color.parseColor("#" + colorString);
    }

    @Override
    public boolean hasLandscapeSlideshow() {
        // Only an int value of exactly 1 counts as true; 0 or any other number gives false.
        return (getInt("landscapeSlideshow") == 1);
    }

    @Override
    public List<ButtonFilter> getFilters() {
        List<ButtonFilter> filters = new ArrayList<ButtonFilter>();
        try{
            // The has() check keeps getJSONArray from being called for an absent key. A "filters"
            // value that is not an array of objects lands in the catch, and any filters added
            // before the failure are still returned.
            if(json.has("filters"))
                for (JSONObject filter : new JsonObjectArrayIterator(json.getJSONArray("filters"))) {
                    filters.add(new JsonButtonFilter(filter, appData));
                }
        }catch(JSONException joe){
            Log.e(TAG, "Error Parsing filters from button");
            Crashlytics.logException(joe);

        }
        return filters;
    }

    @Override
    public CalendarButtonConfig getCalendarConfig(){
        return new JsonCalendarButtonConfig((JSONObject)get(JSON_KEY_CONFIG), appData);
    }

    @Override
    public PageButtonConfig getPageConfig(){
        // When config is not a valid property this returns null rather than a wrapper, so callers
        // must handle null.
        return hasValidProperty(JSON_KEY_CONFIG) ? new JsonPageButtonConfig((JSONObject)get(JSON_KEY_CONFIG), appData) : null;
    }

    @Override
    public PageListButtonConfig getPageListConfig(){

        Gson gson = new Gson();
        PageListButtonConfig pageListButtonConfig = null;
        if (hasValidProperty(JSON_KEY_CONFIG))
            try {
                // Android's org.json getString coerces a nested object to its JSON text, and Gson
                // then maps that text onto GsonPageListButtonConfig. Either kind of parse failure
                // is only logged, and null is returned.
                pageListButtonConfig = gson.fromJson(json.getString(JSON_KEY_CONFIG), GsonPageListButtonConfig.class);
            } catch (JsonSyntaxException e) {
                Crashlytics.logException(e);
            } catch (JSONException e) {
                Crashlytics.logException(e);
            }
        return pageListButtonConfig;
    }
    @Override
    public MapButtonConfig getMapConfig(){
        Gson gson = new Gson();
        MapButtonConfig mapButtonConfig= null;
        if (hasValidProperty(JSON_KEY_CONFIG))
            try {
                // This follows the same Gson path as getPageListConfig. A missing or unparsable
                // config gives null.
                mapButtonConfig= gson.fromJson(json.getString(JSON_KEY_CONFIG), GsonMapButtonConfig.class);
            } catch (JsonSyntaxException e) {
                Crashlytics.logException(e);
            } catch (JSONException e) {
                Crashlytics.logException(e);
            }
        return mapButtonConfig;
    }

    @Override
    public LinkButtonConfig getLinkConfig(){
        return new JsonLinkButtonConfig((JSONObject)get(JSON_KEY_CONFIG), appData);
    }

    @Override
    public ArtezButtonConfig getArtezConfig(){
        return new JsonArtezButtonConfig((JSONObject)get(JSON_KEY_CONFIG), appData);
    }

    @Override
    public RssButtonConfig getRssConfig(){
        return new JsonRssButtonConfig((JSONObject)get(JSON_KEY_CONFIG), appData);
    }

    @Override
    public ScannerButtonConfig getScannerConfig() {
        JSONObject jsonConfig = (JSONObject)get(JSON_KEY_CONFIG);
        // A null config value produces null here instead of a wrapper around null.
        return (jsonConfig == null ? null : new JsonScannerButtonConfig(jsonConfig, appData));
    }

    @Override
    public QuizButtonConfig getQuizConfig() {
        JSONObject jsonConfig = (JSONObject)get(JSON_KEY_CONFIG);
        return (jsonConfig == null ? null : new JsonQuizButtonConfig(jsonConfig, appData));
    }

    @Override
    public Position getPosition() {
        return Position.parse(getString(JSON_KEY_POSITION));
    }

    @Override
    public String getAccessCode() {
        return getString(JSON_KEY_ACCESS_CODE);
    }

    @Override
    public List<IDetailButton> getDetailButtons() {
        List<IDetailButton> buttons = new ArrayList<IDetailButton>();
        try {
            // When the array is absent the result is an empty list. A JSONException part way
            // through is swallowed, and the buttons built up to that point are returned.
            if (hasValidProperty(JSON_KEY_DETAIL_BUTTONS)) {
                for (JSONObject button : new JsonObjectArrayIterator(json.getJSONArray(JSON_KEY_DETAIL_BUTTONS))) {
                    buttons.add(new JsonDetailButton(button, appData));
                }
            }
        }catch(JSONException jsone){
        }
        return buttons;
    }

    @Override
    public String getFavoritesLabel() {
        return getString(JSON_KEY_FAVORITES_LABEL);
    }

    @Override
    public boolean isConnections() {
        return (getInt(JSON_KEY_CONNECTIONS) == 1);
    }

    @Override
    public boolean isSearchable() {
        return (getInt(JSON_KEY_SEARCHABLE) == 1);
    }

    @Override
    public DisplayTo getDisplayTo() {
        DisplayTo displayTo = DisplayTo.parse(getString(JSON_KEY_DISPLAY_TO));
        // If DisplayTo.parse yields null, for an absent or unrecognised value, the button is
        // treated as shown to EVERYONE.
        return displayTo == null ? DisplayTo.EVERYONE : displayTo;
    }

    @Override
    public boolean isDisplayFirstPhotoInline() {
        return (getInt(JSON_KEY_DISPLAY_FIRST_PHOTO_INLINE) == 1);
    }

    @Override
    public String getAuthUserTagPrefix(){
        return getString(JSON_KEY_AUTH_USER_TAG_PREFIX, null);
    }

    /**
     * This caches the parsed targets for the life of the object. Once set, later calls return the
     * same list instance without re-reading the JSON.
     */
    private List<Target> targetList;
    @Override
    public List<Target> getTargets() {
        if (targetList == null) {
            try {
                // The list is created before parsing starts, so an absent array caches an empty
                // list. A JSONException in the loop also leaves whatever was parsed so far cached
                // for good.
                targetList = new ArrayList<Target>();
                JSONArray targetsJArray = getJSONArrayValueOrNull(JSON_KEY_TARGETS);
                if (targetsJArray == null) return targetList;

                for (int i = 0; i < targetsJArray.length(); i ++) {
                    Target target = Target.parse(targetsJArray.getString(i));
                    // Entries that Target.parse cannot map come back as null and are dropped, so
                    // the list holds only recognised targets.
                    if (target != null) targetList.add(target);
                }

            } catch (JSONException e) {
            }

        }
        return targetList;
    }

    @Override
    public boolean isAndroidButton() {
        List<Target> targets = getTargets();
        if(targets!=null){
            for(Target target : targets){
                // True as soon as any target is ANDROID. An empty target list gives false.
                if(target==Target.ANDROID) return true;
            }
        }
        return false;
    }

    @Override
    public MoreButtonConfig getMoreButtonConfig() {
        Gson gson = new Gson();
        MoreButtonConfig moreButtonConfig = null;
        if (hasValidProperty(JSON_KEY_CONFIG))
            try {
                moreButtonConfig = gson.fromJson(json.getString(JSON_KEY_CONFIG), GsonMoreButtonConfig.class);
            } catch (JsonSyntaxException e) {
                Crashlytics.logException(e);
            } catch (JSONException e) {
                Crashlytics.logException(e);
            }
        return moreButtonConfig;
    }

    @Override
    public AuthUserTagStrategy getAuthUserTagStrategy() {
        AuthUserTagStrategy val = AuthUserTagStrategy.parse(getString(JSON_KEY_AUTH_USER_TAG_STRATEGY, null));
        // An absent or unrecognised strategy falls back to ANY.
        return val == null ? AuthUserTagStrategy.ANY : val;
    }

    @Override
    public ButtonData getData() {
        String val = getString(JSON_KEY_DATA, null);
        // The "data" value is read as a string and parsed by Gson. If the key yields null, the
        // result is null.
        return  val != null ?  new Gson().fromJson(val, GsonButtonData.class) : null;
    }

    @Override
    public AlertsButtonConfig getAlertsButtonConfig() {
        // The config value's string form is parsed by Gson into GsonAlertsButtonConfig. If
        // getString yields null, the result is null.
        String val = getString(JSON_KEY_CONFIG, null);
        return  val != null ?  new Gson().fromJson(val, GsonAlertsButtonConfig.class) : null;
    }
}
