/*
 * Stand-in for the Facebook class of the old Facebook Android SDK (com.facebook.android), which
 * can't be had here. It keeps only what the app calls. There is no login page: authorize opens a
 * session at once with an access token made up for it, and logout ends it.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.UUID;

public class Facebook {

	/**
	 * Told how an authorize call ended.
	 */
	public interface DialogListener {
		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}

	/**
	 * Access token of the open session, null if there is none.
	 */
	private String mAccessToken;

	/**
	 * The app id is ignored here; the SDK keeps it for its login.
	 */
	public Facebook(String appId) {
	}

	public boolean isSessionValid() {
		return mAccessToken != null;
	}

	/**
	 * Opens a new session at once and passes its access token to the listener.
	 */
	public void authorize(Activity activity, String[] permissions, int activityCode,
			DialogListener listener) {
		mAccessToken = UUID.randomUUID().toString();
		Bundle values = new Bundle();
		values.putString("access_token", mAccessToken);
		listener.onComplete(values);
	}

	/**
	 * Ends the session.
	 */
	public void logout(Context context) {
		mAccessToken = null;
	}

	String getAccessToken() {
		return mAccessToken;
	}
}
