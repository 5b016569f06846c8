package com.miretra.mea2.models.local;

import com.miretra.mea2.models.Event;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.Hashtable;
import java.util.Set;

/**
 * Model class for storing favourite events for this user.
 * The event Id is the hash table key, and Event Record is the hash table value.
 *
 */
public class FavouriteEventsTable {

	/**
	 * Hashtable rejects null values, so eventData passed to addFavouriteEvent must not be null or
	 * put throws NullPointerException.
	 */
	@SerializedName("eventTable")
	private Hashtable<Long,EventRecord> eventTable = new Hashtable<Long,EventRecord>();
	
	public void addFavouriteEvent(Event event, EventRecord eventData) {
		// A null event is ignored without error.
		if (event != null) {
			eventTable.put(event.getId(), eventData);
		}
	}
	
	public void removeFavouriteEvent(long eventId) {
		// Removing an id that is not present does nothing.
		eventTable.remove(eventId);
	}
	
	public String toJson() {
		Gson gson = new Gson();
		String ret = gson.toJson(this, FavouriteEventsTable.class);
		return ret;
	}
	
	/**
	 * Null input returns null, not an empty table, so callers must create one themselves.
	 */
	public static FavouriteEventsTable fromJson(String jsonString) {
		FavouriteEventsTable ret = null;
		if (jsonString == null) {
			ret = null;
		} else {
			Gson gson = new Gson();
			ret = gson.fromJson(jsonString, FavouriteEventsTable.class);
		}
		return ret;
	}
	
	public EventRecord getFavouriteEventData(long eventId) {
		return eventTable.get(eventId);
	}

	/**
	 * This is a live view backed by the table: removing an id from it removes that favourite.
	 */
	public Set<Long> getFavouriteEventIds() {
		return eventTable.keySet();
	}
	
	/**
	 * Simple POJO object which stores custom data about the event in the event Table.
	 * {@link #isDeclined} determines if the user has declined this event.
	 * {@link #calEventId} is the Event ID for this event in the Android calendar database
	 *
	 */
	public static class EventRecord {
		
		@SerializedName("calEventId")
		private long calEventId;
		@SerializedName("declined")
		private boolean declined;
		
		/**
		 * declined starts false.
		 */
		public EventRecord(long calEvent){
			this.calEventId = calEvent;
		}
		
		public EventRecord(long calEvent, boolean declined){
			this.calEventId = calEvent;
			this.declined = declined;
		}
		
		public long getCalEventId() {
			return calEventId;
		}
		
		public boolean isDeclined() {
			return declined;
		}
		
		public void setCalEventId(long calEvent) {
			calEventId = calEvent;
		}
		
		public void setDeclined(boolean declined) {
			this.declined = declined;
		}

	}
}
