package com.honeytracks.api;

/**
 * Holds the identifying data (<code>ClientIP</code>, <code>UniqueCustomerIdentifier</code>) for a user.
 * Every event tracked with this tracking object has the same unique customer identifier and client ip.
 * 
 */
final class UniqueUser {
	/** Default IP (anonymous) */
	private static final String _127_0_0_XXX = "127.0.0.xxx";
	
	/** Unique user identifier: Client IP */
	private final String clientIP;
	
	/** Unique user identifier: Unique identifier */
	private final String uniqueCustomerIdentifier;
	
	/**
	 * @param clientIP Client ip of the user.
	 * @param uniqueCustomerIdentifier Unique identifier of the user.
	 */
	private UniqueUser(String clientIP, String uniqueCustomerIdentifier) {
		this.clientIP = clientIP;
		this.uniqueCustomerIdentifier = uniqueCustomerIdentifier;
	}
	
	/**
	 * Creates a new UniqueUser object.
	 * 
	 * @param clientIP Client ip of the user, gets anonymized.
	 * @param uniqueCustomerIdentifier Unique identifier of the user.
	 * @return New UniqueUser object.
	 */
	protected static UniqueUser of(String clientIP, String uniqueCustomerIdentifier) {
		// The IP is anonymized on the way in. The identifier is stored as given.
		return new UniqueUser(makeAnonym(clientIP), uniqueCustomerIdentifier);
	}
	
	/**
	 * Creates a new UniqueUser object with anonymous IP.
	 * 
	 * @param uniqueCustomerIdentifier Unique identifier of the user.
	 * @return New UniqueUser object.
	 */
	protected static UniqueUser of(String uniqueCustomerIdentifier) {
		// Used when no client IP is known.
		return new UniqueUser(_127_0_0_XXX, uniqueCustomerIdentifier);
	}
	
	/**
	 * Anonymizes the given ip.
	 * 
	 * @param ip IP to anonymize.
	 * @return Anonymized ip.
	 */
	public static String makeAnonym(String ip) {
		// A null ip throws NullPointerException. The localhost branch gives the same result the
		// IPv4 branch would.
		if (ip.equals("127.0.0.1")) {
			/* IPv4 localhost */
			ip = _127_0_0_XXX;
		} else if (ip.lastIndexOf('.') >= 0) {
			/* IPv4 address */
			ip = ip.substring(0, ip.lastIndexOf('.')) + ".xxx"; 
		} else if (ip.lastIndexOf(':') >= 0) {
			/* IPv6 address */
			ip = ip.substring(0, ip.lastIndexOf(':')) + ":xxxx";
		}
		
		return ip;
	}

	/**
	 * @return Readonly access to this users client ip.
	 */
	public String getClientIP() {
		return clientIP;
	}

	/**
	 * @return Readonly access to this users customer identifier.
	 */
	public String getUniqueCustomerIdentifier() {
		return uniqueCustomerIdentifier;
	}
	
	/**
	 * Appends user identifiers to the event post query in the given string builder.
	 * 
	 * @param prefix Param prefix
	 * @param builder Event string builder to append the user identifiers to.
	 */
	public void append(String prefix, StringBuilder builder) {
		// ClientIP is always appended before UniqueCustomerIdentifier.
		TrackingUtil.appendKeyValue(prefix, builder, "ClientIP", this.clientIP);
		TrackingUtil.appendKeyValue(prefix, builder, "UniqueCustomerIdentifier", this.uniqueCustomerIdentifier);
	}
}
