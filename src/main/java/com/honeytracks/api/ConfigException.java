/*
 * A checked exception with only a message; the fixed serialVersionUID keeps its serialized form
 * stable.
 */
package com.honeytracks.api;

/**
 * Thrown when the tracking configuration can not be used, e.g. the tracking host does not resolve.
 * 
 */
public class ConfigException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * @param message What went wrong.
	 */
	public ConfigException(String message) {
		super(message);
	}
}
