/*
 * Page backed by a JSONObject that begins as a summary record and is swapped for the full record,
 * fetched through appData.expandJson, the first time a detail accessor runs. Related tags, the
 * place and sponsors are looked up in appData by the ids stored in the JSON. Tag ids are parsed
 * once and cached until addTag or removeTag rewrites the "tagIds" array. The filtering helpers
 * compare those ids against filter sets with OR or AND semantics. getId, getTitle and getWeight
 * read whichever record is currently held, without expanding.
 */
package com.miretra.mea2.models;

import android.support.annotation.NonNull;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.miretra.mea2.models.tags.PageTag;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonPage extends AbstractJsonObject implements Page {

    private static final String TAG = JsonPage.class.getName();

    public static final String INTERNAL = "internal";
    public static final String TEASER = "teaser";
    public static final String TAG_IDS = "tagIds";
    public static final String SPONSOR_IDS = "sponsorIds";
    public static final String QR_VALUE = "qrValue";
    public static final String AUTH = "auth";
    public static final String PROFILE_IMAGE_URL = "profileImageUrl";
    public static final String URL = "url";

    /**
     * Cached result of the appData place lookup. While the lookup returns null, it stays null and
     * is looked up again on the next call.
     */
    private Place place = null;

    private boolean expanded = false;

    /**
     * Filled lazily from "tagIds" and reset to null whenever that array is rewritten, so the next
     * read re-parses it.
     */
    private List<Long> tagIds;

    public JsonPage(JSONObject json, AppData appData) {
        super(json, appData);
    }

    public long getId() {
        return getLong("id");
    }

    public int getWeight() {
        return getInt("weight");
    }

    public String getTitle() {
        return getString("title");
    }

    public String getBody() {
        expand();
        return getString("body");
    }

    public URL getUrl() {
        expand();
        return getURL(URL);
    }

    @NonNull
    public List<PageTag> getTags() {
        List<PageTag> tags = new ArrayList<>();
        // Null ids and ids with no matching tag in appData are skipped, so the result may be
        // shorter than the stored id list.
        List<Long> tagIdArray = getTagIds();
        if (tagIdArray != null) {
            for (Long id : tagIdArray) {
                if (id == null) continue;
                PageTag tag = appData.getPageTag(id);
                if (tag != null) {
                    tags.add(tag);
                }
            }
        }
        return tags;
    }

    public Place getPlace() {
        if (this.place == null) {
            this.place = appData.getPlace(getLong("placeId"));
        }
        return this.place;
    }


    @NonNull
    public List<Sponsor> getSponsors() {
        List<Sponsor> sponsors = new ArrayList<>();
        try {
            // If an element cannot be read as an int, the exception ends the loop, and the
            // sponsors collected before it are still returned.
            JSONArray array = getJSONArrayValueOrNull(SPONSOR_IDS);
            if (array != null) {
                for (int i = 0, n = array.length(); i < n; i++) {
                    final Sponsor sponsor = appData.getSponsor(array.getInt(i));
                    if (sponsor != null) {
                        sponsors.add(sponsor);
                    }
                }
            }
        } catch(JSONException e) {
            Log.e(TAG, "Error Parsing sponsorIds from page");
            Crashlytics.logException(e);
        }

        return sponsors;
    }

    public boolean isFree() {
        // Only the integer value 1 counts as free.
        return getInt("free", 0) == 1;
    }

    public URL getTicketUrl() {
        expand();
        return getURL("ticketUrl");
    }

    public String getTicketPhoneNumber() {
        expand();
        return getString("ticketPhoneNumber");
    }

    public String getEmailRecipient() {
        expand();
        return getString("contactEmailRecipient");
    }

    public String getEmailSubject() {
        expand();
        return getString("contactEmailSubject");
    }

    public String getEmailBody() {
        expand();
        return getString("contactEmailBody");
    }

    public String getTweetMessage() {
        expand();
        return getString("tweetMessage", "");
    }

    /**
     * Does not expand, so the ids come from whichever record is currently held.
     */
    public long[] getRelatedEventIds() {
        return getLongArray("eventIds");
    }

    @NonNull
    public List<Image> getPhotos() {
        List<Image> images = new ArrayList<>();
        // Null entries and entries that are not objects are skipped. Each remaining object is
        // wrapped in a JsonImage that shares this page's appData.
        JSONArray imagesArray = getJSONArrayValueOrNull("photos");
        if(imagesArray != null) {
            for (int i = 0; i < imagesArray.length(); i++) {
                if (imagesArray.isNull(i)) continue;
                try {
                    Image image = new JsonImage(imagesArray.getJSONObject(i), appData);
                    images.add(image);
                } catch (JSONException e) {
                    continue;
                }
            }
        }
        return images;
    }

    public List<OnlineVideo> getVideos() {
        List<OnlineVideo> video = new ArrayList<>();
        // Null objects yielded by the iterator are skipped.
        for (JSONObject obj : this.getObjectIteratorProperty("videos")) {
            if (obj != null) {
                video.add(new JsonOnlineVideo(obj, appData));
            }
        }
        return video;
    }

    public String toString() {
        return getTitle();
    }

    public boolean hasTag(long pageTagId) {
        List<Long> tagsList = getTagIds();
        if (tagsList == null || tagsList.size() == 0) return false;
        for (Long tagId : tagsList) {
            if ((tagId != null) && (tagId.longValue() == pageTagId)) return true;
        }
        return false;
    }

    /**
     * This method treats the filterTagsList as sets linked by an OR condition
     */
    public boolean hasTags(List<PageTag> filterTagsList) {
        // A null or empty filter means no filtering and matches every page. Otherwise one shared
        // id is enough. For example, page tags [3,7] with filter [5,7] gives true.
        if (filterTagsList == null || filterTagsList.isEmpty()) return true;
        List<Long> tagsList = getTagIds();
        if (tagsList == null || tagsList.size() == 0) return false;
        for (PageTag filterTag : filterTagsList) {
            if (filterTag == null) continue;
            for (Long tagId : tagsList) {
                if ((tagId != null) && (tagId.longValue() == filterTag.getId())) return true;
            }
        }
        return false;
    }

    /**
     * This method treats the filterTags as a set in an OR condition
     */
    public boolean hasTags(long[] filterTags) {
        // Same OR rule as the list overload: an empty filter matches, and a page without tags
        // fails any non-empty filter.
        if (filterTags == null || filterTags.length < 1) return true;
        List<Long> tagsList = getTagIds();
        if (tagsList == null || tagsList.isEmpty()) return false;
        for (long filterTag : filterTags) {
            for (Long tagId : tagsList) {
                if (tagId != null && tagId.longValue() == filterTag) return true;
            }
        }
        return false;
    }

    /**
     * Treats filterTagsList as set linked by an AND condition
     * @return  true if filterTagsList is null or empty or every tag in it is on this page,
     *          false otherwise
     */
    public boolean hasAllTags(List<PageTag> filterTagsList) {
        if (filterTagsList == null || filterTagsList.isEmpty()) return true;

        // Null filter entries become id 0, so they pass only if the page actually carries tag id
        // 0.
        long[] filterTags = new long[filterTagsList.size()];
        for (int i = 0; i < filterTagsList.size(); i++) {
            PageTag filterTag = filterTagsList.get(i);
            filterTags[i] = filterTag != null ? filterTag.getId() : 0;
        }

        return hasAllTags(filterTags);
    }

    /**
     * Every filter id must appear among the page's tag ids. For example, page tags [3,7] with
     * filter [3,7] gives true, and with filter [3,5] gives false. A non-empty filter against a
     * page with no tags gives false.
     */
    public boolean hasAllTags(long[] filterTags) {
        if (filterTags == null || filterTags.length == 0) return true;
        List<Long> tagsList = getTagIds();
        if (tagsList == null || tagsList.isEmpty()) return false;
        for (long filterTag : filterTags) {
            boolean matchedFilterTag = false;
            for (int i = 0; i < tagsList.size(); i++) {
                Long tagId = tagsList.get(i);
                if (tagId.longValue() == filterTag) {
                    matchedFilterTag = true;
                    break;
                }
            }
            if (!matchedFilterTag) return false;
        }
        return true;
    }


    /**
     * Parses once and caches. parseTagIds never returns null, so later calls reuse the same list
     * until addTag or removeTag clears it.
     */
    public List<Long> getTagIds() {
        if (tagIds == null) {
            tagIds = parseTagIds();
        }
        return tagIds;
    }

    @NonNull
    private List<Long> parseTagIds() {
        // Expanding first means the ids come from the full record, so the first tag access
        // triggers the fetch.
        expand();
        JSONArray tagIdsJArray = getJSONArrayValueOrNull(TAG_IDS);

        List<Long> res = new ArrayList<>();
        if(tagIdsJArray != null) {

            // Elements that cannot be read as longs are logged and skipped, so the parsed list may
            // be shorter than the array.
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

    // Replaces the summary json with the full page json the first time a detail is needed
    private void expand() {
        if (!expanded) {
            try {
                // If expandJson throws or returns null, the summary record is kept and expanded
                // stays false, so the fetch is retried on the next detail access.
                JSONObject expandedJson = appData.expandJson("pages", getId());
                if (expandedJson != null) {
                    expanded = true;
                    this.json = expandedJson;
                }
            } catch (JSONException e) {
            }
        }
    }

    public String getTeaser() {
        expand();
        return getString(JsonPage.TEASER);
    }

    /**
     * Returns the field itself, so it reflects any expansion and any tag edits made so far.
     */
    public JSONObject toJson() {
        return json;
    }

    public boolean isInternal() {
        expand();
        return getBoolean(JsonPage.INTERNAL);
    }

    public String getQrValue() {
        expand();
        return getString(JsonPage.QR_VALUE);
    }

    /**
     * getAuth and getProfileImageUrl do not expand, so they see only what the current record
     * holds.
     */
    public String getAuth() {
        return getString(JsonPage.AUTH);
    }

    public String getProfileImageUrl() {
        return getString(JsonPage.PROFILE_IMAGE_URL);
    }

    /**
     * Rebuilds "tagIds" without any entry equal to tagId, so duplicates are removed too, and
     * writes it into the current record. When the id is absent, the JSON is left untouched and
     * false is returned.
     */
    public boolean removeTag(long tagId) {
        List<Long> pageTagIds = getTagIds();
        JSONArray newPageTagIds = new JSONArray();
        boolean removedTag = false;
        for (Long id : pageTagIds) {
            if (id == null) continue;
            if (id.longValue() == tagId) {
                removedTag = true;
            } else {
                newPageTagIds.put(id);
            }
        }
        if (removedTag) {
            try { json.put(TAG_IDS, newPageTagIds); } catch (JSONException e) { }
            tagIds = null;
        }
        return removedTag;
    }

    /**
     * Appends only an id not already present. The cached list is extended, copied into a fresh
     * JSONArray written to the record, and then the cache is cleared so the next read re-parses.
     * Because getTagIds expands first, the write lands in the full record.
     */
    public boolean addTag(long tagId) {
        boolean addedTag = false;

        if (!hasTag(tagId)) {
            addedTag = true;

            List<Long> pageTagIds = getTagIds();
            if (pageTagIds == null) {
                pageTagIds = new ArrayList<>();
            }
            pageTagIds.add(tagId);
            JSONArray newPageTagIds = new JSONArray();
            for (int i = 0; i < pageTagIds.size(); i++) {
                newPageTagIds.put(pageTagIds.get(i));
            }
            try { json.put(TAG_IDS, newPageTagIds); } catch (JSONException e) { }
            tagIds = null;
        }

        return addedTag;
    }
}
