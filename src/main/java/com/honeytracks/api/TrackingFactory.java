/*
 * A static-only factory: createFor wraps the client IP and the customer id into a UniqueUser and
 * hands it to TrackingImpl, which creates the tracker.
 */
package com.honeytracks.api;

/**
 * Creates the {@link HoneyTracks} tracking object for one user.
 * 
 */
public final class TrackingFactory {
	/**
	 * Do not instantiate this class.
	 */
	private TrackingFactory() {
	}

	/**
	 * Returns a new tracking object for one user.
	 * 
	 * @param uniqueCustomerId Unique identifier of the user, sent as decimal text.
	 * @param clientIP Client ip of the user, gets anonymized.
	 * @param config Holds the config; it is read when the events are committed with {@link TrackingTransport}.
	 * @return New tracking object.
	 */
	public static HoneyTracks createFor(long uniqueCustomerId, String clientIP, TrackingConfig config) {
		// Long.toString keeps the sign, so an id of -7 becomes "-7".
		return TrackingImpl.newTrackingFor(UniqueUser.of(clientIP, Long.toString(uniqueCustomerId)));
	}
}
