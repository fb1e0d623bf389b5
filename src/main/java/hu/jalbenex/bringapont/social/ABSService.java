package hu.jalbenex.bringapont.social;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ds.framework.Global;
import ds.framework.common.Common;
import ds.framework.common.HttpRequest;
import ds.framework.datatypes.WDouble;
import ds.framework.datatypes.WString;
import ds.framework.io.BackgroundThreadWDialog;
import ds.framework.screen.Screen;
import ds.framework.screen.ScreenGroup;

import hu.jalbenex.bringapont.R;

abstract public class ABSService {

	public final static int LOGIN = 0, CHECKIN = 1, GET_VENUES = 2,
			POST_MESSAGE = 3, POST_PHOTO_BYTEARRAY = 4,
			POST_PHOTO_FROM_GALLERY = 5;

	/**
	 * Listener for posting messages.
	 */
	public interface OnPostListener {
		public void onPost();

		public void onPostFailure();
	}

	/**
	 * Listener for checkins.
	 */
	public interface OnCheckinListener {
		public void onCheckin();

		public void onCheckinFailure();
	}

	/**
	 * Listener for getting venues.
	 */
	public interface OnGetVenuesListener {
		public void onGetVenues();

		public void onGetVenuesFailure();
	}

	/**
	 * Listener for logging in.
	 */
	public interface OnLoginListener {
		public void onLogin(int serviceId);

		public void onLoginFailure(int serviceId);
	}

	/**
	 * Listener for logging out
	 */
	public interface OnLogoutListener {
		public void onLogout(int serviceId);

		public void onLogoutFailure(int serviceId);
	}

	/**
	 * Web view client that stops processing in case of network error.
	 */
	protected class SocialWebViewClient extends WebViewClient {

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// A failed host lookup is deliberately not treated as a network error here; every
			// other WebView error sends the user back to the calling screen.
			if (errorCode != WebViewClient.ERROR_HOST_LOOKUP)
				networkError();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The previous page is blanked before the loading dialog appears, so stale content is
			// not visible behind it.
			view.clearView();
			showLoadingDialog();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			dismissLoadingDialog();
			// in case of webError didn't fired!
			if (!Global.connectionChecker.check(false)) {
				networkError();
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean ret = false;
			// Any URL with the market scheme is handed to the store app instead of the WebView.
			if (url.startsWith("market://")) {
				Common.openMarket(mFrom.getContext(), url, true);
				ret = true;
			}
			return ret;
		}
	}

	/**
	 * Base background thread with ProgressDialog handling (showing/dismissing,
	 * setting message ...). It also handles network errors by calling the
	 * default screen's error handling mechanism. Also show a message with a
	 * form: ERROR: reason.
	 * 
	 * @see Screen.onNoConnection()
	 * @see Screen.resetConnectionDailog()
	 */
	abstract class ServiceLoaderThread extends BackgroundThreadWDialog {

		String mErrorMsg;
		int mErrorTitle;

		public ServiceLoaderThread() {
			// Uses mFrom of the enclosing service, so the service must be built before any thread
			// is created.
			super(mFrom.getContext(), R.string.x_loading_please_wait);
		}

		/**
		 * Reuses the service's dialog while it is showing, so the web view and the thread share
		 * one progress dialog.
		 */
		protected ProgressDialog getNewDialog() {
			return createDialog();
		}

		/**
		 * Sets error message, that will be shown if background thread finishes
		 * w/o success. In this case the network error dialog will be not
		 * displayed.
		 * 
		 * @param title
		 *            Title resource of the error, or -1 for none
		 * @param msg
		 *            Error message
		 */
		protected void setError(int title, String msg) {
			mErrorTitle = title;
			mErrorMsg = msg;
		}

