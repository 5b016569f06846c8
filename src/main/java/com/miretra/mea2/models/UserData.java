/*
 * Keeps per-festival user data in a JSON file in the app's private storage: a generated uid,
 * favourite page ids, a preferred language and per-page form field values. The file is read once
 * into the cached user object, and favourites are cached again in their own set. Each change edits
 * the cached object and rewrites the whole file. synchronize sends the pageValues array to the
 * server with an HTTP PUT keyed by uid and records lastPushed, so needsPushing skips the upload
 * until setPageValue moves lastUpdated past that time.
 */
package com.miretra.mea2.models;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.miretra.util.JSONUtils;
import com.miretra.util.network.HttpClientFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserData implements Synchronizable {

	private static final String FAVOURITE_PAGES_KEY = "favouritePages";
	private static final String PREFERRED_LANGUAGE_KEY = "preferredLanguage";
	
	private static String TAG = UserData.class.getName();
	private JSONObject user = null;
    private Set<Long> favouritePages = null;
    private String preferredLanguage = null;
    private Context context;

    private final String userJsonFile;
    
    /**
     * Only fixes the file name; nothing is read from disk until a method first needs the user
     * object.
     */
    public UserData(Context context, Festival festival) {
        this.context = context;
        this.userJsonFile = buildUserJsonFile(festival);
    }
    
    /**
     * A child festival uses its parent's id, so every festival under one parent shares a file:
     * festival 12 with parent 5 and festival 5 with no parent both use "user5.json".
     */
    private String buildUserJsonFile(Festival festival) {
    	return festival.getParent() == null ?
    			"user" + festival.getId() + ".json" : 
    			"user" + festival.getParent().getId() + ".json";
    }
    
    public boolean isFavouritePage(Page page) {    	
    	return isFavouritePage(page.getId());
    }
    
    public boolean isFavouritePage(long pageId) {
    	return loadFavouritePages().contains(pageId);
    }
    
    /**
     * Returns the new state: true when the page has just become a favourite.
     */
    public boolean toggleFavouritePage(Page page) {
    	if (isFavouritePage(page)) {
    		removeFavouritePage(page);
    		return false;
    	} else {
    		addFavouritePage(page);
    		return true;
    	}
    }
    
    /**
     * Writes to disk only when the requested state differs from the current one.
     */
    public void setPageFavouriteStatus(Page page, boolean favourite) {
    	if (favourite) {
    		if (!isFavouritePage(page)) {
    			addFavouritePage(page);
    		}
    	} else {
    		if (isFavouritePage(page)) {
    			removeFavouritePage(page);
    		}
    	}
    }
    
    public void addFavouritePage(Page page) {
    	// Edits the cached set that loadFavouritePages returns, which is the same set
    	// saveFavouritePages serialises. The file is written only if the id was absent.
    	Set<Long> favs = loadFavouritePages();
    	if (!favs.contains(page.getId())) {
    		favs.add(page.getId());
    		saveFavouritePages();
    	}
    }
    
    public void removeFavouritePage(Page page) {
    	Set<Long> favs = loadFavouritePages();
    	if (favs.contains(page.getId())) {
    		favs.remove(page.getId());
    		saveFavouritePages();
    	}
    	
    }
    
    /**
     * Reads favourites from the user object only on first use; after that the in-memory set is the
     * source and is never reread from the file. A JSON error is logged, and lookups go on with the
     * set as it stands.
     */
    private Set<Long> loadFavouritePages() {
    	if (this.favouritePages == null) {
    		this.favouritePages = new HashSet<Long>();
    		
    		JSONObject user = getUserObject();
    		
    		if (user.has(FAVOURITE_PAGES_KEY)) {
    			try {
    				JSONUtils.addAllLong(this.favouritePages, user.getJSONArray(FAVOURITE_PAGES_KEY));
    			} catch (JSONException je) {
    				Log.e(TAG, "Unable to load favourite pages", je);
    			    Crashlytics.logException(je);
    			}
    		}
    	}
    	
    	return this.favouritePages;
    }
    
    private void saveFavouritePages() {
    	
    	JSONObject user = getUserObject();
    	
    	try {
    		// Replaces the whole stored array with the set's contents, then rewrites the file
    		// together with every other field of the user object.
    		user.put(FAVOURITE_PAGES_KEY, JSONUtils.addAll(new JSONArray(), this.favouritePages));
			writeJSON(userJsonFile, user);
		} catch (JSONException je) {
			Log.e(TAG, "Unable to save favourite pages", je);
		    Crashlytics.logException(je);
		}
    }
    
    public void setPreferredLanguage(String preferredLanguage) {
    	this.preferredLanguage = preferredLanguage;
    	
    	savePreferredLanguage();
    }
    
    private void savePreferredLanguage() {
    	try {
    		
			JSONObject user = getUserObject();
			
			user.put(PREFERRED_LANGUAGE_KEY, this.preferredLanguage);
			writeJSON(userJsonFile, user);

		} catch (JSONException je) {
			Log.e(TAG, "Unable to save preferred language", je);
		    Crashlytics.logException(je);
		}
    }
    
    private JSONObject getUserObject() {
    	// Lazy load: a missing or unreadable file becomes an empty object, which immediately gets
    	// a fresh uid written to disk. Later callers can therefore rely on "uid" being present.
    	if (this.user == null) {
    		user = loadJSON(userJsonFile);
        	if (!user.has("uid")) {
        		resetUserId();
        	}
    	}
    	
    	return this.user;
    }

    /**
     * Overwrites any existing uid with a new random UUID and saves it. resetData uses this too, so
     * pushes after a reset go to a different user path on the server.
     */
    private void resetUserId() {
		try {
			user.put("uid", UUID.randomUUID().toString());
			writeJSON(userJsonFile, user);
        	
    	} catch (JSONException e) {
    		// ignored
    	}    	
    }
    
    /**
     * Loads the festival user json file. If the file cannot be loaded,
     * a new empty JSONObject is returned instead.
     */
    private JSONObject loadJSON(String file) {
    	
    	JSONObject j = JSONUtils.loadJSONObjectFromFile(context, file);
    	
    	if (j == null) {
    		j = new JSONObject();
    	}
    	
    	return j;
    	
    }
    
    
    /**
     * Replaces the file in full, using the platform default charset from getBytes(). Errors are
     * logged and not thrown, so callers carry on with in-memory state that may differ from disk.
     */
    private void writeJSON(String file, JSONObject j) {
		
        try {
            OutputStream os = context.openFileOutput(file, Context.MODE_PRIVATE);
            os.write(j.toString().getBytes());
            os.close();
        } catch (Exception e) {
            Log.e(TAG, "Could not write file to disk", e);
		    Crashlytics.logException(e);
        }
	}

    
	@Override
	public boolean synchronize() throws SynchronizeException {
		return synchronize(false);
	}
    
    /**
     * force skips the needsPushing check. A null context returns false with no network call. IO
     * and JSON errors are wrapped in SynchronizeException.
     */
    public boolean synchronize(boolean force) throws SynchronizeException {
    	
    	try {
    		if (context == null) {
    			Log.w(TAG, "Context is null, bailing on synchonize");
    			return false;
    		}
    		
			return pushPageData(force);			
		} catch (IOException e) {
			throw new SynchronizeException(e);
		} catch (JSONException e) {
			throw new SynchronizeException("Error parsing user data", e);
		}
    	
    }
    
    /**
     * This method pushes user page data to the server for storage.
     * @return false if the server did not accept the data
     */
    private boolean pushPageData(boolean force) throws JSONException, IOException {


    	JSONObject user = getUserObject();
    	
    	if (force || needsPushing(user)) {
    		
    		// Without force, needsPushing has already confirmed pageValues exists. With force and
    		// no array, getJSONArray throws JSONException, which synchronize wraps.
    		JSONArray pageValues = user.getJSONArray("pageValues");

    		HttpPut request = new HttpPut("https://api.festival.example/festival/1747/api/v54/user/" + user.getString("uid")
    				+ "/page-data");

    		// The body is only the bare array of {pageId, name, value} objects; the uid travels in
    		// the path, and favourites and language stay local.
    		StringEntity entity = new StringEntity(pageValues.toString());

    		entity.setContentType("application/json;charset=UTF-8");
    		entity.setContentEncoding(new BasicHeader("Content-Type", "application/json;charset=UTF-8"));
    		request.setEntity(entity);

    		HttpClient client = HttpClientFactory.getClient();
    		HttpResponse response = client.execute(request);

    		// Any status other than 200 counts as failure and leaves lastPushed unchanged, so the
    		// next synchronize tries again.
    		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
    			Log.w(TAG,
    					"Could not post user data to server. Status code: " + response.getStatusLine().getStatusCode()
    							+ " https://api.festival.example/festival/1747/api/v54/user/" + user.getString("uid")
    							+ "/page-data");    			
    			return false;

    		} else {
    			// lastPushed becomes now, which is at or after lastUpdated, so needsPushing
    			// returns false until setPageValue stamps a newer lastUpdated.
    			user.put("lastPushed", Calendar.getInstance().getTimeInMillis());
    			writeJSON(userJsonFile, user);
    			Log.i(TAG, "Pushed user data to server: https://api.festival.example/festival/1747/api/v54/user/"
    					+ user.getString("uid") + "/page-data");
    		}
    	}
    	return true;
    }
    
    // check to see if push needed
    private boolean needsPushing(JSONObject user) throws JSONException {
    	// Defaults to pushing when pageValues exists but either timestamp is missing. Example:
    	// lastUpdated 2000 and lastPushed 1500 pushes; lastUpdated 1500 and lastPushed 1500 skips.
    	boolean needsPushing = true;

    	if (!user.has("pageValues")) {
    		needsPushing = false;

    	} else if (user.has("lastPushed") && user.has("lastUpdated")) {
    		long lastPushed = user.getLong("lastPushed");
    		long lastUpdated = user.getLong("lastUpdated");

    		if (lastUpdated <= lastPushed) {
    			needsPushing = false;
    		}
    	}
    	
    	return needsPushing;
    }
    
    /**
     * Set the value of the specified form field for the specified page for the user.
     */
    public void setPageValue(long pageId, String fieldName, String value) {
    	
    	// Scans linearly for the first entry matching both pageId and name, updates it in place or
    	// appends a new entry, then always stamps lastUpdated and writes the file, even when the
    	// value did not change.
    	JSONObject user = getUserObject();
        
        try {
        		JSONArray pageValues;
        		
        		// The pageValues array should exist, but just in case...
        		if (user.has("pageValues")) {
        			pageValues = user.getJSONArray("pageValues");
        		
            	} else {
            		pageValues = new JSONArray();
            		user.put("pageValues", pageValues);
            	}
        		
            	boolean found = false;
            	
        		// Look for this page value in the user's data
        		for (JSONObject valueObject : new JsonObjectArrayIterator(pageValues)) {
        			if (valueObject.getLong("pageId") == pageId && fieldName.equals(valueObject.getString("name"))) {
        				// found the field value for the page; update it.
        				valueObject.put("value", value);
        				found = true;
        				break;
        			}
        		}
        		
        		if (!found) {
        			// value not found; add it.
        			JSONObject newObject = new JSONObject();
                    newObject.put("pageId", pageId);
                    newObject.put("name", fieldName);
                    newObject.put("value", value);
                    // Putting at index length() appends to the end of the array.
                    pageValues.put(pageValues.length(), newObject);
        		}
        		
                user.put("lastUpdated", Calendar.getInstance().getTimeInMillis());
                writeJSON(userJsonFile, user);
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    /**
     * Gets a form value for a particular page set by the user. Will return
     * an empty string if the value doesn't exist.
     */
	public String getPageValue(long pageId, String fieldName) {
	    // Returns "" when no entry matches or a JSON error occurs. A missing pageValues array is
	    // added to the cached object here but not written to disk.
	    JSONObject user = getUserObject();
	    
	    String value = "";
	    
	    try {
	
	    	JSONArray pageValues;
	    	
	    	// The pageValues array should exist, but just in case...
	    	if (user.has("pageValues")) {
	    		pageValues = user.getJSONArray("pageValues");
	    	} else {
	    		pageValues = new JSONArray();
	    		user.put("pageValues", pageValues);
	    	}
	    	
	    	// Look for this page value in the user's data
	    	for (JSONObject valueObject : new JsonObjectArrayIterator(pageValues)) {
	    		if (valueObject.getLong("pageId") == pageId && fieldName.equals(valueObject.getString("name"))) {
	    			// found the field value for the page;
	    			value = valueObject.getString("value");
	    			break;
	    		}
	    	}
	    } catch(JSONException je) {
	    	
	    }
		return value;
	}

    
    public void resetData() {
        // Replaces the uid and empties pageValues, keeping favourites and language. The timestamps
        // are left as they were, so the next unforced push happens only if lastUpdated is later
        // than lastPushed. resetUserId writes the file once, and this method writes it again.
        JSONObject user = getUserObject();
        
        try {
        	resetUserId();
        	
			JSONArray pageValues = new JSONArray();
			user.put("pageValues", pageValues);
	
			writeJSON(userJsonFile, user);
        } catch (JSONException je) {
            Log.e(TAG, "Unable to reset user data", je);
		    Crashlytics.logException(je);
        }
        
       
    }
    
    
}
