/*
 * Startup arguments serialised to JSON with Gson: the platform fixed to "android", an optional
 * user auth record, a favourite flag and an endpoint list.
 */
package com.miretra.mea2.models.client;

import com.miretra.mea2.models.UserAuthData;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.List;

@SuppressWarnings("unused")
public class InitArgs {
	@SerializedName("platform")
	private final String platform;
	
	@SerializedName("user")
	private UserAuthData user;
	
	@SerializedName("favorited")
	private int favorited;
	
	@SerializedName("endpoints")
	private List<String> endPoints;
	
	public InitArgs() {
		platform = "android";
	}

	public void setFavorited(boolean favorited) {
		// Stored as the integer 1 or 0, so the JSON carries a number rather than a boolean.
		this.favorited = favorited ? 1 : 0;
	}

	public void setUserAuth(UserAuthData user) {
		this.user = user;
	}

	@Override
	public String toString() {
		return new Gson().toJson(this, InitArgs.class);
	}
	
}
