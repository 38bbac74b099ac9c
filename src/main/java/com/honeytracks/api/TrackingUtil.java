package com.honeytracks.api;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Offers functionality to have the java standard library encode to json.
 */
final class TrackingUtil {
	/**
	 * Encodes value to json.
	 * 
	 * @param value The key=>val values as map
	 * @return The key=>val values as json string
	 */
	public static String encode(Map<String, String> value) {
		// Null and empty maps both give "{}".
		if (value != null && !value.isEmpty()) {
			StringBuilder result = new StringBuilder();
			Set<Map.Entry<String, String>> valueEntries = value.entrySet();
			Iterator<Map.Entry<String, String>> valueIt = valueEntries.iterator();
			Map.Entry<String, String> entry;
			
			result.append('{');
			
			while (valueIt.hasNext()) {
				entry = valueIt.next();
				
				// Backslashes are doubled before quotes are escaped. The reverse order would
				// double the backslash added for each quote, e.g. a"b\ must become a\"b\\. Keys
				// are written unescaped.
				result.append('\"').append(entry.getKey())
					.append("\":\"")
					.append(entry.getValue().toString().replace("\\", "\\\\").replace("\"", "\\\""))
					.append("\"");
				
				if (valueIt.hasNext())
					result.append(',');
			}
			
			result.append('}');
			
			return result.toString();
		} else {
			return "{}";
		}
	}
	
	/**
	 * Appends params and values to event post query.
	 * 
	 * @param prefix Param prefix
	 * @param builder String builder
	 * @param key Param
	 * @param value Value
	 */
	public static void appendKeyValue(String prefix, StringBuilder builder, String key, String value) {
		try {
			// Output has the form prefix[key]=value&, with only the value URL-encoded, e.g.
			// "p[ClientIP]=10.0.0.xxx&". Every pair ends with '&'.
			builder.append(prefix).append('[').append(key).append("]=").append(URLEncoder.encode(value, "UTF-8")).append('&');
		} catch (UnsupportedEncodingException e) {
			/* Should never happen, encoding utf8 is a standard */
		}
	}
}
