package ds.framework.common;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * An HTTP request on Apache HttpClient. get() sends the data pairs as a query string; post() sends
 * them as a form body, or sends the raw body given to setData instead. The object can be sent
 * again; each request replaces the response and status code.
 */
public class HttpRequest {

	private String mUrl;
	private final ArrayList<Header> mHeaders = new ArrayList<Header>();
	private final ArrayList<NameValuePair> mParams = new ArrayList<NameValuePair>();
	private String mData;
	private String mResponse;
	private int mStatusCode;

	public HttpRequest() {
	}

	public HttpRequest(String url) {
		mUrl = url;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public void addHeader(String name, String value) {
		mHeaders.add(new BasicHeader(name, value));
	}

	/**
	 * @param value
	 *            sent as String.valueOf(value); null gives an empty value
	 */
	public void addData(String name, Object value) {
		mParams.add(new BasicNameValuePair(name, value == null ? null : String.valueOf(value)));
	}

	/**
	 * Sets the raw body of post(), sent in place of the form pairs.
	 */
	public void setData(String data) {
		mData = data;
	}

	public void get() throws IOException {
		String url = mUrl;
		// Pairs are joined form-encoded in UTF-8, e.g. "a=1&b=x+y"; without pairs the url is sent
		// as given.
		if (!mParams.isEmpty()) {
			url += "?" + URLEncodedUtils.format(mParams, HTTP.UTF_8);
		}
		final HttpGet get = new HttpGet(url);
		addHeaders(get);
		execute(get);
	}

	public void post() throws IOException {
		execute(postCreate());
	}

	/**
	 * Builds the POST that post() would send, so that it can be changed (e.g. signed) before
	 * postExecute.
	 */
	public HttpPost postCreate() {
		final HttpPost post = new HttpPost(mUrl);
		addHeaders(post);
		try {
			// A raw body takes precedence, and the pairs are then not sent at all.
			if (mData != null) {
				post.setEntity(new StringEntity(mData, HTTP.UTF_8));
			} else {
				// UrlEncodedFormEntity sets the content type application/x-www-form-urlencoded.
				post.setEntity(new UrlEncodedFormEntity(mParams, HTTP.UTF_8));
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported
		}
		return post;
	}

	public void postExecute(HttpPost post) throws IOException {
		execute(post);
	}

	/**
	 * @return the body of the last response, trimmed; null before a response arrived
	 */
	public String getResponse() {
		return getResponse(true);
	}

	/**
	 * @param trim
	 *            whether to strip the whitespace around the body
	 */
	public String getResponse(boolean trim) {
		// Trimming happens on each call; the stored body stays as received.
		return trim && mResponse != null ? mResponse.trim() : mResponse;
	}

	public int getStatusCode() {
		return mStatusCode;
	}

	private void addHeaders(HttpUriRequest request) {
		for (Header header : mHeaders) {
			request.addHeader(header);
		}
	}

	private void execute(HttpUriRequest request) throws IOException {
		// Cleared first, so after an IOException the getters give null and 0, not the previous
		// response.
		mResponse = null;
		mStatusCode = 0;

		// A new client per request, shut down in finally so its connections are released also when
		// the request fails.
		final HttpClient client = new DefaultHttpClient();
		try {
			final HttpResponse response = client.execute(request);
			// Every status is stored, 4xx and 5xx included; only transport errors throw.
			mStatusCode = response.getStatusLine().getStatusCode();
			final HttpEntity entity = response.getEntity();
			if (entity != null) {
				// UTF-8 is used only when the response names no charset.
				mResponse = EntityUtils.toString(entity, HTTP.UTF_8);
			}
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
