package com.dalvalio.util;

import com.dalvalio.exception.GCHConnectException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Fetches a resource of the call-home server by its URL.
 */
public class RemoteResourceGetter {

	/**
	 * @param url
	 * @return a stream of the resource at the URL
	 * @throws GCHConnectException
	 *             if the resource can't be fetched
	 */
	public InputStream getRemoteResource(String url) throws GCHConnectException {
		try {
			URLConnection connection = new URL(url).openConnection();
			// Other URL schemes have no status to check.
			if (connection instanceof HttpURLConnection) {
				int status = ((HttpURLConnection) connection).getResponseCode();
				// An error status becomes an IOException so that it is wrapped below like any
				// other failure.
				if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
					throw new IOException("HTTP status " + status + " from " + url);
				}
			}
			return connection.getInputStream();
		} catch (IOException e) {
			// MalformedURLException is an IOException, so a bad URL ends here too.
			throw new GCHConnectException("Fail to get remote resource " + url, e);
		}
	}
}
