package hu.jalbenex.bringapont.io;

import android.content.Context;
import android.os.Handler;

import ds.framework.common.HttpRequest;
import ds.framework.io.BackgroundThreadWDialog;

import org.apache.http.HttpStatus;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Background thread of the app's server calls; useRequest does one JSON call to the backend.
 */
public abstract class AbsCommunicationThread extends BackgroundThreadWDialog {

	public AbsCommunicationThread(Context context, int dialogMessage) {
		super(context, dialogMessage);
	}

	public AbsCommunicationThread(boolean continuous) {
		super(continuous);
	}

	/**
	 * Posts data as a JSON body to url and parses the reply. Call it off the UI thread.
	 * 
	 * @param context
	 *            the caller's context, may be null; the request does not need it
	 * @param handler
	 *            the caller's UI handler, may be null; the request does not need it
	 * @return the reply as a JSONObject or JSONArray (or another JSON value), or null when the
	 *         request fails, the status is not 200 or the reply is not JSON
	 */
	public static Object useRequest(Context context, Handler handler, String url, JSONObject data) {
		try {
			final HttpRequest request = new HttpRequest(url);
			// A null data throws here and gives null, like any other failure.
			request.setData(data.toString());
			request.post();
			if (request.getStatusCode() != HttpStatus.SC_OK) {
				return null;
			}
			// nextValue reads only the first JSON value, so a reply of true gives a Boolean. An
			// empty reply throws and gives null.
			return new JSONTokener(request.getResponse()).nextValue();
		} catch (Exception e) {
			// Every failure gives the same null, so a caller cannot tell a network error from a
			// bad reply.
			return null;
		}
	}
}
