package com.honeytracks.api;

import com.google.common.base.Strings;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Does the transport of the tracking data to the stats.
 * 
 */
public class TrackingTransport {
	/** Class version */
	private static final double VERSION = 1.1;
	
	private final TrackingConfig config;
	
	/**
	 * Do not directly instantiate this class.
	 */
	private TrackingTransport(TrackingConfig config) {
		this.config = config;
	}
	
	/**
	 * Instantiates this class with a config object.
	 * 
	 * @param config Holds the config.
	 * @return Instantiated tracking transport.
	 */
	public static TrackingTransport of(TrackingConfig config) {
		return new TrackingTransport(config);
	}
	
	/**
	 * Transports all data to stats.
	 *  
	 * @param events Tracking events object
	 * @throws TrackingException Throws this when HoneyTracks API did not respond with OK
	 */
	public boolean commit(TrackingEvents events) throws TrackingException {
		// Null or empty post data means there is nothing to send.
		String postData = events.getEventQueuePostData(config);
		
		// Returns false without opening any connection.
		if (Strings.isNullOrEmpty(postData))
			return false;
		
		if (!this.send(postData))
			throw new TrackingException("tracking data transport failed.");
		
		// This is reached only when send reports success, which includes writing a disk backup. If
		// send throws, cleanup is skipped.
		events.cleanup();
		
		return true;
	}
	
	/**
	 * Sends the tracking data to stats.
	 * Starts sending the data and wrap nested method.
	 * 
	 * @param postData Query data to send to stats.
	 */
	private boolean send(String postData) throws TrackingException {
		return this.send(0, postData);
	}
	
	/**
	 * Sends the tracking data to stats.
	 * Retries on I/O errors until <code>i = 3</code>. 
	 * 
	 * @param postData Query data to send to stats.
	 */
	private boolean send(int i, String postData) throws TrackingException {
		try {
			// The URL is rebuilt on every attempt, so each retry may re-resolve DNS and pick
			// another host address.
			URL url = new URL(config.getTrackerUrl().getUrl());
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			
			// The config value is in seconds, e.g. 10 becomes 10000 ms.
			conn.setConnectTimeout(config.getConnectionTimeout() * 1000);
			conn.setReadTimeout(config.getConnectionTimeout() * 1000 /* ms = s * 1000 */);
			conn.setRequestProperty("User-Agent", "HoneyTracks Tracker Library for Java  v" + VERSION);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty("Content-Length", "" +  Integer.toString(postData.length()));
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			
			OutputStreamWriter osw = new OutputStreamWriter(conn.getOutputStream());
			osw.write(postData);
			osw.flush();
			osw.close();
			
			InputStream is = conn.getInputStream();
			BufferedReader rd = new BufferedReader(new InputStreamReader(is));
			StringBuilder response = new StringBuilder();

			String line;
			while ((line = rd.readLine()) != null)
			{
				response.append(line);
				response.append('\r');
			}

			rd.close();
			is.close();
			
			conn.disconnect();
			
			// Any response containing "ok" counts as success. Otherwise this returns false and
			// commit throws.
			return response.toString().indexOf("ok") >= 0;
			
		} catch (IOException e) {
			/* IOException; retry (max. 3 times) */
			if (i >= 3) {
				// Without a backup path, the fourth failure surfaces as TrackingException.
				if (config.getEventBackupPath() == null)
					throw new TrackingException("tracking data transport failed for " + postData, e);
				
				/* Save event to disk for retry later */
				try {
					long TimeInMillis = System.currentTimeMillis();
					long Time = System.currentTimeMillis() / 1000;
					// The path is concatenated directly, so it needs a trailing separator, e.g.
					// "backup/" and 123456789 give "backup/123456789.data".
					String filename = config.getEventBackupPath() + TimeInMillis + ".data"; 
		            FileOutputStream fos = new FileOutputStream(filename);
		            PrintStream ps = new PrintStream(fos);
		            // The line starts with the time in seconds, followed by the raw post data.
		            ps.println(Time + ": " + postData);
		            ps.flush();
		            ps.close();
		            if (ps.checkError())
		                throw new IOException("writing " + filename + " failed");
		            // Returns true, so commit treats a backed-up batch as delivered.
		            return true;
				} catch (IOException e2) {
					throw new TrackingException("tracking data transport failed and backing up failed (Network IOException: " + e.getMessage() + ", Backup File IOException: " + e2.getMessage() + ")");
				}
			}
			
			// i runs from 0 to 3, so there are at most four attempts before the backup or the
			// exception.
			return send(i + 1, postData);
		} catch (ConfigException e) {
			/* Missing configuration
			 * Hint: Check whether the API KEY was set or not (default null)
			 * Hint: Check whether the tracker servers are available or not
			 * */
			throw new TrackingException("config exception caught, ", e);
		}
	}
}
