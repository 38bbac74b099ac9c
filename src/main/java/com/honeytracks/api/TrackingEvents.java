/*
 * Keeps one user's events in a synchronized, ordered list and turns them into a single
 * form-encoded request body. A commit first calls getEventQueuePostData, which records in posted
 * how many events the body covers; after delivery, cleanup removes exactly that many from the
 * front. Events added between the two calls sit after that prefix, so they stay queued for the
 * next commit.
 */
package com.honeytracks.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Queues the events of one user, in the order they were added, until they are committed with
 * {@link TrackingTransport}.
 * 
 */
public final class TrackingEvents {
	/** One queued event. */
	private static final class Event {
		final String type;
		final Map<String, String> params;
		final long timestamp;
		
		Event(String type, Map<String, String> params, long timestamp) {
			this.type = type;
			this.params = params;
			this.timestamp = timestamp;
		}
	}
	
	/** Every event of this queue has this user's identifiers. */
	private final UniqueUser user;
	
	/** Events added from any thread, oldest first. */
	private final List<Event> queue = new ArrayList<Event>();
	
	/** How many of the oldest events the last post data holds. */
	private int posted;
	
	private TrackingEvents(UniqueUser user) {
		this.user = user;
	}
	
	/**
	 * @param user The user every event of the new queue belongs to.
	 * @return New empty event queue.
	 */
	protected static TrackingEvents of(UniqueUser user) {
		return new TrackingEvents(user);
	}
	
	/**
	 * Adds an event with params to the queue.
	 * 
	 * @param type Event type, e.g. "Feature::Usage".
	 * @param params Event params.
	 * @param timestamp Timestamp of the event.
	 */
	public synchronized void addEvent(String type, Map<String, String> params, long timestamp) {
		queue.add(new Event(type, params, timestamp));
	}
	
	/**
	 * Adds an event without params to the queue.
	 * 
	 * @param type Event type, e.g. "User::Login".
	 * @param timestamp Timestamp of the event.
	 */
	public synchronized void addEvent(String type, long timestamp) {
		// The empty map makes the params loop write nothing, leaving only the type, timestamp and
		// user fields; reentering the synchronized overload is allowed because Java locks are
		// reentrant.
		addEvent(type, Collections.<String, String>emptyMap(), timestamp);
	}
	
	/**
	 * Builds the post data of all queued events, e.g.
	 * "Config[Space]=Default&Events[0][Type]=User%3A%3ALogin&Events[0][Timestamp]=0&Events[0][ClientIP]=127.0.0.xxx&...".
	 * 
	 * @param config Holds the settings sent with the events.
	 * @return Form-encoded post data, or null if tracking is disabled or nothing is queued.
	 */
	public synchronized String getEventQueuePostData(TrackingConfig config) {
		// A null return leaves posted unchanged, so a cleanup that follows removes only what an
		// earlier post counted.
		if (!config.isEnabled() || queue.isEmpty())
			return null;
		
		StringBuilder builder = new StringBuilder();
		
		// Only the settings the caller set are sent.
		appendSetting(builder, "SecretKey", config.getSecretKey());
		appendSetting(builder, "Space", config.getSpace());
		appendSetting(builder, "Language", config.getLanguage());
		appendSetting(builder, "Version", config.getVersion());
		
		for (int i = 0; i < queue.size(); i++) {
			Event event = queue.get(i);
			String prefix = "Events[" + i + "]";
			
			TrackingUtil.appendKeyValue(prefix, builder, "Type", event.type);
			TrackingUtil.appendKeyValue(prefix, builder, "Timestamp", String.valueOf(event.timestamp));
			user.append(prefix, builder);
			
			// A param Level=3 on the first event is written under the prefix Events[0][Params],
			// after that event's type, timestamp and user fields.
			for (Map.Entry<String, String> param : event.params.entrySet())
				TrackingUtil.appendKeyValue(prefix + "[Params]", builder, param.getKey(), param.getValue());
		}
		
		// A second call before cleanup recounts the whole queue, including events added in
		// between.
		posted = queue.size();
		return builder.toString();
	}
	
	/**
	 * Removes the events of the last post data, after they were delivered; events queued since stay.
	 */
	public synchronized void cleanup() {
		// Clears through a subList view; if nothing was posted, posted is 0 and nothing goes.
		// Resetting it to 0 keeps a repeated cleanup from dropping newer events.
		queue.subList(0, posted).clear();
		posted = 0;
	}
	
	private static void appendSetting(StringBuilder builder, String key, String value) {
		if (value != null)
			TrackingUtil.appendKeyValue("Config", builder, key, value);
	}
}
