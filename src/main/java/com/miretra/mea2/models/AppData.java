/*
 * Holds, for each collection name, the raw JSON records by id, plus a cache of model objects built
 * from them. merge reads a download document into the records and drops the cached objects of
 * every collection it reads. The query methods rebuild that cache lazily and leave out unpublished
 * records. load creates an instance and merges the saved file, and save writes the same document
 * shape back through a temporary file. Every access to the maps happens under the instance lock,
 * and the list queries return new lists.
 */
package com.miretra.mea2.models;

import android.util.Log;

import com.google.gson.stream.JsonToken;
import com.miretra.mea2.models.tags.EventTag;
import com.miretra.mea2.models.tags.JsonEventTag;
import com.miretra.mea2.models.tags.JsonMediaTag;
import com.miretra.mea2.models.tags.JsonPageTag;
import com.miretra.mea2.models.tags.MediaTag;
import com.miretra.mea2.models.tags.PageTag;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The data of one app in one language: the festival and its collections of records, kept as the
 * full JSON records by id, merged from whole or incremental downloads read with MEAJsonReader,
 * and saved to a file. Deleted records (status 0) drop out; unpublished ones (status 1) are kept
 * but no query shows them.
 */
public class AppData {

    public interface AppDataListener {
        void onAppDataChanged(DataUpdateResult result);
    }

    /**
     * These are the top-level keys of the download document. Every name except FESTIVAL is also a
     * collection name that create maps to a model type.
     */
    public static final String FESTIVAL = "festival";
    public static final String BUTTONS = "buttons";
    public static final String BANNERS = "banners";
    public static final String PAGES = "pages";
    public static final String EVENTS = "events";
    public static final String PLACES = "places";
    public static final String ROUTES = "routes";
    public static final String SPONSORS = "sponsors";
    public static final String PAGE_TAGS = "pageTags";
    public static final String EVENT_TAGS = "eventTags";
    public static final String MEDIA_TAGS = "mediaTags";
    public static final String MEDIA = "media";
    public static final String ALERTS = "alerts";
    public static final String ALERT_CHANNELS = "alertChannels";
    public static final String INFORMATION_ITEMS = "informationItems";
    public static final String NEWS = "news";
    public static final String TICKET_PACKAGES = "ticketPackages";

    /**
     * The meta object carries maxLastUpdated, lastSuccessfulUpdate and userKey. merge reads it and
     * save writes it, but it is never stored as records.
     */
    private static final String META = "meta";
    private static final String TAG = "AppData";

    private final long appId;
    private final String language;
    private final File file;

    /**
     * Starts as an empty object instead of null, so merge can load into it and hasData can test
     * its length.
     */
    private JSONObject festivalJson = new JSONObject();
    /**
     * Built lazily by getFestival, and reset to null whenever a festival record is merged.
     */
    private Festival festival;
    // The stored records per collection, by id, in the order the server sent them
    private final Map<String, Map<Long, JSONObject>> records = new HashMap<>();
    // The model objects of the shown records per collection, built on first use
    private final Map<String, Map<Long, Object>> objects = new HashMap<>();
    /**
     * Set from meta and from the reader. merge only ever raises it, and clear resets it to 0.
     */
    private long maxLastUpdated;
    private long lastSuccessfulUpdate;
    private String userKey;

    public AppData(long appId, String language, File file) {
        this.appId = appId;
        this.language = language;
        this.file = file;
    }

    /**
     * Reads the saved data, or returns null when there is none.
     */
    public static AppData load(long appId, String language, File file) {
        // A missing file means there is no saved data; it is not treated as an error.
        if (file == null || !file.exists()) {
            return null;
        }
        AppData appData = new AppData(appId, language, file);
        try {
            Reader in = new InputStreamReader(new FileInputStream(file), "UTF-8");
            try {
                // The saved file has the download's shape, so the same merge that applies
                // downloads rebuilds the records. The returned change set is not needed here.
                appData.merge(in);
            } finally {
                in.close();
            }
        } catch (IOException | JSONException | RuntimeException e) {
            Log.e(TAG, "Could not read saved data " + file, e);
            return null;
        }
        // A file that parsed but held no festival record counts as no data.
        return appData.hasData() ? appData : null;
    }