		@Override
		protected void onFailure() {
			super.onFailure();
			// With no error message set, the shared network error handling runs; otherwise only a
			// toast is shown, as "Title: message" or as the bare message when the title is -1.
			if (mErrorMsg == null)
				networkError();
			else {
				if (mErrorTitle != -1)
					mFrom.toastMessage(mFrom.getContext()
							.getString(mErrorTitle)
							+ ": " + mErrorMsg);
				else
					mFrom.toastMessage(mErrorMsg);
				// Cleared so a later failure of the same thread without a new setError falls back
				// to network error handling.
				mErrorMsg = null;
			}
		}
	}

	/**
	 * Background thread for executing a web based task. When the task will
	 * finished, we display a message dialog with selected success message and
	 * OK button (successRes). Important!!! Before first start() you MUST call
	 * the constructor.
	 * 
	 */
	protected abstract class InThread extends ServiceLoaderThread {

		int startLabelRes, successRes, okRes;

		/**
		 * Constructor.
		 * 
		 * @param startLabelRes
		 * @param successRes
		 * @param okRes
		 */
		public InThread(int startLabelRes, int successRes, int okRes) {
			super();
			this.startLabelRes = startLabelRes;
			this.successRes = successRes;
			this.okRes = okRes;
		}

		@Override
		public synchronized void start() {
			// The message is set after super.start(), which is expected to have created mDialog;
			// setting it earlier would touch a missing dialog.
			super.start();
			((ProgressDialog) mDialog).setMessage(mFrom.getContext().getText(
					startLabelRes));
		}

