/*
 * Serves a QR scanner button's JSON config: colours are parsed from hex text, the duplicate
 * timeout and vCard field list are null unless present, and the flags are read by key. CREATOR
 * lets the config cross a Parcel.
 */
package com.miretra.mea2.models.configurations;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.miretra.mea2.models.AbstractJsonObject;
import com.miretra.mea2.models.AppData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonScannerButtonConfig extends AbstractJsonObject implements ScannerButtonConfig {

    public JsonScannerButtonConfig(JSONObject json, AppData appData) {
        super(json, appData);
    }

    protected JsonScannerButtonConfig(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<JsonScannerButtonConfig> CREATOR = new Parcelable.Creator<JsonScannerButtonConfig>() {
        @Override
        public JsonScannerButtonConfig createFromParcel(Parcel in) {
            return new JsonScannerButtonConfig(in);
        }

        @Override
        public JsonScannerButtonConfig[] newArray(int size) {
            return new JsonScannerButtonConfig[size];
        }
    };

    /** A colour written as hex without '#' (RRGGBB or AARRGGBB), or null */
    private Integer getColor(String key) {
        // A '#' is put in front before parsing, e.g. "FF0000" becomes opaque red and "80FF0000"
        // half-transparent red; a missing key, or text parseColor rejects such as "FFF", gives
        // null.
        String value = getString(key);
        if (value == null) {
            return null;
        }
        try {
            return Color.parseColor("#" + value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public Integer getBgColor() {
        return getColor("bgColor");
    }

    @Override
    public String getTopTitle() {
        return getString("topTitle");
    }

    @Override
    public Integer getTopTitleColor() {
        return getColor("topTitleColor");
    }

    @Override
    public String getBottomText() {
        return getString("bottomText");
    }

    @Override
    public Integer getBottomTextColor() {
        return getColor("bottomTextColor");
    }

    @Override
    public Integer getDuplicateTimeout() {
        // Null rather than a number when hasValidProperty rejects the key, so callers can tell an
        // unset timeout from 0.
        return hasValidProperty("duplicateTimeout") ? getInt("duplicateTimeout") : null;
    }

    @Override
    public boolean isSoundEnabled() {
        return getBoolean("sound", false);
    }

    @Override
    public boolean openUrlsEnabled() {
        return getBoolean("openUrls", false);
    }

    @Override
    public boolean openUrlsExternally() {
        return getBoolean("openUrlsExternally", false);
    }

    @Override
    public List<String> getVcardFields() {
        // Null when the array is absent, unlike an empty list for an empty array; each element
        // goes through optString, so order is kept and numbers become text.
        JSONArray array = getJSONArrayValueOrNull("vcardFields");
        if (array == null) {
            return null;
        }
        List<String> fields = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            fields.add(array.optString(i));
        }
        return fields;
    }
}