    /**
     * Only the festival record marks the data as loaded; collections alone do not count.
     */
    private synchronized boolean hasData() {
        return festivalJson.length() > 0;
    }

    /** Forgets all records, before a whole download replaces them. */
    public synchronized void clear() {
        festivalJson = new JSONObject();
        festival = null;
        records.clear();
        objects.clear();
        // Only maxLastUpdated is reset. lastSuccessfulUpdate and userKey keep their values.
        maxLastUpdated = 0;
    }

    /**
     * Merges a document in the download's shape into this data: new records are added, known ones
     * take the keys sent, records with status 0 are removed.
     *
     * @return the names of the collections (and "festival") that changed
     */
    public synchronized Set<String> merge(Reader in) throws IOException, JSONException {
        // The whole merge holds the instance lock, so queries wait until a document is fully
        // applied.
        MEAJsonReader reader = new MEAJsonReader(in);
        Set<String> changed = new HashSet<>();
        // Each top-level key is handled by its name and token: an object under festival or meta,
        // any array as a collection of that name, and anything else skipped. Unknown scalar keys
        // therefore do not stop the read.
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            JsonToken token = reader.peek();
            if (FESTIVAL.equals(name) && token == JsonToken.BEGIN_OBJECT) {
                // festivalJson is passed as the target, and the cached Festival is dropped so that
                // getFestival rebuilds it from the new record.
                reader.loadObjectInto(festivalJson);
                festival = null;
                changed.add(FESTIVAL);
            } else if (META.equals(name) && token == JsonToken.BEGIN_OBJECT) {
                JSONObject meta = reader.nextObject();
                // Both stamps only grow, so an older document cannot move them back. userKey, in
                // contrast, is replaced by every meta object and becomes null when that meta has
                // no userKey.
                lastSuccessfulUpdate = Math.max(lastSuccessfulUpdate, meta.optLong("lastSuccessfulUpdate"));
                maxLastUpdated = Math.max(maxLastUpdated, meta.optLong("maxLastUpdated"));
                userKey = meta.has("userKey") ? meta.getString("userKey") : null;
            } else if (token == JsonToken.BEGIN_ARRAY) {
                // Any array key becomes a collection, even one that create has no model for. Such
                // records are stored and saved, but they are built as null objects.
                Map<Long, JSONObject> collection = collection(name);
                reader.beginArray();
                while (reader.hasNext()) {
                    // Array entries that are not objects are skipped instead of failing the whole
                    // merge.
                    if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                        reader.skipValue();
                        continue;
                    }
                    JSONObject record = reader.nextObject();
                    // A record without an id is stored under id 0.
                    long id = record.optLong("id");
                    JSONObject stored = collection.get(id);
                    // Status is compared by MeaObject.Status ordinal and defaults to PUBLISHED
                    // when it is absent. A DELETED status removes the stored record, and a new
                    // record that arrives already deleted is never stored.
                    if (record.optLong("status", MeaObject.Status.PUBLISHED.ordinal()) == MeaObject.Status.DELETED.ordinal()) {
                        collection.remove(id);
                    } else if (stored == null) {
                        collection.put(id, record);
                    } else {
                        // A known record takes only the keys that were sent, so a partial record
                        // updates some fields and keeps the rest. A key can never be removed this
                        // way.
                        copyInto(record, stored);
                    }
                    // The collection is marked changed once per record. An empty array therefore
                    // leaves it out of the result, even though its cache is still dropped below.
                    changed.add(name);
                }
                reader.endArray();
                // The built objects of this collection are now stale, and the next query rebuilds
                // them.
                objects.remove(name);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        // The reader's own highest stamp can also raise the value, but never lower it.
        maxLastUpdated = Math.max(maxLastUpdated, reader.getMaxLastUpdated());
        return changed;
    }

