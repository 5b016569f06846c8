package com.miretra.util;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {

	/** True when the object has the key with a non-null value. */
	public static boolean hasValidProperty(JSONObject json, String key) {
		return json != null && key != null && json.has(key) && !json.isNull(key);
	}

	/** Reads a JSON object from an app-private file; null when the file is missing or unreadable. */
	public static JSONObject loadJSONObjectFromFile(Context context, String fileName) {
		try {
			InputStream in = context.openFileInput(fileName);
			try {
				return new JSONObject(new String(IOUtils.readFullBytes(in), "UTF-8"));
			} finally {
				in.close();
			}
		} catch (FileNotFoundException e) {
			return null;
		} catch (IOException | JSONException e) {
			android.util.Log.w("JSONUtils", "Could not read " + fileName, e);
			return null;
		}
	}

	public static void addAllLong(Collection<Long> target, JSONArray array) throws JSONException {
		for (int i = 0; i < array.length(); i++) {
			target.add(array.getLong(i));
		}
	}

	public static JSONArray addAll(JSONArray array, Collection<Long> values) {
		for (Long value : values) {
			array.put(value);
		}
		return array;
	}
}
