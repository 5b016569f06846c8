/*
 * Streams JSON with Gson's JsonReader and builds org.json objects and arrays from it, recursing
 * through nextValue for nested values. Each "lastUpdated" key met at any depth is parsed as a
 * timestamp. The largest epoch-millisecond value this reader has seen is kept for
 * getMaxLastUpdated. Callers read an object either into a fresh JSONObject through nextObject, or
 * into an existing one through loadObjectInto, which overwrites keys already present.
 */
package com.miretra.mea2.models;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.Reader;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads JSON into org.json objects while keeping the maximum lastUpdated timestamp seen so far.
 */
public class MEAJsonReader extends JsonReader {

    /**
     * The Z pattern letter expects a numeric zone offset such as "+0100" at the end of the string.
     */
    private static final SimpleDateFormat LAST_UPDATED_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    /**
     * Stays 0 until a parsable lastUpdated is seen, and afterwards only grows.
     */
    private long maxLastUpdated = 0L;

    private static final String TAG = MEAJsonReader.class.getCanonicalName();

    public MEAJsonReader(Reader reader) {
        super(reader);
    }

    public long getMaxLastUpdated() {
        return this.maxLastUpdated;
    }

    public JSONObject nextObject() throws IOException, JSONException {
        JSONObject ret = new JSONObject();
        loadObjectInto(ret);
        return ret;
    }

    public void loadObjectInto(JSONObject object) throws IOException, JSONException {
        beginObject();
        while(hasNext() && peek() != JsonToken.END_OBJECT) {
            String key = nextName();
            if("lastUpdated".equals(key)) {
                // The cast assumes the value is a string or a JSON null. A null leaves the key out
                // of the object and does not affect the maximum.
                String lastUpdatedStr = (String)nextValue();
                if(lastUpdatedStr != null) {
                    try {
                        long lastUpdatedEpoch = LAST_UPDATED_FORMAT.parse(lastUpdatedStr).getTime();
                        maxLastUpdated = Math.max(lastUpdatedEpoch, maxLastUpdated);
                    } catch (ParseException e) {
                        Log.e(TAG, "Error Parsing lastUpdated: " + lastUpdatedStr);
                        Crashlytics.logException(e);
                    }
                    // The raw string is stored even when it failed to parse, so the data survives
                    // while only the maximum skips it.
                    object.put(key, lastUpdatedStr);
                }
            } else {
                Object nextValue = nextValue();
                // A JSON null becomes a Java null, and org.json's put removes the key for a null
                // value, so null fields are absent from the result.
                object.put(key, nextValue);
            }
        }
        endObject();
    }

    private Object nextValue() throws JSONException, IOException {
        Object ret;
        if(peek() == JsonToken.BEGIN_OBJECT) {
            ret = nextObject();
        } else if(peek() == JsonToken.BEGIN_ARRAY) {
            ret = new JSONArray();
            beginArray();
            JSONArray rec = (JSONArray) ret;
            while (peek() != JsonToken.END_ARRAY) {
                // Appending at the current length keeps elements in source order.
                rec.put(rec.length(), nextValue());
            }
            endArray();
        } else if(peek() == JsonToken.STRING) {
            ret = nextString();
        } else if(peek() == JsonToken.NULL) {
            nextNull();
            ret = null;
        } else if(peek() == JsonToken.BOOLEAN) {
            ret = nextBoolean();
        } else if(peek() == JsonToken.NUMBER) {
            // Numbers are read as text and become a Long when integral, otherwise a Double. For
            // example, "42" gives 42L, while "4.5" and "1e3" give Doubles.
            String sNum = nextString();
            try {
                ret = Long.parseLong(sNum);
            } catch (NumberFormatException e) {
                ret = Double.parseDouble(sNum);
            }
        } else {
            throw new JSONException("Uh...");
        }
        return ret;
    }
}