    private static void copyInto(JSONObject from, JSONObject to) throws JSONException {
        Iterator<String> keys = from.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Values are shared, not copied, so nested objects of the incoming record end up
            // inside the stored one.
            to.put(key, from.get(key));
        }
    }

    private Map<Long, JSONObject> collection(String name) {
        Map<Long, JSONObject> collection = records.get(name);
        if (collection == null) {
            // LinkedHashMap keeps records in the order they first arrived. A record updated later
            // keeps its place, while one deleted and sent again moves to the end.
            collection = new LinkedHashMap<>();
            records.put(name, collection);
        }
        return collection;
    }

    /** Writes this data to its file, in the download's shape. */
    public synchronized void save() {
        if (file == null) {
            return;
        }
        try {
            JSONObject doc = new JSONObject();
            // A null userKey is not written, because JSONObject.put with a null value removes the
            // key. merge then reads the absent key back as null.
            doc.put(META, new JSONObject().put("maxLastUpdated", maxLastUpdated)
                    .put("lastSuccessfulUpdate", lastSuccessfulUpdate).put("userKey", userKey));
            doc.put(FESTIVAL, festivalJson);
            for (Map.Entry<String, Map<Long, JSONObject>> entry : records.entrySet()) {
                // Each collection becomes an array of its records in map order, unpublished ones
                // included, so a later load restores exactly what was stored.
                doc.put(entry.getKey(), new JSONArray(entry.getValue().values()));
            }
            // The data is written to a sibling .tmp file first and then renamed over the target,
            // so a write that throws never reaches the rename and the previous file stays in
            // place.
            File tmp = new File(file.getPath() + ".tmp");
            OutputStream out = new FileOutputStream(tmp);
            try {
                out.write(doc.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            if (!tmp.renameTo(file)) {
                // A failed rename becomes an IOException so that it lands in the same log line as
                // write errors. I/O and JSON errors are only logged and never reach the caller.
                throw new IOException("Could not replace " + file);
            }
        } catch (IOException | JSONException e) {
            Log.e(TAG, "Could not save data " + file, e);
        }
    }

    /** Notes that a download has just succeeded. */
    public synchronized void setLastSuccessfulUpdate(long time) {
        // Replaces the stamp outright, unlike merge, which only raises it.
        lastSuccessfulUpdate = time;
    }

    public synchronized long getLastSuccessfulUpdate() {
        return lastSuccessfulUpdate;
    }

    public synchronized long getMaxLastUpdated() {
        return maxLastUpdated;
    }

    public synchronized String getUserKey() {
        return userKey;
    }

    public void setUserKey(String userKey) {
        // The key is set under the lock, and save then runs after the lock is released; save takes
        // the lock again itself.
        synchronized (this) {
            this.userKey = userKey;
        }
        save();
    }

    public long getAppId() {
        return appId;
    }

    public synchronized Festival getFestival() {
        // Returns null until a festival record has been loaded.
        if (festival == null && hasData()) {
            festival = new JsonFestival(festivalJson, this);
        }
        return festival;
    }

    /** The languages of this app, the language of this data first. */
    public String[] getLanguages() {
        // The current language goes first and duplicates are skipped. For example, current "de"
        // with festival languages en, de, fr gives de, en, fr.
        List<String> languages = new ArrayList<>();
        languages.add(language);
        Festival festival = getFestival();
        if (festival != null && festival.getLanguages() != null) {
            for (String lang : festival.getLanguages()) {
                if (!languages.contains(lang)) {
                    languages.add(lang);
                }
            }
        }
        return languages.toArray(new String[languages.size()]);
    }

    /** The full stored record, a copy that the caller may change. */
    public synchronized JSONObject expandJson(String collection, long id) throws JSONException {
        // The lookup goes through collection, which creates an empty map for an unknown name, so
        // an unknown collection gives null instead of failing.
        JSONObject stored = collection(collection).get(id);
        // Copied through its JSON text, so changes to the result never reach the stored record or
        // the cached objects.
        return stored == null ? null : new JSONObject(stored.toString());
    }

    /** Stores the page's record as it now is (after a CMS update), so later expansions see it. */
    public void updatePage(Page page) {
        synchronized (this) {
            try {
                // The page's JSON is copied through its text first, so the stored record shares no
                // objects with the page.
                JSONObject json = new JSONObject(page.toJson().toString());
                JSONObject stored = collection(PAGES).get(page.getId());
                if (stored == null) {
                    collection(PAGES).put(page.getId(), json);
                } else {
                    copyInto(json, stored);
                }
                // Drops the built pages so that the next query builds fresh Page objects from the
                // updated record.
                objects.remove(PAGES);
            } catch (JSONException e) {
                Log.e(TAG, "Could not update page " + page.getId(), e);
                // On a JSON error, nothing is saved.
                return;
            }
        }
        // Saved outside the synchronized block; save takes the lock itself.
        save();
    }

    // ---- Model objects

    private Object create(String collection, JSONObject json) {
        // Each collection name maps to one model class, built on the same record and this AppData.
        switch (collection) {
            case BUTTONS: return new JsonButton(json, this);
            case BANNERS: return new JsonBanner(json, this);
            case PAGES: return new JsonPage(json, this);
            case EVENTS: return new JsonEvent(json, this);
            case PLACES: return new JsonPlace(json, this);
            case ROUTES: return new JsonRoute(json, this);
            case SPONSORS: return new JsonSponsor(json, this);
            case PAGE_TAGS: return new JsonPageTag(json, this);
            case EVENT_TAGS: return new JsonEventTag(json, this);
            case MEDIA_TAGS: return new JsonMediaTag(json, this);
            case MEDIA: return new JsonMedia(json, this);
            case ALERTS: return new JsonAlert(json, this);
            case ALERT_CHANNELS: return new JsonAlertChannel(json, this);
            case INFORMATION_ITEMS:
                // Information items are told apart by shape: a record with a url key becomes a
                // link, and any other becomes a page.
                return json.has("url") ? new JsonInformationLink(json, this) : new JsonInformationPage(json, this);
            case NEWS: return new JsonNewsItem(json, this);
            case TICKET_PACKAGES: return new JsonTicketPackage(json, this);
            // Unknown collections give null, and built still stores that null under the record's
            // id.
            default: return null;
        }
    }

    private synchronized Map<Long, Object> built(String collection) {
        Map<Long, Object> built = objects.get(collection);
        if (built == null) {
            built = new LinkedHashMap<>();
            for (Map.Entry<Long, JSONObject> entry : collection(collection).entrySet()) {
                // Only UNPUBLISHED records are left out here. DELETED records never reach the
                // store, and records without a status count as published.
                if (entry.getValue().optLong("status", MeaObject.Status.PUBLISHED.ordinal()) != MeaObject.Status.UNPUBLISHED.ordinal()) {
                    built.put(entry.getKey(), create(collection, entry.getValue()));
                }
            }
            // The cache stays until merge, clear or updatePage drops it, so every query in between
            // returns the same model instances.
            objects.put(collection, built);
        }
        return built;
    }

    /** The shown objects of a collection, in a new list that the caller may change. */
    @SuppressWarnings("unchecked")
    private synchronized <T> List<T> all(String collection) {
        // A new list over the cached values, so callers may filter or sort it without touching the
        // cache. The objects themselves are shared.
        return new ArrayList<>((Collection<T>) built(collection).values());
    }

    @SuppressWarnings("unchecked")
    private synchronized <T> T byId(String collection, long id) {
        // Gives null both for unknown ids and for unpublished records.
        return (T) built(collection).get(id);
    }

    /**
     * Not synchronized itself: all returns a private copy, and the criteria and comparator run on
     * that copy outside the lock.
     */
    private <T> List<T> find(String collection, Criteria<T> criteria, Comparator<? super T> comparator) {
        List<T> result = all(collection);
        if (criteria != null) {
            Iterator<T> iterator = result.iterator();
            while (iterator.hasNext()) {
                if (!criteria.matches(iterator.next())) {
                    iterator.remove();
                }
            }
        }
        if (comparator != null) {
            Collections.sort(result, comparator);
        }
        return result;
    }

    private <T> T findFirst(String collection, Criteria<T> criteria) {
        // Returns the first match in record order, since no comparator is applied.
        List<T> found = find(collection, criteria, null);
        return found.isEmpty() ? null : found.get(0);
    }

    // ---- Buttons and banners

    /** The buttons meant for Android. */
    public List<Button> getButtons() {
        List<Button> buttons = all(BUTTONS);
        Iterator<Button> iterator = buttons.iterator();
        while (iterator.hasNext()) {
            if (!iterator.next().isAndroidButton()) {
                iterator.remove();
            }
        }
        return buttons;
    }

    public Button findButton(long id) {
        return byId(BUTTONS, id);
    }

    /**
     * @param forThisDevice only the banners with an image that target Android or every platform
     */
    public List<Banner> getBanners(boolean forThisDevice) {
        List<Banner> banners = all(BANNERS);
        // Without forThisDevice, every shown banner is returned, including banners without images.
        if (forThisDevice) {
            Iterator<Banner> iterator = banners.iterator();
            while (iterator.hasNext()) {
                Banner banner = iterator.next();
                Banner.Target target = banner.getTarget();
                // A banner with no target counts as meant for every platform. Even then it needs
                // at least one image: an empty or null image list removes it, and so does any
                // target other than ALL or ANDROID.
                boolean forAndroid = target == null || target == Banner.Target.ALL || target == Banner.Target.ANDROID;
                if (!forAndroid || banner.getImages() == null || banner.getImages().isEmpty()) {
                    iterator.remove();
                }
            }
        }
        return banners;
    }

    // ---- Tags

    public PageTag getPageTag(long id) {
        return byId(PAGE_TAGS, id);
    }

    public PageTag getPageTag(String name) {
        for (PageTag tag : this.<PageTag>all(PAGE_TAGS)) {
            // A linear search over all page tags. The first tag with exactly this name wins, and a
            // null name never matches.
            if (tag.getName() != null && tag.getName().equals(name)) {
                return tag;
            }
        }
        return null;
    }

    public List<PageTag> findPageTags(long[] ids) {
        List<PageTag> tags = new ArrayList<>();
        if (ids != null) {
            for (long id : ids) {
                // Ids with no shown tag are skipped silently, so the result can be shorter than
                // ids.
                PageTag tag = getPageTag(id);
                if (tag != null) {
                    tags.add(tag);
                }
            }
        }
        return tags;
    }

    public EventTag getEventTag(long id) {
        return byId(EVENT_TAGS, id);
    }

    public List<EventTag> getEventTags() {
        return all(EVENT_TAGS);
    }

    public MediaTag getMediaTag(String name) {
        for (MediaTag tag : this.<MediaTag>all(MEDIA_TAGS)) {
            if (tag.getName() != null && tag.getName().equals(name)) {
                return tag;
            }
        }
        return null;
    }

    // ---- Pages

    public Page findPageById(long id) {
        return byId(PAGES, id);
    }

    public Page findPage(Criteria<Page> criteria) {
        return findFirst(PAGES, criteria);
    }

    public List<Page> findPages(Criteria<Page> criteria) {
        return find(PAGES, criteria, null);
    }

    public List<Page> findPages(Criteria<Page> criteria, Comparator<Page> comparator) {
        return find(PAGES, criteria, comparator);
    }

    /** The pages linked to any of the given events. */
    public List<Page> findPagesByEventTags(long[] eventIds, Comparator<Page> comparator) {
        // Sorted only when a comparator is given; otherwise the pages stay in record order.
        return find(PAGES, createMatchPagesByEventTagsCriteria(eventIds), comparator);
    }

    /** Pages that have any of the tags; all pages when no tag is given. */
    public Criteria<Page> buildPageCriteriaFromFilterTags(final long[] tagIds) {
        if (tagIds == null || tagIds.length == 0) {
            return Page.ALL;
        }
        return new Criteria<Page>() {
            @Override
            public boolean matches(Page page) {
                // The tag array is captured as it is, so later changes the caller makes to it
                // change what the criteria matches.
                return page.hasTags(tagIds);
            }
        };
    }

    /** Pages whose related events include any of the given event ids. */
    public static Criteria<Page> createMatchPagesByEventTagsCriteria(final long[] eventIds) {
        // Static and independent of any stored data, so it can be built before anything is loaded.
        return new Criteria<Page>() {
            @Override
            public boolean matches(Page page) {
                long[] related = page.getRelatedEventIds();
                // A page without related events never matches, and neither does any page when the
                // id list is null. The nested loops make related × eventIds comparisons per page.
                if (related == null || eventIds == null) {
                    return false;
                }
                for (long relatedId : related) {
                    for (long eventId : eventIds) {
                        if (relatedId == eventId) {
                            return true;
                        }
                    }
                }
                return false;
            }
        };
    }

    // ---- Events

    public Event findEventById(long id) {
        return byId(EVENTS, id);
    }

    public List<Event> findEvents(Criteria<Event> criteria) {
        return find(EVENTS, criteria, null);
    }

    public List<Event> findEvents(Criteria<Event> criteria, Comparator<Event> comparator) {
        return find(EVENTS, criteria, comparator);
    }

    public List<Event> findEventsById(long[] ids, Comparator<Event> comparator) {
        List<Event> events = new ArrayList<>();
        if (ids != null) {
            for (long id : ids) {
                // Results follow the order of ids unless a comparator is given. Unknown and
                // unpublished ids are dropped.
                Event event = findEventById(id);
                if (event != null) {
                    events.add(event);
                }
            }
        }
        if (comparator != null) {
            Collections.sort(events, comparator);
        }
        return events;
    }

    // ---- Places, routes, sponsors, tickets

    public Place getPlace(long id) {
        return byId(PLACES, id);
    }

    /**
     * @param withCoordinatesOnly only the places that can be shown on a map
     */
    public List<Place> getPlaces(boolean withCoordinatesOnly) {
        List<Place> places = all(PLACES);
        if (withCoordinatesOnly) {
            Iterator<Place> iterator = places.iterator();
            while (iterator.hasNext()) {
                Place place = iterator.next();
                // A place is kept only when neither coordinate is NaN.
                if (Double.isNaN(place.getLatitude()) || Double.isNaN(place.getLongitude())) {
                    iterator.remove();
                }
            }
        }
        return places;
    }

    public List<Route> getRoutes() {
        return all(ROUTES);
    }

    public Sponsor getSponsor(long id) {
        return byId(SPONSORS, id);
    }

    public Sponsor findSponsorById(long id) {
        return getSponsor(id);
    }

    public List<Sponsor> getSponsors() {
        return all(SPONSORS);
    }

    public TicketPackage getTicketPackage(long id) {
        return byId(TICKET_PACKAGES, id);
    }

    // ---- Alerts

    public List<Alert> getAlerts() {
        return all(ALERTS);
    }

    public Alert findAlert(long id) {
        return byId(ALERTS, id);
    }

    public List<AlertChannel> getAlertChannels() {
        return all(ALERT_CHANNELS);
    }

    // ---- Information items and news

    public List<InformationItem> getInformationItems() {
        return all(INFORMATION_ITEMS);
    }

    public List<InformationItem> findInformationItems(Criteria<InformationItem> criteria,
                                                      Comparator<InformationItem> comparator) {
        return find(INFORMATION_ITEMS, criteria, comparator);
    }

    public List<NewsItem> getNewsItems() {
        return all(NEWS);
    }

    // ---- Media

    public Media findMedia(Criteria<Media> criteria) {
        return findFirst(MEDIA, criteria);
    }

    public List<Media> findMedias(Criteria<Media> criteria) {
        return find(MEDIA, criteria, null);
    }

    /**
     * The name of a language in that language, e.g. "Français" for "fr".
     *
     * @throws IllegalArgumentException for a code that is not an ISO 639 language
     */
    public static String labelLanguage(String code) {
        // Locale.getISOLanguages lists two-letter lower-case codes, so three-letter or upper-case
        // codes are rejected here.
        if (code == null || !Arrays.asList(Locale.getISOLanguages()).contains(code)) {
            throw new IllegalArgumentException("Unknown language code: " + code);
        }
        Locale locale = new Locale(code);
        String label = locale.getDisplayLanguage(locale);
        // Only the first character is upper-cased, using the language's own locale, because
        // getDisplayLanguage can return lower case; for example, "italiano" becomes "Italiano".
        return label.substring(0, 1).toUpperCase(locale) + label.substring(1);
    }
}
