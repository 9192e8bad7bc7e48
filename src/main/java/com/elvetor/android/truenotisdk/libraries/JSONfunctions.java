/*
 * Makes one blocking HTTP request and parses the whole response body as a single JSON object. A
 * non-null query turns the GET into a form-encoded POST. Any failure returns null: a failed
 * connection, an HTTP error status raised by getInputStream, or a body that is not a JSON object.
 * Callers must therefore check for null.
 */
package com.elvetor.android.truenotisdk.libraries;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class JSONfunctions {

	/** GETs the url; the answer as JSON, or null when there is none. */
	public static JSONObject getJSONfromURL(String url) {
		return request(url, null);
	}

	/** POSTs the encoded query as a form; the answer as JSON, or null when there is none. */
	public static JSONObject postJSONfromURL(String url, String query) {
		return request(url, query);
	}

	private static JSONObject request(String url, String query) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Allows 15000 ms to connect and 15000 ms for each blocking read.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			if (query != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream os = conn.getOutputStream();
				os.write(query.getBytes("UTF-8"));
				os.close();
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Reads until read returns -1. The body is decoded only once at the end, so a
			// multi-byte UTF-8 character split across two 4096-byte reads stays intact.
			for (int n; (n = is.read(buffer)) != -1;) {
				body.write(buffer, 0, n);
			}
			is.close();
			return new JSONObject(body.toString("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// Runs on both the success and failure paths; conn is still null if the URL itself
			// could not be parsed.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
