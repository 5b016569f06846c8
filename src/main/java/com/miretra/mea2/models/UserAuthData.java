/*
 * Gson-mapped record of a signed-in user: id, roles, key, name, festival ids, a last-updated
 * timestamp kept as text, favourite event ids, unfollowed event link ids and a delegate page id.
 * fromString builds an instance from JSON text and toString writes one back out with Gson, so the
 * object round-trips through JSON. The two event-id sets may be null after parsing, until a setter
 * or addFavouriteEvent creates them.
 */
package com.miretra.mea2.models;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Set;

public class UserAuthData {
	/**
	 * Parses timestamps whose zone is a numeric offset written as +hhmm or -hhmm, for example
	 * +0100.
	 */
	private static final SimpleDateFormat LAST_UPDATED_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	
	/**
	 * Gson maps the JSON strings "admin" and "mea-admin" to these constants, not the constant
	 * names.
	 */
	public static enum Role {
		@SerializedName("admin")
		ADMIN,
		
		@SerializedName("mea-admin")
		MEA_ADMIN;
	}
	
	@SerializedName("id")
	private long id;
	
	@SerializedName("roles")
	private Set<Role> roles;
	
	@SerializedName("key")
	private String key;
	
	@SerializedName("name")
	private String name;
	
	@SerializedName("festivalIds")
	private Set<Long> festivalIds;
	
	/**
	 * Kept as raw text; getLastUpdated converts it to milliseconds on each call.
	 */
	@SerializedName("lastUpdated")
	private String lastUpdated;
	
	@SerializedName("favoriteEventIds")
	private Set<Long> favoriteEventIds;
	
	@SerializedName("unfollowedEventLinkIds")
	private Set<Long> unfollowedEventLinkIds;
	
	@SerializedName("delegatePageId")
	private long delegatePageId;

	public long getId() {
		return this.id;
	}
	
	public Set<Role> getRoles() {
		return this.roles;
	}

	public String getKey() {
		return this.key;
	}
	
	public Set<Long> getFestivalIds() {
		return this.festivalIds;
	}

	public String getName() {
		return this.name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public long getDelegatePageId() {
		return this.delegatePageId;
	}

	public void setDelegatePageId(long pageId) {
		this.delegatePageId = pageId;
	}

	/**
	 * Returns epoch milliseconds; null, empty or unparseable text all give 0, so callers cannot
	 * tell a missing value from a malformed one.
	 */
	public long getLastUpdated() {
		long updated = 0;
		
		if (this.lastUpdated != null && !this.lastUpdated.isEmpty()) {
			try {
				updated = LAST_UPDATED_FORMAT.parse(this.lastUpdated).getTime();				
			} catch (ParseException pe) {
				// swallow this exception
			}
		}		
		
		return updated;
	}
	
	public Set<Long> getFavoriteEventIds() {
		return this.favoriteEventIds;
	}
	
	public void addFavouriteEvent(long eventId) {
		// Created lazily because a parsed record may not carry the field.
		if (this.favoriteEventIds == null) {
			this.favoriteEventIds = new HashSet<Long>();
		}
		
		this.favoriteEventIds.add(eventId);
	}
	
	public void removeFavouriteEvent(long eventId) {
		if (this.favoriteEventIds != null) {
			this.favoriteEventIds.remove(eventId);
		}
	}

	public void setFavouriteEvents(Set<Long> eventIds) {
		// Copies the argument, so later edits to the caller's set do not reach this object; null
		// gives an empty set rather than null.
		this.favoriteEventIds = eventIds != null ? new HashSet<Long>(eventIds) : new HashSet<Long>();
	}
	
	public Set<Long> getUnfollowedEventLinkIds() {
		return this.unfollowedEventLinkIds;
	}
	
	public void setUnfollowedEventLinkIds(Set<Long> eventIds) {
		this.unfollowedEventLinkIds = eventIds != null ? new HashSet<Long>(eventIds) : new HashSet<Long>();
	}
	
	@Override
	public String toString() {
		return new Gson().toJson(this, UserAuthData.class);
	}
	
	public static UserAuthData fromString(String json) {
		// Null or empty input returns null without calling Gson.
		return json != null && !json.isEmpty() ? new Gson().fromJson(json, UserAuthData.class) : null;
	}
}
