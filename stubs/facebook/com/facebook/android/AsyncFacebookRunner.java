/*
 * Stand-in for AsyncFacebookRunner of the old Facebook Android SDK (com.facebook.android). It
 * sends a Graph call over http to graph.facebook.com on a background thread, with the session's
 * access token, and hands the reply text to the RequestListener.
 */
package com.facebook.android;

import android.os.Bundle;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class AsyncFacebookRunner {

	/**
	 * Told how a request ended, on the request's thread.
	 */
	public interface RequestListener {
		/**
		 * @param response The reply text, an error reply ({"error":{...}}) too
		 */
		public void onComplete(String response, Object state);

		public void onIOException(IOException e, Object state);

		public void onFileNotFoundException(FileNotFoundException e, Object state);

		public void onMalformedURLException(MalformedURLException e, Object state);

		public void onFacebookError(FacebookError e, Object state);
	}

	/**
	 * Plain http here, while the SDK sends Graph calls to https.
	 */
	private static final String GRAPH_URL = "http://graph.facebook.com/";

	private final Facebook mFacebook;

	public AsyncFacebookRunner(Facebook facebook) {
		mFacebook = facebook;
	}

	/**
	 * Sends the Graph call on a new thread. A GET carries the parameters in the query string, a
	 * POST as a form; byte array values go Base64 encoded.
	 * 
	 * @param graphPath Path of the call, e.g. "me" or "me/feed"
	 * @param parameters Parameters, may be null
	 * @param httpMethod "GET" or "POST"
	 */
	public void request(final String graphPath, final Bundle parameters, final String httpMethod,
			final RequestListener listener, final Object state) {
		new Thread() {
			@Override
			public void run() {
				try {
					listener.onComplete(send(graphPath, parameters, httpMethod), state);
				} catch (FileNotFoundException e) {
					listener.onFileNotFoundException(e, state);
				} catch (MalformedURLException e) {
					listener.onMalformedURLException(e, state);
				} catch (IOException e) {
					listener.onIOException(e, state);
				}
			}
		}.start();
	}

	private String send(String graphPath, Bundle parameters, String httpMethod)
			throws IOException {
		final String query = encode(parameters);
		final boolean post = "POST".equals(httpMethod);
		final HttpURLConnection conn = (HttpURLConnection) new URL(GRAPH_URL + graphPath
				+ (post ? "" : "?" + query)).openConnection();
		conn.setRequestMethod(httpMethod);
		if (post) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			final OutputStream os = conn.getOutputStream();
			os.write(query.getBytes("UTF-8"));
			os.close();
		}
		InputStream is;
		try {
			is = conn.getInputStream();
		} catch (IOException e) {
			// Graph errors come with a JSON body, which goes to the listener as the reply
			is = conn.getErrorStream();
			if (is == null) throw e;
		}
		final ByteArrayOutputStream reply = new ByteArrayOutputStream();
		final byte[] buffer = new byte[4096];
		int read;
		while ((read = is.read(buffer)) > 0) {
			reply.write(buffer, 0, read);
		}
		is.close();
		conn.disconnect();
		return reply.toString("UTF-8");
	}

	private String encode(Bundle parameters) throws IOException {
		final StringBuilder sb = new StringBuilder();
		if (parameters != null) {
			for (String key : parameters.keySet()) {
				final Object value = parameters.get(key);
				sb.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(
						value instanceof byte[] ? Base64.encodeToString((byte[]) value,
								Base64.NO_WRAP) : String.valueOf(value), "UTF-8")).append('&');
			}
		}
		// With no open session the token is null and encoding it throws here; the SDK adds the
		// token only when the session is valid.
		sb.append("access_token=").append(URLEncoder.encode(mFacebook.getAccessToken(), "UTF-8"));
		return sb.toString();
	}
}
