package com.honeytracks.api;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Holds some tracking relevant information such as api key or tracking host.
 * Also resolves the tracking host to its ip addresses.
 * 
 */
public class TrackingUrl {
	/** Addresses to use if there were any */
	private InetAddress[] HostAddresses;
	
	/** Api key to make sure no one fakes data. */
	private String apiKey;
	
	/** Seconds between refreshing the ip addresses for {@link TrackingUrl#host}. */
	private int refreshDNSInterval = 60;
	
	/** Hostname of trackingserver(s). */
	private String host = "tracker.honeytracks.com";
	
	/** URI to tracking script. Plugin placeholder: %1$s */
	private String uri = "/?ApiKey=%1$s";
	
	/** Last time {@link TrackingUrl#host} was resolved to an ip. */
	private long LastDNSRefresh = 0;
	
	/**
	 * Use default host and uri.
	 * 
	 * @throws ConfigException Throws this if getUrl() was called and the host could not be resolved
	 */
	public TrackingUrl() throws ConfigException {
	}
	
	/**
	 * Use custom host and uri.
	 * 
	 * @throws ConfigException Throws this if getUrl() was called and the host could not be resolved
	 */
	public TrackingUrl(String host, String uri) throws ConfigException {
		this.host = host;
		this.uri = uri;
	}
	
	/**
	 * Sets the interval in which hosts are refreshed.
	 * 
	 * @param interval Interval (in seconds) until {@link TrackingUrl#host} gets resolved again.
	 */
	public void refreshDNSInterval(int interval) {
		refreshDNSInterval = interval;
	}
	
	/**
	 * Gets an IP of {@link TrackingUrl#host}.
	 * Sets the {@link TrackingUrl#HostAddresses} if not set.
	 * Resolves new addresses after {@link TrackingUrl#LastDNSRefresh} > {@link TrackingUrl#refreshDNSInterval}.
	 * 
	 * @return IP as string of {@link TrackingUrl#host}.
	 */
	public String getIpAddress() throws ConfigException {
		this.validateLookup();
		
		// getAllByName returns at least one address or throws. random picks an index in [0,
		// length).
		return HostAddresses[random(0, HostAddresses.length)].getHostAddress();
	}
	
	/**
	 * @param apiKey Sets tracking api key for this client.
	 */
	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}
	
	/**
	 * @return Url to tracking server.
	 */
	public String getUrl() throws ConfigException {
		// The api key must be set first. String.replace throws NullPointerException for a null
		// replacement.
		return "http://" + this.getIpAddress() + uri.replace("%1$s", apiKey);
	}
	
	/**
	 * Will lookup the ip addresses again if not done or
	 * {@link TrackingUrl#LastDNSRefresh} is older than
	 * {@link TrackingUrl#refreshDNSInterval} with unit of seconds.
	 */
	private void validateLookup() throws ConfigException {
		// LastDNSRefresh starts at 0, so the first call always resolves. With 60 s, a lookup older
		// than 60000 ms is repeated.
		if (LastDNSRefresh <= System.currentTimeMillis() - refreshDNSInterval * 1000)
			try {
				HostAddresses = InetAddress.getAllByName(host);
				// Updated only on success, so after a failed lookup the next call tries again and
				// the previous addresses are kept.
				LastDNSRefresh = System.currentTimeMillis();
			} catch (UnknownHostException e) {
				throw new ConfigException(e.getMessage());
			}
	}
	
	/**
	 * @return Pseudo-random number from <code>low</code> (inclusive) to <code>high</code> (exclusive).
	 */
	private static int random(int low, int high) {
        // Example: low 0 and high 3 give 0, 1 or 2.
        return (int) (Math.random() * (high - low) + low);
	}
}
