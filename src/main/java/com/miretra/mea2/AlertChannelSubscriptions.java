package com.miretra.mea2;

import java.util.HashMap;
import java.util.Map;

/**
 * The user's choice, per alert channel id, of receiving that channel's push alerts.
 */
public class AlertChannelSubscriptions {

	private final Map<Long, Boolean> subscriptions = new HashMap<Long, Boolean>();

	public void setSubscription(long channelId, boolean subscribed) {
		subscriptions.put(channelId, subscribed);
	}

	/** True when a choice is recorded for the channel. */
	public boolean hasInfo(long channelId) {
		return subscriptions.containsKey(channelId);
	}

	public boolean isSubscribedForChannel(long channelId) {
		Boolean subscribed = subscriptions.get(channelId);
		return subscribed != null && subscribed;
	}
}
