package hu.jalbenex.bringapont.social;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.FacebookError;

import ds.framework.common.Common;

import hu.jalbenex.bringapont.R;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class Facebook extends com.facebook.android.Facebook {

	public static final int NO_JOB = 0, POST = 1, USER_DATA = 2;
	
	private Context mContext;
	private int mJob = NO_JOB;
	
	/**
	 * Progress dialog
	 */
	private ProgressDialog mDialog;
	
	/**
	 * Bundle saved if login needs to be done before sending a request
	 */
	private Bundle mSavedBundle;
	
	private Handler mHandler;
	
	/**
	 * The listener to be notified after the selected job is done
	 */
	private OnFBTaskListener mOnTaskListener = null;
	
	/**
	 * The Id, email and name of the logged in user on facebook. Filled after calling getUserData()
	 */
	private String mId, mEmail, mName;
	
	public Facebook(Context context) {
		super("YOUR_FACEBOOK_APP_ID");
		mContext = context;
		mHandler = new Handler();
	}
	
	/**
	 * Getter for user ID
	 * @return
	 */
	public String getId() {
		return mId;
	}
	
	/**
	 * Getter for user email
	 * @return
	 */
	public String getEmail() {
		return mEmail;
	}
	
	/**
	 * Getter for user name
	 * @return
	 */
	public String getName() {
		return mName;
	}
	
	public interface OnFBTaskListener {
		/**
		 * Called after requested job is done.
		 */
		public void onFBTaskFinished();
		
		/**
		 * Called if an error has occured.
		 * @param errorMsg Returned message
		 */
		public void onFBTaskError(String errorMsg);
	}

	/**
	 * Login to Facebook with necessary permissions.
	 */
	public void login() {

		if (!isSessionValid()) {

			// Request code 345 is passed to authorize; the result is handled only when the
			// activity forwards it.
			authorize((Activity) mContext,
					new String[] { "email", "publish_stream" }, 345,
					new LoginDialogListener());
		} else {
			onLogin();
		}
	}

	/**
	 * Log in and notify listener.
	 * @param listener
	 */
	public void login(OnFBTaskListener listener) {
		mOnTaskListener = listener;
		// Without the reset, a leftover job would run after this login instead of notifying the
		// listener.
		mJob = NO_JOB; // need to reset job, because we don't call the login functions
		login();
	}

	/**
	 * Call the implemented job function.
	 */
	private void onLogin() {
		switch (mJob) {
		case POST:
			postBundle(mSavedBundle);
			break;
		case USER_DATA:
			getUserDataLoggedIn();
			break;
		default:
			if (mOnTaskListener != null) {
				mOnTaskListener.onFBTaskFinished();
				mOnTaskListener = null;
			}
		}
		// The job is cleared after dispatch, so setJob can accept new work. An asynchronous user
		// data request therefore runs with mJob already reset.
		mJob = NO_JOB;
	}

	public void PostFeed(Bitmap bm, String picUrl, String name, String message, String url,
			String caption, String description, OnFBTaskListener listener) {
		Bundle b = new Bundle();
		mOnTaskListener = listener;
		
		// A bitmap takes precedence over picUrl; it is sent as full quality PNG bytes under the
		// same "picture" key.
		if (bm != null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
	        byte[] picByteArray = baos.toByteArray();
			b.putByteArray("picture", picByteArray);
		}
		
		else if (picUrl != null) {
			b.putString("picture", picUrl);
		}
		
		if (message != null)
			b.putString("message", message);
		
		if (description != null)
			b.putString("description", description);
		
		if (name != null)
			b.putString("name", name);
		
		if (caption != null)
			b.putString("caption", caption);
		
		if (url != null)
			b.putString("link", url);
		
		
		postBundle(b);
	}

	/**
	 * Posts the provided bundle. If not logged in, save bundle and try again
	 * after login.
	 * 
	 * @param b Bundle to post
	 */
	private void postBundle(Bundle b) {
		if (isSessionValid()) {
			AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(this);

			asyncRunner.request("me/feed", b, "POST",
					new WallPostRequestListener(), new Object());
			
		} else {
			// If another job is pending, setJob refuses, a toast is shown and this post is
			// dropped.
			if (setJob(POST, b)) login();
		}
	}
	
	/**
	 * Requests user's data and notifies listener afterwards.
	 * @param listener Listener fo fb task
	 */
	public void getUserData(OnFBTaskListener listener) {
		mOnTaskListener = listener;
		if (isSessionValid()) {
			getUserDataLoggedIn();
		}
		else {
			Bundle b = new Bundle();
			if (setJob(USER_DATA, b)) login();
		}
	}
	
	/**
	 * Requests user data after being logged in.
	 */
	private void getUserDataLoggedIn() {
		// get user data
		mDialog = new ProgressDialog(mContext);
		mDialog.setMessage(mContext.getString(R.string.x_loading_please_wait));
		mDialog.setCancelable(false);
		mDialog.show();

		mJob = USER_DATA;
		AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(this);
		// mSavedBundle may be null when the session was already valid, so the request is sent
		// without parameters.
		asyncRunner.request("me", mSavedBundle, "GET", new UserDataRequestListener(),
				new Object());
	}
	
	/**
	 * Sets the job only when free.
	 * @param job
	 * @param b
	 * @return
	 */
	private boolean setJob(int job, Bundle b) {
		boolean res;
		// Only one pending job is allowed; mJob returns to NO_JOB on completion, error or cancel.
		if (mJob != NO_JOB) {
			Common.toastMessage(mContext, R.string.error_facebook_already_working);
			res = false;
		}
		else {
			mJob = job;
			mSavedBundle = b;
			res = true;
		}
		return res;
	}
	
	/**
	 * The basic abstract Request class for facebook requests.
	 * 
	 */
	abstract public class BaseRequestListener implements AsyncFacebookRunner.RequestListener {
		
		/**
		 * Checks the state and the response for common Facebook issues.
		 * @param response String returned.
		 * @param state Object passed to the listener.
		 * @return If validation were failed, returns false.
		 */
		public boolean validate(String response, Object state) {
			try {
				// The dialog is closed first, whether or not the response is an error; the dialog
				// may be null or already gone.
				mDialog.cancel();
			} catch (Exception e) {
				
			}
			String errMsg = null;
			try {
				// A response with no "error" object, or one that is not JSON, counts as valid.
				JSONObject jo = new JSONObject(response);
				jo = jo.getJSONObject("error");
				errMsg = jo.getString("message");
			} catch (JSONException e) {
				// might be its a valid one
			}
			if (errMsg != null) {
				// The job ends here as after any other request error, so a new one can be set.
				mJob = NO_JOB;
				if (mOnTaskListener != null) {
					// Error listeners are called on the request thread, not through mHandler.
					mOnTaskListener.onFBTaskError(errMsg);
					mOnTaskListener = null;
				}
				return false;
			}
			return true;
		}
		
		@Override
		public void onIOException(IOException e, Object state) {
			try {
				mDialog.cancel();
			} catch (Exception e1) {
				
			}
			// Transport errors only free the job slot; the task listener is not notified and stays
			// set.
			mJob = NO_JOB;
		}

		@Override
		public void onFileNotFoundException(FileNotFoundException e,
				Object state) {
			try {
				mDialog.cancel();
			} catch (Exception e1) {
				
			}
			mJob = NO_JOB;
		}

		@Override
		public void onMalformedURLException(MalformedURLException e,
				Object state) {
			try {
				mDialog.cancel();
			} catch (Exception e1) {
				
			}
			mJob = NO_JOB;
		}

		@Override
		public void onFacebookError(FacebookError e, Object state) {
			try {
				mDialog.cancel();
			} catch (Exception e1) {
				
			}
			mJob = NO_JOB;
		}

	}
	
	/**
	 * Get user data request listener for facebook.
	 *
	 */
	public class UserDataRequestListener extends BaseRequestListener {

		@Override
		public void onComplete(String response, Object state) {
			if (validate(response, state)) {
				
				JSONObject JSONRes;
				try {
					JSONRes = new JSONObject(response);
					// A field the user gave no permission for, such as email, is left null.
					mId = JSONRes.optString("id", null);
					mEmail = JSONRes.optString("email", null);
					mName = JSONRes.optString("name", null);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				mJob = NO_JOB;
				notifyListener();
			}
		}
	}
	
	/**
	 * Wall post request listener for facebook.
	 *
	 */
	public class WallPostRequestListener extends BaseRequestListener {

		@Override
		public void onComplete(String response, Object state) {
			if (validate(response, state)) {
				notifyListener();
			}
		}
	}
	
	/**
	 * Notifies the task listener on the UI thread.
	 */
	public void notifyListener() {
		// Posted to the handler created in the constructor, so the listener runs on that thread,
		// normally the UI thread.
		// The listener of this task is taken now, so a later task's listener is neither called nor
		// cleared by it.
		final OnFBTaskListener listener = mOnTaskListener;
		mOnTaskListener = null;
		if (listener != null) mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				listener.onFBTaskFinished();
			}
		});
	}

	/**
	 * Default authorization listener for facebook.
	 */
	private final class LoginDialogListener implements DialogListener {
		public void onComplete(Bundle values) {
			onLogin();
		}

		public void onFacebookError(FacebookError error) {
			Common.toastMessage(mContext, error.getMessage());
			mJob = NO_JOB;
		}

		public void onError(DialogError error) {
			Common.toastMessage(mContext, error.getMessage());
			mJob = NO_JOB;
		}

		public void onCancel() {
			// Cancel frees the job without telling the listener, which stays set for the next
			// task.
			mJob = NO_JOB;
		}
	}
	
	
}
