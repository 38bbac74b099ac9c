/*
 * Mutable settings object that TrackingEvents reads while building post data. The enabled flag
 * gates all output, and the string settings are sent only once they are set. The timeout and
 * backup path are fixed values with no setters.
 */
package com.honeytracks.api;

/**
 * Holds the settings of the tracking: the tracker's url with the api key, the keys and values sent
 * with every commit, and whether tracking is enabled.
 * 
 */
public class TrackingConfig {
	/** Tracking server url, carries the api key. */
	private final TrackingUrl trackerUrl;
	
	/** Seconds to wait for the tracker's answer. */
	private final int connectionTimeout = 10;
	
	/** Folder (with trailing separator) for events that could not be sent; null: none. */
	private final String eventBackupPath = null;
	
	/** Sent with every commit, if set. */
	private String secretKey;
	/**
	 * Like secretKey, each of these is sent as a Config[...] entry only when non-null; an unset
	 * one is left out of the post data.
	 */
	private String space;
	private String language;
	private String version;
	
	/** Nothing is sent while tracking is disabled. */
	private boolean enabled = true;
	
	/**
	 * Uses the default tracking url.
	 * 
	 * @throws ConfigException Throws this if the default tracking url could not be made
	 */
	public TrackingConfig() throws ConfigException {
		this.trackerUrl = new TrackingUrl();
	}
	
	/**
	 * @param apiKey Sets tracking api key for this client.
	 */
	public void setApiKey(String apiKey) {
		// Delegates to the url object, so the key lives in trackerUrl and not in a field of this
		// class.
		trackerUrl.setApiKey(apiKey);
	}
	
	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}
	
	public void setSpace(String space) {
		this.space = space;
	}
	
	public void setLanguage(String language) {
		this.language = language;
	}
	
	public void setVersion(String version) {
		this.version = version;
	}
	
	public void setEnabled(boolean enabled) {
		// With false, getEventQueuePostData returns null while events stay queued, so they are
		// kept and not lost.
		this.enabled = enabled;
	}
	
	/**
	 * @return Url to tracking server.
	 */
	public TrackingUrl getTrackerUrl() {
		// Returns the same TrackingUrl object that setApiKey updates.
		return trackerUrl;
	}
	
	/**
	 * @return Seconds to wait for the tracker's answer.
	 */
	public int getConnectionTimeout() {
		return connectionTimeout;
	}
	
	/**
	 * @return Folder for events that could not be sent, or null.
	 */
	public String getEventBackupPath() {
		return eventBackupPath;
	}
	
	public String getSecretKey() {
		return secretKey;
	}
	
	public String getSpace() {
		return space;
	}
	
	public String getLanguage() {
		return language;
	}
	
	public String getVersion() {
		return version;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
}