		@Override
		protected void onFinished() {
			super.onFinished();
			// A successRes of 0 suppresses the success dialog; GetVenuesThread relies on this.
			if (successRes != 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						mFrom.getContext());
				builder.setMessage(successRes)
						.setCancelable(false)
						.setPositiveButton(okRes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.dismiss();
									}
								}).show();
			}
		}
	}

	/**
	 * This is the thread based implementation of the photo posting.
	 * 
	 */
	protected abstract class SharePhotoInThread extends InThread {

		public SharePhotoInThread() {
			super(R.string.x_label_share_photo,
					R.string.x_share_photo_success, R.string.x_s_ok);
		}
	}

	/**
	 * Thread based implementation of the message posting. OnPostListener will
	 * be notified in case of Exception or success.
	 * 
	 */
	protected abstract class PostInThread extends InThread {

		public PostInThread() {
			super(R.string.x_label_posting, R.string.x_post_success,
					R.string.x_s_ok);
		}

		@Override
		public void onFinished() {
			// The listener is notified before the success dialog is shown by super.onFinished().
			if (mOnPostListener != null)
				mOnPostListener.onPost();
			super.onFinished();
		}

		@Override
		public void onFailure() {
			// The listener runs before the error toast or network error handling in
			// super.onFailure().
			if (mOnPostListener != null)
				mOnPostListener.onPostFailure();
			super.onFailure();
		}
	}

	/**
	 * Thread based implementation of the checkin. OnCheckinListener will be
	 * notified in case of Exception or success.
	 * 
	 */
	protected abstract class CheckinThread extends InThread {
		HttpRequest mRequest;

		public CheckinThread() {
			super(R.string.x_label_checking_in, R.string.x_checkin_success,
					R.string.x_s_ok);
		}

		@Override
		public void onFinished() {
			if (mOnCheckinListener != null)
				mOnCheckinListener.onCheckin();
			super.onFinished();
		}

		@Override
		public void onFailure() {
			if (mOnCheckinListener != null)
				mOnCheckinListener.onCheckinFailure();
			super.onFailure();
		}
	}

	/**
	 * Thread based implementation of the venues obtaining. In case of success
	 * OnGetVenuesListener.onGetVenues() is called, and onGetVenuesFailure() in
	 * case of error.
	 * 
	 */
	protected abstract class GetVenuesThread extends InThread {
		HttpRequest mRequest;

		public GetVenuesThread() {
			// Success and OK resources are 0, so no success dialog is shown after venues load.
			super(R.string.x_label_checking_in, 0, 0);
		}

		@Override
		public void onFinished() {
			if (mOnGetVenuesListener != null)
				mOnGetVenuesListener.onGetVenues();
			super.onFinished();
		}

		@Override
		public void onFailure() {
			if (mOnGetVenuesListener != null)
				mOnGetVenuesListener.onGetVenuesFailure();
			super.onFailure();
		}
	}

	/**
	 * Next task. One of the jobs.
	 */
	int mJob;

	/**
	 * Client id used for OAuth.
	 */
	protected String mClient;

	/**
	 * Client secret used for OAuth.
	 */
	protected String mClientSecret;

	/**
	 * Callback url that OAuth will call automatically after authentication.
	 */
	protected String mCallbackURL;

	/**
	 * Token that OAuth returned. Used at validation request.
	 */
	protected String mToken;

	/**
	 * Token secret that OAuth returned.
	 */
	protected String mTokenSecret;

	/**
	 * Code of a venue.
	 */
	protected WString mVenueId;

	/**
	 * Message to post.
	 */
	protected WString mMessage;

	/**
	 * Latitude of the venue.
	 */
	protected WDouble mLat;

	/**
	 * Longitude of the venue.
	 */
	protected WDouble mLng;

	/**
	 * {@link ABSService#setOnPostListener(OnPostListener)}
	 */
	protected OnPostListener mOnPostListener;

	/**
	 * {@link ABSService#setOnCheckinListener(OnCheckinListener)}
	 */
	private OnCheckinListener mOnCheckinListener;

	/**
	 * {@link ABSService#setGetVenuesListener(OnGetVenuesListener)}
	 */
	private OnGetVenuesListener mOnGetVenuesListener;

	/**
	 * {@link ABSService#setLoginListener(OnLoginListener)}
	 */
	protected OnLoginListener mOnLoginListener;

	/**
	 * {@link ABSService#setLogoutListener(OnLogoutListener)}
	 */
	protected OnLogoutListener mOnLogoutListener;

	/**
	 * A ProgressDialog instance, that shows loading please wait message.
	 */
	private ProgressDialog mDialog;

	/**
	 * For internal usage.
	 */
	protected Screen mScreen;

	/**
	 * Data to post.
	 */
	protected Social.ToPost mToPost;

	/**
	 * The screen that requested the service.
	 */
	protected Screen mFrom;

	/**
	 * Sets up the service.
	 */
	abstract protected void setService();

	/**
	 * Unique id identifying the social service. It is used in the request code
	 * at {@link #onActivityResult(int, int, Intent)} .
	 */
	protected int mServiceId;

	/**
	 * Default constructor. Set the screen that handles connection for this.
	 * 
	 * @param from
	 */
	public ABSService(Screen from, int serviceId) {
		// Fields are set before setService() so subclasses can use mFrom and mServiceId while
		// setting up.
		mFrom = from;
		mServiceId = serviceId;
		setService();
	}

	/**
	 * Logs in to the social service, then performs the pending job.
	 */
	public abstract void login();

	/**
	 * Call the implemented job function.
	 */
	protected void onLogin() {
		// mJob keeps the last requested job; a LOGIN value or an unknown value does nothing here.
		switch (mJob) {
		case CHECKIN:
			// A checkin is not sent at once; the user must confirm it in a yes/no dialog first.
			checkinDialog();
			break;
		case GET_VENUES:
			getVenues();
			break;
		case POST_MESSAGE:
			postMessage();
			break;
		case POST_PHOTO_BYTEARRAY:
			postPhotoByteArrayDo();
			break;
		case POST_PHOTO_FROM_GALLERY:
			postPhotoFromGalleryDo();
			break;
		}
	}

	/**
	 * Sets message to post and login to social.
	 * 
	 * @param msg
	 */
	public void postMessage(WString msg) {
		// The job must be stored before login(), because login may finish synchronously and call
		// onLogin right away.
		mJob = POST_MESSAGE;
		mMessage = msg;
		login();
	}

	/**
	 * Posts message to social.
	 */
	protected void postMessage() {
	}

	/**
	 * Sets photo to post and login to social.
	 * 
	 * @param toPost
	 */
	public void postPhotoByteArray(Social.ToPostWPhoto toPost) {
		mJob = POST_PHOTO_BYTEARRAY;
		mToPost = toPost;
		login();
	}

	/**
	 * Posts photo to social.
	 */
	public void postPhotoByteArrayDo() {
	}

	/**
	 * Sets the gallery photo job and login to social.
	 */
	public void postPhotoFromGallery() {
		mJob = POST_PHOTO_FROM_GALLERY;
		login();
	}

	/**
	 * Opens the gallery to pick the photo to post.
	 */
	protected void postPhotoFromGalleryDo() {
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
				android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI);
		photoPickerIntent.setType("image/*");
		((Activity) mFrom.getContext()).startActivityForResult(
				photoPickerIntent, mServiceId * 100 + mJob);
	}

	/**
	 * Do the checkin at social.
	 * 
	 * @see ABSService.OnCheckinListener
	 */
	public void checkin(WString venueId, WDouble lat, WDouble lng,
			WString message) {
		mJob = CHECKIN;
		mVenueId = venueId;
		mLat = lat;
		mLng = lng;
		mMessage = message;
		login();
	}

	/**
	 * Do the get venues function.
	 * 
	 * @see ABSService.OnGetVenuesListener
	 */
	public void getVenues(WDouble lat, WDouble lng, WString query) {
		mJob = GET_VENUES;
		mLat = lat;
		mLng = lng;
		mMessage = query;
		login();
	}

	/**
	 * Performs the checkin.
	 */
	protected void checkin() {
	}

	/**
	 * Performs the get venues function.
	 */
	protected void getVenues() {
	}

	/**
	 * Returns a request with the JSON accept header.
	 * 
	 * @return The appropriate request object.
	 */
	protected HttpRequest getPreparedRequest() {
		HttpRequest request = new HttpRequest();
		request.addHeader("Accept", "application/json");
		return request;
	}

	/**
	 * Shows a WebViewScreen on the Screen that called it, and stores it as
	 * the current screen.
	 */
	protected void enterWebViewScreen() {
		ScreenGroup sg = mFrom.getParentGroup();
		// add WebViewScreen to parent group
		if (!sg.hasScreen("xxx-social-web-screen-xxx"))
			sg.addScreen("xxx-social-web-screen-xxx", new WebViewScreen(mFrom
					.getIn()));
		// switch to that screen
		mFrom.switchTo("xxx-social-web-screen-xxx");
		// store as current
		mScreen = sg.getCurrent();
	}

	/**
	 * Leaves WebViewScreen and dismisses loading dialog.
	 */
	protected void leaveWebViewScreen() {
		mScreen.goBack();
		dismissLoadingDialog();
	}

	/**
	 * Handles network errors, goes back to the Screen that called for social
	 * utility (mFrom), and shows a no connection message.
	 * 
	 * @see Screen.onNoConnection()
	 * @see Screen.resetConnectionDailog()
	 */
	public void networkError() {
		// If a web screen or another screen is on top of mFrom, it is popped first so the no
		// connection message appears on the caller.
		if (mFrom.getParentGroup().getCurrent() != mFrom)
			mFrom.getParentGroup().getCurrent().goBack();
		mFrom.resetConnectionDialog();
		mFrom.onNoConnection();
	}

	/**
	 * Shows a dialog to ask the user whether he/she wants to check in into the
	 * selected venue.
	 */
	protected void checkinDialog() {
		dialogYesNo(R.string.x_label_checkin_are_you_sure, new Runnable() {
			public void run() {
				ABSService.this.checkin();
			}
		});
	}

	/**
	 * Show a message dialog with a Yes/No options, and lets you defining your
	 * message and logic for the "Yes" option.
	 *
	 * @param messageRes
	 *            text to show as message
	 * @param onYes
	 *            client code, that will executed on "Yes" click.
	 */
	protected void dialogYesNo(int messageRes, final Runnable onYes) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				mFrom.getContext());
		builder.setMessage(messageRes)
				.setCancelable(false)
				.setPositiveButton(R.string.x_yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								onYes.run();
							}
						})
				.setNegativeButton(R.string.x_no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								// Choosing No also closes any loading dialog that is still open,
								// since the job ends here.
								dismissLoadingDialog();
							}
						}).show();
	}

	/**
	 * Shows loading dialog.
	 */
	protected void showLoadingDialog() {
		// Exceptions are swallowed; showing or dismissing a dialog can fail once the activity is
		// gone.
		try {
			ProgressDialog dialog = createDialog();
			// The message is reset on every page start because the dialog may be a new instance.
			dialog.setMessage(dialog.getContext().getText(
					R.string.x_loading_please_wait));
			if (!dialog.isShowing())
				dialog.show();
		} catch (Exception e) {
		}
	}

	/**
	 * Creates a new dialog if needed.
	 */
	private ProgressDialog createDialog() {
		// A dialog that is not showing is replaced rather than reused, so each new load gets a
		// fresh dialog bound to the current context.
		if (mDialog == null || !mDialog.isShowing()) {
			mDialog = new ProgressDialog(mFrom.getContext());
			mDialog.setCancelable(false);
		}
		return mDialog;
	}

	/**
	 * Dismiss loading dialog.
	 */
	protected void dismissLoadingDialog() {
		try {
			if (mDialog != null && mDialog.isShowing())
				mDialog.dismiss();
		} catch (Exception e) {
		}
	}

	/**
	 * Loads the selected URL in the WebViewScreen with the selected
	 * WebViewClient.
	 * 
	 * @param url
	 *            The url that will be loaded in the WebViewScreen.
	 * @param wvClient
	 *            The WebViewClient instance that will handle the requests.
	 */
	protected void loadUrlInWebView(String url, SocialWebViewClient wvClient) {
		WebView socialView = (WebView) mScreen.findViewById(R.id.webview);
		// enable JavaScript
		socialView.getSettings().setJavaScriptEnabled(true);
		// set client
		socialView.setWebViewClient(wvClient);
		// load
		((WebViewScreen) mScreen).loadUrl(url);
	}

	/**
	 * Called when an activity you launched exits and the job is this.
	 */
	protected void onActivityResult(Intent data) {
	}

	/**
	 * If the request is that of this job, it will call the
	 * onActivityResult(Intent) method.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results are ignored unless they are OK and their request code matches the pending job of
		// this service; mJob must still hold the gallery job when the picker returns.
		if ((resultCode == Activity.RESULT_OK)
				&& (requestCode == mServiceId * 100 + mJob)) {
			onActivityResult(data);
		}
	}

	String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		// Takes the first row only; an empty result leaves the cursor with no row and getString
		// fails.
		Cursor cursor = ((Activity) mFrom.getContext()).managedQuery(
				contentUri, proj, null, null, null);
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	/**
	 * Sets OnPostListener.
	 * 
	 * @param listener
	 */
	public void setOnPostListener(OnPostListener listener) {
		mOnPostListener = listener;
	}

	/**
	 * Sets the OnCheckin listener.
	 * 
	 * @param listener
	 */
	public void setOnCheckinListener(OnCheckinListener listener) {
		mOnCheckinListener = listener;
	}

	/**
	 * Sets the OnGetVenuesListener.
	 * 
	 * @param listener
	 */
	public void setGetVenuesListener(OnGetVenuesListener listener) {
		mOnGetVenuesListener = listener;
	}

	/**
	 * Sets the OnLoginListener.
	 * 
	 * @param listener
	 */
	public void setLoginListener(OnLoginListener listener) {
		mOnLoginListener = listener;
	}

	/**
	 * Sets the OnLogoutListener.
	 * 
	 * @param listener
	 */
	public void setLogoutListener(OnLogoutListener listener) {
		mOnLogoutListener = listener;
	}
}
