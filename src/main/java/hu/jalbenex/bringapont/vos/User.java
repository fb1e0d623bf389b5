/*
 * Holds the signed-in user's profile, preference flags and login state, saving each through the
 * preferences editor from Global.settings and reading them back in the constructor. Login and
 * registration run on reusable background threads that post JSON to web services. A returned
 * userid becomes id, and the thread's onFinished calls doLogin to store it and load the saved
 * track data. The Facebook variants first ask the Facebook object for user data with this object
 * as listener, and onFBTaskFinished then restarts the thread chosen by mJob. Logout clears the
 * stored keys, deletes local track data and logs out of Facebook.
 */
package hu.jalbenex.bringapont.vos;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;

import ds.framework.Global;
import android.util.Base64;
import ds.framework.common.Common;

import hu.jalbenex.bringapont.R;
import hu.jalbenex.bringapont.io.AbsCommunicationThread;
import hu.jalbenex.bringapont.social.Facebook;
import hu.jalbenex.bringapont.social.Facebook.OnFBTaskListener;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements OnFBTaskListener {
	/**
	 * Values for mJob, which records the job onFBTaskFinished should resume once Facebook data
	 * arrives; it goes back to NO_JOB after that callback or an error.
	 */
	public static final int NO_JOB = 0;
	public static final int LOGIN = 1;
	public static final int REGISTER = 2;

	public String username;
	public String password;
	public String savedUsername;
	public String email;
	public String savedEmail;
	public String savedPassword;
	public Bitmap userPic;
	/**
	 * A non-null id is what isLogged checks; the constructor restores it from "logged_in_userid",
	 * defaulting to null.
	 */
	public String id = null;
	public String facebookId = null;
	public String picUrl = null;
	public boolean useFacebook, useTwitter, useFoursquare;
	
	private OnUserTaskListener mOnLoginListener, mOnRegisterListener;
	/**
	 * Read by the threads' runCycle when they run, not when they are built, so the start methods
	 * set it before each run and one thread serves both the plain and the Facebook flow.
	 */
	private boolean isFacebookNeeded = false;
	/**
	 * Created once by whichever start method runs first and reused after that, so the anonymous
	 * runCycle and the captured context come from that first call; the login bodies match each
	 * other, and so do the register bodies.
	 */
	private AbsLoginThread mLoginThread;
	private AbsRegisterThread mRegisterThread;
	private int mJob;
	private Facebook mFacebook;
	private ArrayList<Integer> mUsedRSSLinkIds;
	public boolean showSight, showHospitality, showAccommodation;
	private final TrackDataLists mTrackDataLists;
	/**
	 * Null means the "tracks_loaded" preference has not been read yet; isTrackListLoaded fills it
	 * on demand and doLogout resets it to null.
	 */
	private Boolean mIsTrackListLoaded;

	/**
	 * Each of these setters updates the field and commits at once under its own key, which the
	 * constructor reads back with a default of false.
	 */
	public void useFacebook(boolean state) {
		Editor edit = Global.settings.getPreferencesEditor();
		useFacebook = state;
		edit.putBoolean("use_facebook", state);
		edit.commit();
	}
	public void useTwitter(boolean state) {
		Editor edit = Global.settings.getPreferencesEditor();
		useTwitter = state;
		edit.putBoolean("use_twitter", state);
		edit.commit();
	}
	public void useFoursquare(boolean state) {
		Editor edit = Global.settings.getPreferencesEditor();
		useFoursquare = state;
		edit.putBoolean("use_foursquare", state);
		edit.commit();
	}
	
	public void showSight(boolean state) {
		Editor edit = Global.settings.getPreferencesEditor();
		showSight = state;
		edit.putBoolean("show_sight", state);
		edit.commit();
	}
	public void showHospitality(boolean state) {
		Editor edit = Global.settings.getPreferencesEditor();
		showHospitality = state;
		edit.putBoolean("show_hospitality", state);
		edit.commit();
	}
	public void showAccommodation(boolean state) {
		Editor edit = Global.settings.getPreferencesEditor();
		showAccommodation = state;
		edit.putBoolean("show_accommodation", state);
		edit.commit();
	}
	
	public ArrayList<Integer> getUsedRSSLinkIds() {
		return mUsedRSSLinkIds;
	}
	/**
	 * The list is serialized with Common.serializeObject and stored as a Base64 string; later
	 * changes to the same list are not written until this is called again.
	 */
	public void setUsedRSSLinkIds(final ArrayList<Integer> usedIds) {
		mUsedRSSLinkIds = usedIds;
		Editor edit = Global.settings.getPreferencesEditor();
		edit.putString("used_rsslink_ids", new String(Base64.encode(Common.serializeObject(mUsedRSSLinkIds), Base64.DEFAULT)));
		edit.commit();
	}
	
	public boolean isLogged() {
		return id!=null;
	}

	/**
	 * Saved strings default to "" when absent, except id, which defaults to null so a first run
	 * counts as logged out.
	 */
	public User(final Context context) {
		
		final SharedPreferences sp = Global.settings.getPreferences();
		savedUsername = sp.getString("saved_username", "");
		savedEmail = sp.getString("saved_email", "");
		savedPassword = sp.getString("saved_password", "");
		id = sp.getString("logged_in_userid", null);
		picUrl = sp.getString("user_pic_url", "");
		useFacebook = sp.getBoolean("use_facebook", false);
		useTwitter = sp.getBoolean("use_twitter", false);
		useFoursquare = sp.getBoolean("use_foursquare", false);
		
		showSight = sp.getBoolean("show_sight", false);
		showHospitality = sp.getBoolean("show_hospitality", false);
		showAccommodation = sp.getBoolean("show_accommodation", false);
		
		String usedRSSLinkIdsStr = sp.getString("used_rsslink_ids", null);
		// Reverses setUsedRSSLinkIds by decoding the Base64 text and deserializing the bytes; with
		// no stored value an empty list is used.
		if(usedRSSLinkIdsStr!=null) mUsedRSSLinkIds = (ArrayList<Integer>) Common.deserializeObject(Base64.decode(usedRSSLinkIdsStr.getBytes(), Base64.DEFAULT));
		else mUsedRSSLinkIds = new ArrayList<Integer>();

		mTrackDataLists = new TrackDataLists(context);
	}

	/**
	 * Copies the entered credentials to the saved fields. The password stays in memory only,
	 * because "saved_password" is removed rather than written. Track data loads last because it
	 * needs id already set.
	 */
	public void doLogin() {
		final Editor edit = Global.settings.getPreferencesEditor();
		savedUsername = username;
		savedPassword = password;
		savedEmail = email;
		edit.putString("saved_username", savedUsername);
		edit.putString("saved_email", savedEmail);
		edit.remove("saved_password");
		edit.putString("logged_in_userid", id);
		edit.putString("user_pic_url", picUrl);
		edit.commit();
		
		loadSavedTrackData();
	}

	/**
	 * deleteSavedTrackData must run before id is cleared, since it only acts while isLogged is
	 * true. Removing "tracks_loaded" and nulling mIsTrackListLoaded makes the next check read
	 * false.
	 */
	public void doLogout(final Context context) {
		final Editor edit = Global.settings.getPreferencesEditor();
		edit.remove("logged_in_userid");
		edit.remove("tracks_loaded");
		edit.remove("saved_username");
		edit.remove("saved_password");
		edit.remove("saved_email");
		edit.remove("user_pic_url");
		mIsTrackListLoaded = null;
		savedUsername = null;
		savedPassword = null;
		savedEmail = null;
		edit.commit();
		
		deleteSavedTrackData();
		doLogoutFacebook(context);
		id = null;
		picUrl = null;
	}

	/**
	 * The Facebook flag is turned off first. Any exception from the Facebook logout is printed and
	 * swallowed, so logout still completes.
	 */
	public void doLogoutFacebook(final Context context) {
		useFacebook(false);
		
		try {
			getFacebook(context).logout(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Plain login clears the Facebook flag and restarts the thread right away.
	 */
	public void startLogin(final Context context, final OnUserTaskListener l) {
		mOnLoginListener = l;
		isFacebookNeeded = false;
		if (mLoginThread == null) {
			mLoginThread = new AbsLoginThread(context) {
				@Override
				protected boolean runCycle() {
					boolean r = false;
					// The Facebook branch sends the email and Facebook id, and stores the server's
					// success as useFacebook, so a failed login turns Facebook use off.
					if(isFacebookNeeded) {
						facebookId = null;
						final JSONObject post = new JSONObject();
						try {
							post.put("email", email);
							post.put("facebookid", mFacebook.getId());
						} catch (JSONException e) {
							return false;
						}
						try {
							facebookId = mFacebook.getId();
							username = mFacebook.getName();
							// A response that is not a JSONObject throws ClassCastException, which
							// is swallowed. That leaves r false, so onFailure runs with whatever
							// lError holds.
							r = setIdOrError((JSONObject) useRequest(context, getHandler(), "http://service.example/Interface/FBLoginService.ashx", post));
							useFacebook(r);
						}
						catch(ClassCastException ce) {}
					}
					else {
						final JSONObject post = new JSONObject();
						try {
							post.put("email", email);
							// Base64.DEFAULT output ends with a line break; trim removes it before
							// the password is sent.
							post.put("password", new String(Base64.encode(
												password.getBytes(), Base64.DEFAULT))
												.trim());
						} catch (JSONException e) {
							return false;
						}
						try {
							r = setIdOrError((JSONObject) useRequest(context, getHandler(), "http://service.example/Interface/Loginservice.ashx", post));
						}
						catch(ClassCastException ce) {}
					}
					return r;
				}};
		}
		mLoginThread.restart();
	}
	
	/**
	 * Unlike startLogin, this does not restart the thread here. onFBTaskFinished restarts it once
	 * the Facebook email is known.
	 */
	public void startLoginFacebook(final Context context, final OnUserTaskListener l) {
		mOnLoginListener = l;
		isFacebookNeeded = true;
		if (mLoginThread == null) {
			mLoginThread = new AbsLoginThread(context) {
				@Override
				protected boolean runCycle() {
					boolean r = false;
					if(isFacebookNeeded) {
						facebookId = null;
						final JSONObject post = new JSONObject();
						try {
							post.put("email", email);
							post.put("facebookid", mFacebook.getId());
						} catch (JSONException e) {
							return false;
						}
						try {
							facebookId = mFacebook.getId();
							username = mFacebook.getName();
							r = setIdOrError((JSONObject) useRequest(context, getHandler(), "http://service.example/Interface/FBLoginService.ashx", post));
							useFacebook(r);
						}
						catch(ClassCastException ce) {}
					}
					else {
						final JSONObject post = new JSONObject();
						try {
							post.put("email", email);
							post.put("password", new String(Base64.encode(
												password.getBytes(), Base64.DEFAULT))
												.trim());
						} catch (JSONException e) {
							return false;
						}
						try {
							r = setIdOrError((JSONObject) useRequest(context, getHandler(), "http://service.example/Interface/Loginservice.ashx", post));
						}
						catch(ClassCastException ce) {}
					}
					return r;
				}};
		}
		// mJob tells the Facebook callbacks which thread to restart or which listener gets an
		// error.
		mJob = LOGIN;
		getFacebook(context).getUserData(this);
	}

	/**
	 * Plain registration sends a password, email, nickname and an optional picture, then restarts
	 * the register thread at once.
	 */
	public void startRegistering(final Context context, final OnUserTaskListener l) {
		mOnRegisterListener = l;
		isFacebookNeeded = false;
		if (mRegisterThread == null) {
			mRegisterThread = new AbsRegisterThread(context) {
				@Override
				protected boolean runCycle() {
					boolean r = false;
					if(isFacebookNeeded) {
						facebookId = null;
						final JSONObject post = new JSONObject();
						try {
							post.put("email", email);
							post.put("facebookid", mFacebook.getId());
						} catch (JSONException e) {
							return false;
						}
						try {
							facebookId = mFacebook.getId();
							username = mFacebook.getName();
							r = setIdOrError((JSONObject) useRequest(context, getHandler(), "http://service.example/Interface/CreateFbUserService.ashx", post));
							useFacebook(r);
						}
						catch(ClassCastException ce) {}
					}
					else {
						final JSONObject post = new JSONObject();
						try {
							post.put("password", new String(Base64.encode(
										password.getBytes(), Base64.DEFAULT))
										.trim());
							post.put("email", email);
							post.put("nickname", username);
							// The picture is resized to the profile type, PNG-compressed and sent
							// as trimmed Base64. It is then recycled and cleared, so a later
							// attempt sends an empty "picture" unless a new bitmap is set.
							if(userPic !=null) {
								final ByteArrayOutputStream stream = new ByteArrayOutputStream();
								userPic = BitmapResizer.getResizedBitmap(userPic, BitmapResizer.TYPE_PROFILE);
								userPic.compress(CompressFormat.PNG, 40, stream);
								post.put("picture", new String(Base64.encode(stream.toByteArray(), Base64.DEFAULT)).trim());
								userPic.recycle();
								userPic = null;
							}
							else post.put("picture", "");
		
						} catch (JSONException e) {
							return false;
						}
						try {
							r = setIdOrError((JSONObject) useRequest(context, getHandler(), "http://service.example/Interface/CreateUserService.ashx", post));
						}
						catch(ClassCastException ce) {}
					}
					return r;
				}};
		}
		mRegisterThread.restart();
	}
	
	/**
	 * Same as startRegistering, except the thread waits for Facebook user data and then takes the
	 * Facebook branch.
	 */
	public void startRegisteringFacebook(final Context context, final OnUserTaskListener l) {
		mOnRegisterListener = l;
		isFacebookNeeded = true;
		if (mRegisterThread == null) {
			mRegisterThread = new AbsRegisterThread(context) {
				@Override
				protected boolean runCycle() {
					boolean r = false;
					if(isFacebookNeeded) {
						facebookId = null;
						final JSONObject post = new JSONObject();
						try {
							post.put("email", email);
							post.put("facebookid", mFacebook.getId());
						} catch (JSONException e) {
							return false;
						}
						try {
							facebookId = mFacebook.getId();
							username = mFacebook.getName();
							r = setIdOrError((JSONObject) useRequest(context, getHandler(), "http://service.example/Interface/CreateFbUserService.ashx", post));
							useFacebook(r);
						}
						catch(ClassCastException ce) {}
					}
					else {
						final JSONObject post = new JSONObject();
						try {
							post.put("password", new String(Base64.encode(
										password.getBytes(), Base64.DEFAULT))
										.trim());
							post.put("email", email);
							post.put("nickname", username);
							if(userPic !=null) {
								final ByteArrayOutputStream stream = new ByteArrayOutputStream();
								userPic = BitmapResizer.getResizedBitmap(userPic, BitmapResizer.TYPE_PROFILE);
								userPic.compress(CompressFormat.PNG, 40, stream);
								post.put("picture", new String(Base64.encode(stream.toByteArray(), Base64.DEFAULT)).trim());
								userPic.recycle();
								userPic = null;
							}
							else post.put("picture", "");
						} catch (JSONException e) {
							return false;
						}
						try {
							r = setIdOrError((JSONObject) useRequest(context, getHandler(), "http://service.example/Interface/CreateUserService.ashx", post));
						}
						catch(ClassCastException ce) {}
					}
					return r;
				}};
		}
		mJob = REGISTER;
		getFacebook(context).getUserData(this);
	}
	
	// Facebook user data arrived: continue the pending login or registration
	@Override
	public void onFBTaskFinished() {
		// With an invalid session the pending job is dropped without notifying either listener.
		if(!mFacebook.isSessionValid()) mJob = NO_JOB;
		else {
			// Both Facebook branches of runCycle post this email with the Facebook id.
			email = mFacebook.getEmail();
			switch (mJob) {
				case LOGIN:
					mLoginThread.restart();
					break;
				case REGISTER:
					mRegisterThread.restart();
					break;
			}
			mJob = NO_JOB;
		}
	}

	@Override
	public void onFBTaskError(String message) {
		// Routes the Facebook error to the listener of the pending job; with NO_JOB nobody is
		// told.
		switch (mJob) {
			case LOGIN:
				if (mOnLoginListener != null) mOnLoginListener.onUserTaskError(message);
				break;
			case REGISTER:
				if (mOnRegisterListener != null) mOnRegisterListener.onUserTaskError(message);
				break;
		}
		mJob = NO_JOB;
	}
	
	/**
	 * Created on first use and then reused. The Facebook branches of runCycle read mFacebook
	 * directly, and the Facebook start methods create it through this call before any such run.
	 */
	public Facebook getFacebook(final Context context) {
		if (mFacebook == null) mFacebook = new Facebook(context);
		return mFacebook;
	}

	public void loadSavedTrackData() {
		// Loads only when logged in and not already marked loaded, and only marks it loaded if
		// TrackDataLists reports success. An exception while saving the mark is swallowed and
		// leaves mIsTrackListLoaded as it was.
		if(isLogged() && !isTrackListLoaded() && mTrackDataLists.loadSavedTrackData(id)) {
			try {
				final Editor edit = Global.settings.getPreferencesEditor();
				edit.putBoolean("tracks_loaded", true);
				edit.commit();
				mIsTrackListLoaded = true;
			}
			catch(Exception e) {}
		}
	}

	public void deleteSavedTrackData() {
		if(isLogged()) mTrackDataLists.deleteSavedTrackDataLocal();
	}

	private boolean isTrackListLoaded() {
		// The preference is read once and cached until doLogout resets the field to null.
		if(mIsTrackListLoaded==null) mIsTrackListLoaded = Global.settings.getPreferences().getBoolean("tracks_loaded", false);
		return mIsTrackListLoaded;
	}
	
	public TrackDataLists getTrackDataLists() {
		return mTrackDataLists;
	}

	public interface OnUserTaskListener {
		void onUserTaskError(String message);
		void onUserTaskSuccess();
	}

	abstract class AbsUserThread extends AbsCommunicationThread {
		protected final Context lContext;
		protected String lId, lpicUrl, luserName, lError;
		
		public AbsUserThread(final Context context, int dialogMessageRes) {
			super(context, dialogMessageRes);
			lContext = context;
		}
		
		/**
		 * Success needs "userid". Without it, "message" goes to lError and the method returns
		 * false. Picture and nickname share one try: given {"userid":"7","picture":"p"}, lId is
		 * "7", lpicUrl is "p", and luserName keeps its earlier value.
		 */
		protected boolean setIdOrError(final JSONObject result) {
			if(result!=null) {
				try {
					lId = result.getString("userid");
				} catch (JSONException e) {
					try {
						lError = result.getString("message");
					} catch (JSONException e1) {
						// Prints the missing-userid exception when the response has no message
						// either.
						e.printStackTrace();
					}
					return false;
				}
			}
			else return false;
			try {
				lpicUrl = result.getString("picture");
				luserName = result.getString("nickname");
			}
			catch(JSONException e) {}
			
			return true;
		}
		
		@Override
		public void onFinished() {
			// In the Facebook flow, username keeps the Facebook name and the server picture is
			// ignored. The l-fields are never reset, so a reused thread can carry values from an
			// earlier run.
			id = lId;
			if(!isFacebookNeeded) {
				picUrl = lpicUrl;
				username = luserName;
			}
			doLogin();
			super.onFinished();			
		}
	}
	
	abstract class AbsLoginThread extends AbsUserThread {
		public AbsLoginThread(Context context) {
			super(context, R.string.x_loading_please_wait);
		}
		
		@Override
		public void onFinished() {
			// The superclass goes first so id is stored and saved before the listener hears of
			// success.
			super.onFinished();
			mOnLoginListener.onUserTaskSuccess();			
		}
		
		@Override
		public void onFailure() {
			// lError holds the server "message" if one was read, and may be null or left over from
			// an earlier run.
			mOnLoginListener.onUserTaskError(lError);
			super.onFailure();			
		}	
	}

	abstract class AbsRegisterThread extends AbsUserThread {
		public AbsRegisterThread(Context context) {
			super(context, R.string.x_loading_please_wait);
		}
		
		@Override
		public void onFinished() {
			super.onFinished();
			mOnRegisterListener.onUserTaskSuccess();			
		}
		
		@Override
		public void onFailure() {
			// Also frees the picture bitmap if the run failed before it was encoded and recycled.
			mOnRegisterListener.onUserTaskError(lError);
			if (userPic !=null) {
				userPic.recycle();
				userPic = null;
			}
			super.onFailure();
		}
	}
}
