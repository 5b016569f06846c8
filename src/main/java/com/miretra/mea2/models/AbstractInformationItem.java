/*
 * Reads the common fields of a JSON-backed information item, such as id, weight, status, title and
 * tag ids. It also answers whether the item carries any of a set of filter tags.
 */
package com.miretra.mea2.models;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AbstractInformationItem extends AbstractJsonObject implements InformationItem {

	public static final String TAG_IDS = "tagIds";

	private static final String TAG = "AbstractInformationItem";

	protected AbstractInformationItem(final JSONObject json, final AppData appData) {
		super(json, appData);
	}

	@Override
	public long getId() {
		return getLong("id");
	}

	@Override
	public long getWeight() {
		return getLong("weight");
	}

	@Override
	public long getStatus() {
		return getLong("status");
	}

	@Override
	public String getTitle() {
        return getString("title");
	}

	@Override
    public List<Long> getTagIds() {

		// Returns null when the tagIds array is absent, but an empty list for an empty array.
		// Entries that cannot be read as long are logged, reported to Crashlytics and skipped, so
		// the list can be shorter than the array.
		final JSONArray tagIdsJArray = getJSONArrayValueOrNull(TAG_IDS);
        final List<Long> res;

        if (tagIdsJArray == null) {
            res = null;
        } else {
            res = new ArrayList<Long>();
            for (int i = 0; i < tagIdsJArray.length(); i++) {
                try {
                    res.add(tagIdsJArray.getLong(i));
                } catch (JSONException e) {
                    Log.e(TAG, "Failed to get tag id of type Long", e);
                    Crashlytics.logException(e);
                }
            }
        }

        return res;
	}

	@Override
    public boolean hasTags(final long[] tags) {

		// Works as an any-match filter: a null or empty filter accepts every item, an item without
		// tags is rejected, and otherwise one shared id is enough. For filter {3, 7} and tag ids
		// [7, 9], the result is true.
		boolean retValue = true;

		if ((null == tags) || (tags.length < 1)) {
			// Filter tags NULL or empty -> OK
            return retValue;
        }

		final List<Long> tagIdArray = getTagIds();

		if ((tagIdArray == null) || tagIdArray.isEmpty()) {
			// No tags assigned but filter tags specified ->
			// not OK
			retValue = false;
		} else {
			// OK as soon as any filter tag is assigned
			retValue = false;
			for (final long tag : tags) {
				for (final Long tagId : tagIdArray) {
					if ((null != tagId) && (tagId.longValue() == tag)) {
						return true;
					}
				}
			}
		}

		return retValue;
	}

}
