package com.honeytracks.api;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Container to make specific items identifiable.
 *
 */
public class TrackingItem {
	private final String uniqueId;
	private final String imageUrl;
	private final String name;
	
	/**
	 * Construct a new item.
	 * 
	 * @param uniqueId The ID that makes the item unique
	 * @param imageUrl Image to display on a dashboard
	 * @param name Name
	 */
	public TrackingItem(String uniqueId, String imageUrl, String name) {
		this.uniqueId = uniqueId;
		this.imageUrl = imageUrl;
		this.name = name;
	}

	/**
	 * @return The item as a {@link Map}
	 */
	public Map<String, String> getMap() {
		// A null field makes ImmutableMap.of throw NullPointerException. All three must be set
		// before the item is used in a purchase event.
		return ImmutableMap.of("UniqueId", uniqueId, "ImageUrl", imageUrl, "Name", name);
	}
}
