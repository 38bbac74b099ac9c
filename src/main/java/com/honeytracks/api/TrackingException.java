/*
 * A checked exception for tracking failures; the two constructors differ only in whether an
 * underlying cause is chained, which keeps the original stack trace.
 */
package com.honeytracks.api;

/**
 * Thrown when an event is refused or the tracking data could not be delivered.
 * 
 */
public class TrackingException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * @param message What went wrong.
	 */
	public TrackingException(String message) {
		super(message);
	}

	/**
	 * @param message What went wrong.
	 * @param cause The exception that made the delivery fail.
	 */
	public TrackingException(String message, Throwable cause) {
		super(message, cause);
	}
}
