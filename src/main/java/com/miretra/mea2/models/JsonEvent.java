/*
 * Wraps one event's JSON object and exposes it through the Event interface, caching derived values
 * in fields the first time they are requested: id, schedule list, place and tag ids. Start, end,
 * time zone, the full-day flag and the place all come from the first entry of the schedule list.
 * Detail getters such as description, sharing messages, email fields and the QR value first call
 * expand(), which swaps in a fuller JSON object from appData.expandJson the first time that lookup
 * succeeds. Getters that skip expand() read whatever json currently holds, and caches built before
 * the swap keep their earlier values. Tag filtering comes in an any-match form (hasTags) and an
 * all-match form (hasAllTags).
 */
package com.miretra.mea2.models;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.miretra.mea2.models.tags.EventTag;
import com.google.gson.JsonSyntaxException;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonEvent extends AbstractJsonObject implements Event {

    public static final String TAG = JsonEvent.class.getName();
    /**
     * Here 0 doubles as "not yet read", so an event whose stored id really is 0 re-reads the JSON
     * on every call.
     */
    private long id = 0;
    /**
     * This is set only after expandJson returns a non-null object, and it is never reset, so the
     * swap happens at most once.
     */
    private boolean expanded = false;
    public static final String SCHEDULE = "schedule";
    public static final String STATUS = "status";
    public static final String INTERNAL = "internal";
    public static final String TAG_IDS = "tagIds";
    public static final String WEIGHT = "weight";
    public static final String TEASER = "teaser";
    public static final String QR_VALUE = "qrValue";


    /**
     * A cached Place object.
     */
    private Place place = null;
    /**
     * The schedule cache is filled on the first getScheduleList call and kept even when it is
     * empty.
     */
    private List<EventSchedule> scheduleList;
    /**
     * A cached tagIds list, so that the event does not have to reconstruct the list of tagIds each time they're asked for
     */
    private List<Long> tagIds;

    public JsonEvent(JSONObject json, AppData appData) {
        super(json, appData);
    }

    @Override
    public long getId() {
        if (id == 0)
            id = getLong("id", 0);

        return id;
    }

    @Override
    public boolean isFullDay() {
        // Only the first schedule decides; with no schedules the result is false.
        List<EventSchedule> scheduleList = getScheduleList();
        boolean isFullDay = false;
        if (scheduleList != null && scheduleList.size() > 0) {
            EventSchedule schedule = scheduleList.get(0);
            if(schedule != null) {
                isFullDay = schedule.isFullDay();
            }
        }
        return isFullDay;
    }

    @Override
    public DateTime getStart(){
        // Like getEnd and getTimeZone, this looks only at schedule index 0 and ignores any later
        // entries.
        List<EventSchedule> scheduleList = getScheduleList();

        if(scheduleList != null && scheduleList.size() > 0) {
            EventSchedule schedule = scheduleList.get(0);
            if(schedule != null) return schedule.getStart();
        }
        return null;
    }

    @Override
    public DateTime getEnd(){
        List<EventSchedule> scheduleList = getScheduleList();

        if(scheduleList != null && scheduleList.size() > 0) {
            EventSchedule schedule = scheduleList.get(0);
            if(schedule != null) return schedule.getEnd();
        }
        return null;
    }

    @Override
    public DateTimeZone getTimeZone() {
        List<EventSchedule> scheduleList = getScheduleList();
        if(scheduleList != null && scheduleList.size() > 0) {
            EventSchedule schedule = scheduleList.get(0);
            // JsonEventSchedule.getTimeZone uses the schedule's own "timeZone" if present.
            // Otherwise it uses a default set through setDefaultTimeZone, and failing that the
            // device zone.
            if(schedule != null) return schedule.getTimeZone();

        }
        return null;
    }

    @Override
    public boolean isFree(){
        // A missing "free" defaults to 0, so the event counts as not free.
        return getInt("free", 0) == 1;
    }

    @Override
    public Place getPlace(){

        // The place is cached only when appData returns a non-null place. A null lookup is
        // repeated on the next call.
        if(place == null) {
            List<EventSchedule> scheduleList = getScheduleList();
            if(scheduleList != null && scheduleList.size() > 0) {
                EventSchedule schedule = scheduleList.get(0);
                if(schedule != null) place = appData.getPlace(schedule.getPlaceId());
            }
        }

        return place;
    }

    @Override
    public List<Image> getPhotos() {
        JSONArray jsonArray = getJSONArrayValueOrNull("photos");
        List<Image> photos = new ArrayList<Image>();

        if (jsonArray != null)
            for (int i=0; i<jsonArray.length(); i++) {

                // Null entries are skipped, and entries that are not objects are dropped silently
                // by the empty catch. Either way the rest of the array is still read.
                if(jsonArray.isNull(i)) continue;
                try {
                    photos.add(new JsonImage(jsonArray.getJSONObject(i), appData));
                } catch (JSONException jsone) { }
            }
        return photos;
    }

    @Override
    public List<OnlineVideo> getVideos() {

        JSONArray jsonArray = getJSONArrayValueOrNull("videos");
        List<OnlineVideo> videos = new ArrayList<OnlineVideo>();

        if (jsonArray != null)
            for (int i=0; i<jsonArray.length(); i++) {

                if(jsonArray.isNull(i)) continue;
                try {
                    videos.add(new JsonOnlineVideo(jsonArray.getJSONObject(i), appData));
                } catch (JSONException jsone) { }
            }
        return videos;
    }

    @Override
    public List<Sponsor> getSponsors() {

        List<Sponsor> sponsors = new ArrayList<Sponsor>();

        try{
            // With no "sponsorIds" key, getJSONArray throws, the error is logged, and an empty
            // list is returned.
            JSONArray sponsorIdArray =  json.getJSONArray("sponsorIds");

            if(sponsorIdArray.length() > 0){
                for(int i=0, n=sponsorIdArray.length(); i < n; i++){
                    // Sponsor ids are read as ints and resolved through appData. Ids that appData
                    // doesn't know are skipped.
                    Sponsor sponsor = appData.getSponsor(sponsorIdArray.getInt(i));
                    if(sponsor != null) sponsors.add(sponsor);
                }
            }

        }catch(JSONException joe){
            Log.e(TAG, "Error Parsing sponsorIds from banner");
            Crashlytics.logException(joe);
        }
        return sponsors;
    }

    @Override
    public TicketPackage getTicketPackage() {
        return appData.getTicketPackage(getLong("ticketPackageId"));
    }

    @Override
    public List<Long> getTagIds() {
        // parseTagIds returns null when the key is absent. Since a null result is not cached,
        // events without tagIds re-parse on every call.
        if(tagIds == null)
            tagIds = parseTagIds();
        return tagIds;
    }

    public List<Long> parseTagIds() {
        List<Long> res;
        JSONArray tagIdsJArray = getJSONArrayValueOrNull(TAG_IDS);
        // Null is kept distinct from an empty list so callers can tell "no tagIds key" apart from
        // "no tags"; getTags, hasTags and hasTag all check for null.
        if (tagIdsJArray == null) res = null;
        else {
            res = new ArrayList<Long>();
            for (int i = 0; i < tagIdsJArray.length(); i++) {
                try {
                    // An element that can't be read as a long is logged and skipped, and the other
                    // ids are kept.
                    res.add(tagIdsJArray.getLong(i));
                } catch (JSONException e) {
                    Log.e(TAG, "Failed to get tag ids from Event: " + getId(), e);
                    Crashlytics.logException(e);
                }
            }
        }
        return res;
    }

    @Override
    public List<EventTag> getTags() {
        List<EventTag> res = new ArrayList<EventTag>();
        List<Long> tagIdArray = getTagIds();

        if (tagIdArray != null) {
            for (Long id : tagIdArray) {
                if (id != null) {
                    // Tag ids that appData can't resolve are left out of the result.
                    EventTag tag = appData.getEventTag(id);
                    if(tag!=null){
                        res.add(tag);
                    }
                }
            }
        }

        return res;
    }

    @Override
    public String getTitle() {
        return getString("title");
    }

    private void expand() {
        if (!expanded) {
            try {
                // getId() is read before json is replaced, so the id comes from the short form. On
                // a null result or an exception, expanded stays false and the fetch is tried again
                // on the next call.
                JSONObject expandedJson = appData.expandJson("events", getId());
                if (expandedJson != null) {
                    this.expanded = true;
                    this.json = expandedJson;
                }
            }catch(JSONException e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public String getDescription() {
        expand();
        return getString("description");
    }

    @Override
    public URL getTicketUrl() {
        return getURL("ticketUrl");
    }

    @Override
    public String getTicketPhoneNumber(){
        expand();
        return getString("ticketPhoneNumber");
    }
    @Override
    public String getEmailRecipient() {
        expand();
        return getString("contactEmailRecipient");
    }

    @Override
    public String getEmailSubject() {
        expand();
        return getString("contactEmailSubject");
    }

    @Override
    public String getEmailBody() {
        expand();
        return getString("contactEmailBody");
    }

    @Override
    public String getTicketDescription() {
        return getString("ticketDescription");
    }

    @Override
    public URL getURL() {
        expand();
        return getURL("url");
    }

    @Override
    public String getTweetMessage() {
        expand();
        return getString("tweetMessage", "");
    }

    @Override
    public String getFacebookShareMessage() {
        expand();
        return getString("facebookShareMessage", "");
    }

    @Override
    public URL getFacebookShareURL() {
        expand();
        return getURL("facebookShareUrl");
    }

    @Override
    public String getTeaser(){
        expand();
        return getString(TEASER);
    }

    @Override
    public String toString() {
        return getTitle();
    }



    @Override
    public boolean hasPhotos() {
        return !getPhotos().isEmpty();
    }

    @Override
    public boolean hasAllTags(List<EventTag> filterTags) {

        if(filterTags == null || filterTags.isEmpty())
            return true;

        // A null tag becomes id 0, which matches only a stored tag id of 0.
        long[] filterTagIds = new long[filterTags.size()];
        for(int i=0;i<filterTags.size();i++){
            EventTag tag = filterTags.get(i);
            filterTagIds[i] = tag != null ? tag.getId() : 0;
        }

        return hasAllTags(filterTagIds);
    }

    @Override
    public boolean hasTags(List<EventTag> filterTags) {

        if(filterTags == null || filterTags.isEmpty())
            return true;

        long[] filterTagIds = new long[filterTags.size()];
        for(int i=0;i<filterTags.size();i++){
            EventTag tag = filterTags.get(i);
            filterTagIds[i] = tag != null ? tag.getId() : 0;
        }

        return hasTags(filterTagIds);
    }

    @Override
    public boolean hasTags(long[] tagIds) {
        // An empty filter matches every event. A non-empty filter never matches an event with no
        // tag ids.
        if(tagIds == null || tagIds.length < 1)
            return true;

        List<Long> tagIdArray = getTagIds();

        if(tagIdArray == null || tagIdArray.isEmpty())
            return false;

        // This is an any-match test. For example, a filter of [3, 7] against event tags [7] misses
        // on 3, matches on 7, and returns true.
        for(long tag : tagIds){

            boolean matched = false;
            for(Long  tagId : tagIdArray){
                if(tagId!=null && tagId == tag){
                    matched = true;
                    break;
                }
            }
            if(matched)
                return true;
        }
        return false;
    }


    @Override
    public boolean hasAllTags(long[] idList) {
        if(idList == null || idList.length == 0)
            return true;

        try{
            // This reads the raw JSON array rather than the cached getTagIds list. A missing
            // "tagIds" key throws, is logged, and gives false.
            JSONArray tagIdArray =  json.getJSONArray(TAG_IDS);
            if(tagIdArray.length() == 0)
                return false;

            boolean matchedAll = true;
            // Every filter id must appear. For example, a filter of [3, 7] against tags [3, 5]
            // finds 3, fails on 7, sets matchedAll to false, and returns false.
            for(long t : idList){

                boolean matchedTag = false;
                for(int i=0,n=tagIdArray.length();i<n;i++){

                    if(t == tagIdArray.getLong(i)){
                        matchedTag = true;
                        break;
                    }
                }
                if(!matchedTag){
                    matchedAll = false;
                    break;
                }
            }
            if(matchedAll)
                return true;

        }catch(JSONException joe){
            Log.e(TAG, "Problem parsing event tagIds", joe);
            Crashlytics.logException(joe);

        }
        return false;
    }

    @Override
    public int getWeight() {
        // A missing weight gives -1.
        return getInt(WEIGHT, -1);
    }

    @Override
    public List<EventSchedule> getScheduleList() {
        if (scheduleList != null) return scheduleList;

        // The list is cached before parsing, so a JSON failure part way through leaves the entries
        // read so far as the permanent result.
        scheduleList = new ArrayList<EventSchedule>();
        if (hasValidProperty(SCHEDULE)) {
            try {
                JSONArray scheduleJsonArray = json.getJSONArray(SCHEDULE);
                for(int i=0; i<scheduleJsonArray.length();i++) {
                    JSONObject eventScheduleJsonObj = scheduleJsonArray.getJSONObject(i);
                    EventSchedule eventSchedule= new JsonEventSchedule(eventScheduleJsonObj, appData);
                    scheduleList.add(eventSchedule);
                }
            } catch (JsonSyntaxException | JSONException e) {
                Crashlytics.logException(e);
            }
        }
        return scheduleList;
    }

    @Override
    public String getQrValue(){
        expand();
        return getString(QR_VALUE);
    }

    @Override
    public boolean hasTag(long id){
        List<Long> tagIdArray = getTagIds();
        if(tagIdArray != null && !tagIdArray.isEmpty()) {
            for (Long tagId : tagIdArray) {
                // This matches a single id against the cached tag ids. An event without tagIds
                // gives false.
                if (tagId !=null && tagId == id)
                    return true;
            }
        }
        return false;
    }

    @Override
    public MeaObject.Status getStatus() {
        return MeaObject.Status.parse(getString(STATUS));
    }

    @Override
    public boolean isInternal() {
        expand();
        // This is read after expand(), so the flag reflects the fuller JSON whenever that fetch
        // succeeds.
        return getBoolean(INTERNAL);
    }

}
