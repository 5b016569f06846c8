package com.miretra.mea2.models;

import android.os.Parcel;

import com.miretra.util.JSONUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the models backed by one JSON record (as MEAJsonReader builds it: integers as Long, other
 * numbers as Double, no null values). The getters tolerate a missing record and missing keys.
 */
public abstract class AbstractJsonObject {

    /** Format of every date-time stamp in the data, e.g. 2015-07-01T18:00:00+0000 */
    public static final String DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    protected JSONObject json;
    protected AppData appData;

    public AbstractJsonObject(JSONObject json, AppData appData) {
        this.json = json;
        this.appData = appData;
    }

    /** Re-reads a record written by writeToParcel; the AppData is set again with setAppData. */
    protected AbstractJsonObject(Parcel in) {
        try {
            this.json = new JSONObject(in.readString());
        } catch (JSONException e) {
            this.json = new JSONObject();
        }
    }

    public void setAppData(AppData appData) {
        this.appData = appData;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(json == null ? "{}" : json.toString());
    }

    /** The raw value of a key, or null when it is absent. */
    public Object get(String key) {
        if (json == null || key == null || json.isNull(key)) {
            return null;
        }
        return json.opt(key);
    }

    public boolean hasValidProperty(String key) {
        return JSONUtils.hasValidProperty(json, key);
    }

    /** The value as text (nested objects and arrays as their JSON text), or null when absent. */
    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    public String getString(String key, String defaultValue) {
        String value = getString(key);
        return value == null ? defaultValue : value;
    }

    public long getLong(String key) {
        return getLong(key, 0L);
    }

    public long getLong(String key, long defaultValue) {
        Object value = get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                return Long.parseLong((String) value);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        return (int) getLong(key, defaultValue);
    }

    public double getDouble(String key) {
        Object value = get(key);
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            try {
                return Double.parseDouble((String) value);
            } catch (NumberFormatException e) {
                return Double.NaN;
            }
        }
        return Double.NaN;
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    /** Accepts true/false and the numbers 1/0 (any non-zero number is true), as values or as text. */
    public boolean getBoolean(String key, boolean defaultValue) {
        Object value = get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            if (text.equalsIgnoreCase("true") || text.equals("1")) {
                return true;
            }
            if (text.equalsIgnoreCase("false") || text.equals("0")) {
                return false;
            }
        }
        return defaultValue;
    }

    public URL getURL(String key) {
        String value = getString(key);
        if (value == null || value.isEmpty()) {
            return null;
        }
        try {
            return new URL(value);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public Image getImage(String key) {
        Object value = get(key);
        return value instanceof JSONObject ? new JsonImage((JSONObject) value, appData) : null;
    }

    public Date getDatetime(String key) {
        String value = getString(key);
        if (value == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(DATETIME_FORMAT).parse(value);
        } catch (ParseException e) {
            return null;
        }
    }

    public JSONArray getJSONArrayValueOrNull(String key) {
        Object value = get(key);
        return value instanceof JSONArray ? (JSONArray) value : null;
    }

    /** Iterates the objects of an array property; never null (empty when the key is absent). */
    public JsonObjectArrayIterator getObjectIteratorProperty(String key) {
        return new JsonObjectArrayIterator(getJSONArrayValueOrNull(key));
    }

    /** The objects of an array property, without null, non-object or empty entries. */
    public Iterable<JSONObject> getNonEmptyObjectIteratorProperty(String key) {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject object : getObjectIteratorProperty(key)) {
            if (object != null && object.length() > 0) {
                result.add(object);
            }
        }
        return result;
    }

    /** The numbers of an array property, or null when it is absent. */
    public long[] getLongArray(String key) {
        JSONArray array = getJSONArrayValueOrNull(key);
        if (array == null) {
            return null;
        }
        long[] result = new long[array.length()];
        for (int i = 0; i < result.length; i++) {
            result[i] = array.optLong(i);
        }
        return result;
    }

    /** A hash of a property's JSON text, to tell when it changed; 0 when absent. */
    public long getPropertyHash(String key) {
        String value = getString(key);
        return value == null ? 0 : value.hashCode();
    }
}
