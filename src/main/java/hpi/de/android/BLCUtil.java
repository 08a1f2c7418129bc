/*
 * Static network helper that cannot be instantiated.
 */
package hpi.de.android;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.commons.io.IOUtils;

/**
 * Network helper for the app.
 */
public class BLCUtil {

	private BLCUtil() {
	}

	/**
	 * Fetches the url with a GET request and returns the body as UTF-8 text, or null for a null
	 * url.
	 */
	public static String getDataFrom(URL url) throws IOException {
		if (url == null) {
			return null;
		}
		// The finally closes the stream whether or not the read throws, and an IOException from
		// either step still reaches the caller.
		InputStream is = url.openConnection().getInputStream();
		try {
			return IOUtils.toString(is, "UTF-8");
		} finally {
			is.close();
		}
	}
}
