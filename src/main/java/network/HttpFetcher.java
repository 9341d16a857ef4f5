/*
 * fetch returns the body as UTF-8 text, or null on any failure, and records the outcome in
 * success. isSuccess therefore reflects only the latest fetch on the same instance.
 */
package network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a URL with HTTP GET and keeps whether the exchange succeeded (an answer with status 2xx).
 */
public class HttpFetcher {

	private boolean success;

	public String fetch(String url) {
		// Reset first, so any early return or caught exception leaves success false.
		success = false;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(15000);
			int status = conn.getResponseCode();
			// A non-2xx status such as 404 or 500 returns null before the body is read.
			if (status < 200 || status >= 300) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// read returns -1 at the end of the stream; this loop also stops on 0.
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
			in.close();
			success = true;
			return out.toString("UTF-8");
		} catch (IOException | IllegalArgumentException e) {
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public boolean isSuccess() {
		return success;
	}
}
