/*
 * Resolves a link by sending HEAD requests and following each 3xx Location by hand, up to ten
 * hops.
 */
package com.welrador.apdlm.network;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Finds where a link ends up. Call it off the main thread.
 */
public final class LinkResolver {
	private static final int MAX_REDIRECTS = 10;

	/**
	 * Follows the link's HTTP redirects and returns the final address; a link that does not
	 * redirect, or can't be reached, is returned as it is.
	 */
	public static String resolve(String link) {
		String current = link;
		try {
			for (int i = 0; i < MAX_REDIRECTS; i++) {
				HttpURLConnection connection = (HttpURLConnection) new URL(current).openConnection();
				connection.setInstanceFollowRedirects(false);
				connection.setRequestMethod("HEAD");
				int code = connection.getResponseCode();
				String location = connection.getHeaderField("Location");
				connection.disconnect();
				// A non-3xx code, or a 3xx without a Location header, ends the walk at the current
				// address.
				if (code < 300 || code >= 400 || location == null) {
					return current;
				}
				current = new URL(new URL(current), location).toString();
			}
			// After ten hops the last target is returned without checking whether it redirects
			// again.
			return current;
		} catch (Exception e) {
			// Any failure, including a malformed Location, returns the original link rather than a
			// partial hop.
			return link;
		}
	}
}
