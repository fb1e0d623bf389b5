/*
 * Shows the statistics of one recorded track and lets the user share it, either to the app's own
 * trip service with a name, region, difficulty, description and optional photo, or to Facebook and
 * Twitter. onTransport stores the track, and setData derives the share indicators and which share
 * dialogs exist from the track's sharedState bits and the user's social settings. Both dialogs
 * write their input into this screen's fields and then call shareTrack or shareSocial. Those
 * either open a login dialog and remember the request for actOnJob, or start a background thread
 * that uploads the track first. Each successful share ORs its bit into sharedState and saves the
 * user's track list locally.
 */
package hu.jalbenex.bringapont.screen;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;

import ds.framework.app.InterfaceScreenActivity;
import ds.framework.app.ScreenDialog;
import android.util.Base64;
import ds.framework.common.Common;
import ds.framework.datatypes.Transport;
import ds.framework.datatypes.WBoolean;
import ds.framework.datatypes.WInteger;
import ds.framework.datatypes.WString;
import ds.framework.screen.Screen;
import ds.framework.screen.TabbedSubScreen;
import ds.framework.screen.TabbedSubScreen.TabScreen;
import ds.framework.template.FSpinner;
import ds.framework.template.Template;
import ds.framework.template.Template.TItem;

import hu.jalbenex.bringapont.MolBringapontActivity;
import hu.jalbenex.bringapont.R;
import hu.jalbenex.bringapont.io.AbsCommunicationThread;
import hu.jalbenex.bringapont.social.ABSService.OnPostListener;
import hu.jalbenex.bringapont.social.Facebook;
import hu.jalbenex.bringapont.social.Facebook.OnFBTaskListener;
import hu.jalbenex.bringapont.social.Social;
import hu.jalbenex.bringapont.social.Social.ToPost;
import hu.jalbenex.bringapont.vos.BitmapResizer;
import hu.jalbenex.bringapont.vos.TrackData;
import hu.jalbenex.bringapont.vos.User;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

// sharedState bits: 1 = Facebook, 2 = Twitter, 4 = bringaPONT
public class TrackDataScreen extends TabScreen implements WithJobInterface, OnFBTaskListener, OnPostListener
{
	/**
	 * Set only by onTransport; defineTemplate, setData and both threads dereference it, so a track
	 * must arrive before the first fill.
	 */
	private TrackData mTrackData;

	private final WString mDescription = new WString();
	private final WString mTripName = new WString();
	private final WInteger mTripRegion = new WInteger();
	private final WInteger mTripType = new WInteger();
	private final WInteger mTripDifficulty = new WInteger();
	/**
	 * Drawable ids for the outer share indicators, refilled through the "facebook_selector" and
	 * "twitter_selector" item tags.
	 */
	private final WInteger mFacebookSelectedResource = new WInteger();
	private final WInteger mTwitterSelectedResource = new WInteger();

	private Social mSocial;
	/**
	 * True only when both networks were chosen; it tells the Facebook callbacks to send the tweet
	 * afterwards.
	 */
	private boolean mNextPostNeeded = false;
	/**
	 * Toggled in the social dialog, reset by its setData, and read by ShareSocialThread and
	 * onPostFailure.
	 */
	private boolean mIsFacebookSelected = false;
	private boolean mIsTwitterSelected = false;
	/**
	 * Copied from the app user in setData; they hide or show the indicator containers in both
	 * templates.
	 */
	private final WBoolean mUseFacebook = new WBoolean();
	private final WBoolean mUseTwitter = new WBoolean();

	/**
	 * Null when that kind of sharing is no longer possible, so the template gets no click dialog
	 * for its container.
	 */
	private TrackShareDialog mTrackShareDialog;
	private TrackSocialShareDialog mTrackSocialShareDialog;
	private FSpinner<Integer> mRegionSpinner;
	private FSpinner<Integer> mTripDifficultySpinner;
	/**
	 * Hold ids parallel to the spinner names; a spinner position indexes straight into them.
	 */
	Integer[] mTripTypeIds;
	Integer[] mTripDifficultyIds;
	private String mCommentString;
	/**
	 * Built on the share thread when both networks are chosen, and posted later from the Facebook
	 * callbacks.
	 */
	private String mTweetString;
	/**
	 * Private copy of the chosen photo; ShareTrackThread encodes it, recycles it and sets it back
	 * to null.
	 */
	private Bitmap mUploadBitmap;

	public TrackDataScreen(InterfaceScreenActivity in)
	{
		super(in, R.layout.track_data);
		mForcedClearOnLeave = true;
	}

	public TrackDataScreen(TabbedSubScreen tabbedSubScreen)
	{
		super(tabbedSubScreen, R.layout.track_data);
		mForcedClearOnLeave = true;
	}
	
	@Override
	protected TItem[] defineTemplate()
	{
		
		// Distance is divided by 1000 and shown with one decimal, so 12345 becomes 12.3. Track
		// time is divided by 1000 before formatting. The bringaPONT indicator is chosen right here
		// from its sharedState bit rather than through a wrapper field.
		return new TItem[] {
				new TItem(R.id.tv_track_distance, Common.formatNumber(mTrackData.distance / 1000.0f, 1)),
				new TItem(R.id.tv_track_avg_speed, Common.formatNumber(mTrackData.avgSpeed, 1)),
				new TItem(R.id.tv_track_max_speed, Common.formatNumber(mTrackData.maxSpeed, 1)),
				new TItem(R.id.tv_track_time, TrackData.getElapsedTimeString((int) (mTrackData.getTrackTime()/1000))),
				new TItem(R.id.tv_track_altitude_diff, Common.formatNumber(mTrackData.altitudeDiff, 0)),
				new TItem(R.id.iv_share_facebook_state, mFacebookSelectedResource,
						Template.IMAGE, "facebook_selector"),
				new TItem(R.id.iv_share_twitter_state, mTwitterSelectedResource,
						Template.IMAGE, "twitter_selector"),
				new TItem(R.id.iv_share_bringapont_state, (mTrackData.sharedState & TrackData.BIT_SHARE_BRINGAPONT) > 0 ? R.drawable.share_state_active
						: R.drawable.share_state, Template.IMAGE),
				new TItem(R.id.container_share_bringapont, mTrackShareDialog, Template.ONCLICK_DIALOG),
				new TItem(R.id.container_facebook_state, mUseFacebook, Template.VISIBLE),
				new TItem(R.id.container_twitter_state, mUseTwitter, Template.VISIBLE),
				new TItem(R.id.container_facebook_twitter, mTrackSocialShareDialog, Template.ONCLICK_DIALOG),
				new TItem(R.id.btn_map, new Transport("track_map", mTrackData))
				};
	}
	
	@Override
	public boolean onTransport(String tag, Object object)
	{
		// A null payload keeps the previously stored track, so the screen can be re-entered
		// without one.
		if(object != null)
		{
			mTrackData = (TrackData)object;
		}
		
		requestRefresh();
		// Only a fresh arrival clears the pending-share flags; when coming back they survive, so
		// actOnJob can continue a share that was waiting for login.
		if(!isGoingBack())
		{
			mSharing = false;
			mSharingSocial = false;
		}
		
		return super.onTransport(tag, object);
	}

	private boolean mSharing;
	private boolean mSharingSocial;
	
	/**
	 * Resumes at most one pending request, checking the trip-service share before the social one.
	 * It clears the flag after the call, so the request is consumed.
	 */
	@Override
	public void actOnJob()
	{
		if(mSharing)
		{
			shareTrack();
			mSharing = false;
		}
		else if(mSharingSocial)
		{
			shareSocial();
			mSharingSocial = false;
		}
	}
	@Override
	public void setData()
	{
		User user = ((MolBringapontActivity)mIn).getAppUser();
		mUseFacebook.set(user.useFacebook);
		mUseTwitter.set(user.useTwitter);
		
		// The trip dialog exists only while the bringaPONT bit is unset. The social dialog is
		// dropped only when both the Facebook and Twitter bits are set, so a sharedState of 1
		// (Facebook only) still offers it for Twitter.
		mTrackShareDialog = ((mTrackData.sharedState & TrackData.BIT_SHARE_BRINGAPONT) == 0) ? new TrackShareDialog() : null;
		mTrackSocialShareDialog = (((mTrackData.sharedState & TrackData.BIT_SHARE_FACEBOOK) != 0) &&
				((mTrackData.sharedState & TrackData.BIT_SHARE_TWITTER) != 0)) ? null : new TrackSocialShareDialog();
				
		mFacebookSelectedResource.set((mTrackData.sharedState & TrackData.BIT_SHARE_FACEBOOK) > 0 ? R.drawable.share_state_active
				: R.drawable.share_state);
		mTwitterSelectedResource.set((mTrackData.sharedState & TrackData.BIT_SHARE_TWITTER) > 0 ? R.drawable.share_state_active
				: R.drawable.share_state);
		
		// Runs after the derived values are stored, so the framework's fill sees them.
		super.setData();
	}
	
	/**
	 * Without a login it sets mSharing and opens LoginDialog with this screen as opener; otherwise
	 * it starts ShareTrackThread, which reads the form fields the dialog saved.
	 */
	private void shareTrack()
	{
		User user = ((MolBringapontActivity)mIn).getAppUser();
		
		if(!user.isLogged())
		{
			mSharing = true;
			LoginDialog loginDialog = new LoginDialog((MolBringapontActivity)mIn);
			loginDialog.setOpener(this);
			loginDialog.show();
		}
		else
		{
			ShareTrackThread saveRunner = new ShareTrackThread();
			saveRunner.start();
		}
	}
	
	/**
	 * Same login-or-thread split as shareTrack, using mSharingSocial and ShareSocialThread.
	 */
	private void shareSocial()
	{
		User user = ((MolBringapontActivity)mIn).getAppUser();
		if(!user.isLogged())
		{
			mSharingSocial = true;
			LoginDialog loginDialog = new LoginDialog((MolBringapontActivity)mIn);
			loginDialog.setOpener(this);
			loginDialog.show();
		}
		else
		{
			ShareSocialThread shareRunner = new ShareSocialThread();
			shareRunner.start();
		}
	}
	
	class ShareSocialThread extends AbsCommunicationThread
	{
		/**
		 * Bound to the looper of the thread that constructs this object, so the posted runnables
		 * run there and not in runCycle's thread.
		 */
		Handler mHandler = new Handler();
		
		public ShareSocialThread()
		{
			super(TrackDataScreen.this.getContext(), R.string.x_loading_please_wait);
		}
		
		@Override
		public boolean runCycle()
		{
			User user = ((MolBringapontActivity)mIn).getAppUser();
			// The track is uploaded before any post; a failed upload returns false and nothing is
			// posted.
			if(!mTrackData.upload(TrackDataScreen.this.getContext(), user))
			{
				return false;
			}
			
			// Only one network is posted to directly from here. With both selected, Facebook goes
			// first and the tweet text is kept for the callback.
			if(mIsFacebookSelected && mIsTwitterSelected)
			{
				// the tweet, posted once Facebook is done
				mTweetString = user.savedUsername + " " + TrackData.getElapsedTimeString((int) (mTrackData.getTrackTime()/1000))
						+ " alatt  " + Common.formatNumber(mTrackData.distance / 1000.0f, 1) + " km-t "
						+ "a bringaPONT-tal, " + Common.formatNumber(mTrackData.avgSpeed, 1) + " km/h átlagsebességgel.";
				mNextPostNeeded = true;
			}
			else
			{
				mNextPostNeeded = false;
			}
			
			if(mIsFacebookSelected)
			{
				// The post runs through the handler, and this screen is passed as listener, so
				// onFBTaskFinished or onFBTaskError follows.
				mHandler.post(new Runnable() {
					public void run() {
				        Facebook facebook = user.getFacebook(TrackDataScreen.this.getContext());
				        StringBuilder namePost = new StringBuilder();
				        namePost.append(user.savedUsername).append(" ").append(TrackData.getElapsedTimeString((int) (mTrackData.getTrackTime()/1000)))
						.append(" alatt tekert le ").append(Common.formatNumber(mTrackData.distance / 1000.0f, 1)).append(" km-t ")
						.append("a bringaPONT-tal, ").append(Common.formatNumber(mTrackData.avgSpeed, 1)).append(" km/h átlagsebességgel.");

				        Bitmap bitmap = BitmapFactory.decodeResource(TrackDataScreen.this.getContext().getResources(),
									R.drawable.fb_post_icon);
				        
				        facebook.PostFeed(bitmap,
				            		null,
				            		"MOL bringaPONT",
				            		mCommentString,
				            		"http://www.google.com",
				            		"Saját tekerés",
				            		namePost.toString(),
				            		TrackDataScreen.this);
					}
				});
				
			}
			else if(mIsTwitterSelected)
			{
				// Twitter-only path: a new Social is created each time, and the post listener is
				// attached to its current service right after postMessage.
				mHandler.post(new Runnable() {
					public void run()
					{
						mSocial = new Social(TrackDataScreen.this);
						// Twitter post
						ToPost toPost = new ToPost(123114);

						StringBuilder namePost = new StringBuilder();
				        namePost.append(user.savedUsername).append(" ").append(TrackData.getElapsedTimeString((int) (mTrackData.getTrackTime()/1000)))
						.append(" alatt  ").append(Common.formatNumber(mTrackData.distance / 1000.0f, 1)).append(" km-t ")
						.append("a bringaPONT-tal, ").append(Common.formatNumber(mTrackData.avgSpeed, 1)).append(" km/h átlagsebességgel.");
						
						toPost.message.set(namePost.toString());
						toPost.callback = TrackDataScreen.this;
						mSocial.postMessage(toPost);
						mSocial.mCurrentService.setOnPostListener(TrackDataScreen.this);	
					}
				});
				
			}
			
			// Returns true once the posts are queued; their outcome arrives only through the
			// callbacks.
			return true;
		}
		
		@Override
		public void onFinished()
		{
			// Refreshes the outer screen so setData recomputes the indicators and dialogs from
			// sharedState.
			super.onFinished();
			TrackDataScreen.this.refresh();
		}
	}
	
	
	/**
	 * Sends the trip details to the trip service after uploading the track, then marks the track
	 * shared there.
	 */
	class ShareTrackThread extends AbsCommunicationThread
	{
		Handler mHandler = new Handler();
		public ShareTrackThread()
		{
			super(TrackDataScreen.this.getContext(), R.string.x_loading_please_wait);
		}

		@Override
		public boolean runCycle()
		{
			User user = ((MolBringapontActivity)mIn).getAppUser();
			if(!mTrackData.upload(TrackDataScreen.this.getContext(), user))
			{
				Log.e("share track error", "cant upload 1");
				return false;
			}

			// Payload values come from the wrappers that the trip dialog's saveForm and spinner
			// listeners filled.
			JSONObject json = new JSONObject();
			try
			{
				json.put("username", user.savedUsername);
				json.put("tripname", mTripName.get());
				json.put("region", mTripRegion.get());
				json.put("description", mDescription.get());
				json.put("tripdifficulty", mTripDifficulty.get());
				json.put("triptype", mTripType.get());
				json.put("trackid", mTrackData.id);
				if(mUploadBitmap != null)
				{
					ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
					// The photo is resized with factor 2, then PNG-compressed; PNG is lossless, so
					// the quality argument 40 has no effect.
					mUploadBitmap = BitmapResizer.getResizedBitmap(mUploadBitmap, 2);
					mUploadBitmap
							.compress(Bitmap.CompressFormat.PNG, 40, byteArrayBitmapStream);
					// Base64.DEFAULT adds line breaks; trim strips the trailing one before the
					// string goes into the JSON.
					json.put("image",
							new String(Base64.encode(
									byteArrayBitmapStream.toByteArray(),
									Base64.DEFAULT)).trim());
					
					mUploadBitmap.recycle();
					mUploadBitmap = null;
				}
				else
				{
					// Without a photo the key is still sent, with an empty string.
					json.put("image", "");
				}
			}
			catch(Exception e)
			{
				// Any exception while building the payload ends the cycle before the request and
				// before the shared bit is set.
				return false;
			}
			useRequest(TrackDataScreen.this.getContext(), mHandler, "http://tripshare.example/Interface/SendTripService.ashx", json);
			
			// The bit is ORed in after useRequest returns. Nulling the dialog field and saving
			// locally mean the next refresh no longer offers the trip dialog.
			mTrackData.sharedState |= TrackData.BIT_SHARE_BRINGAPONT;
			mTrackShareDialog = null;
			user.getTrackDataLists().saveToLocal();

			return true;
		}
		
		@Override
		public void onFinished()
		{
			super.onFinished();
			TrackDataScreen.this.refresh();
		}
	}

	/**
	 * Its screen declares its own mFacebookSelectedResource and mTwitterSelectedResource, which
	 * shadow the outer ones, so toggling here changes only the dialog's images.
	 */
	public class TrackSocialShareDialog extends ScreenDialog
	{
		public TrackSocialShareDialog()
		{
			super((MolBringapontActivity) TrackDataScreen.this.mIn, android.R.style.Theme_Translucent_NoTitleBar);
			setScreen(new TrackSocialShareDialogScreen(this));
		}

		class TrackSocialShareDialogScreen extends Screen
		{
			private final WString mComment = new WString();
			private final WInteger mFacebookSelectedResource = new WInteger();
			private final WInteger mTwitterSelectedResource = new WInteger();
			
			public TrackSocialShareDialogScreen(InterfaceScreenActivity in)
			{
				super(in, R.layout.track_social_share_dialog);
				mForcedClearOnLeave = true;
			}

			@Override
			protected TItem[] defineTemplate()
			{
				return new TItem[] {
						new TItem(R.id.et_comment, mComment, Template.FIELD_EDITTEXT),
						new TItem(R.id.iv_share_facebook_state, mFacebookSelectedResource,
								Template.IMAGE, "facebook_selector"),
						new TItem(R.id.container_facebook_state, (mTrackData.sharedState & TrackData.BIT_SHARE_FACEBOOK) > 0 || !mUseFacebook.get(), Template.GONE),
						new TItem(R.id.container_facebook_state, new View.OnClickListener() {
							public void onClick(View v)
							{
								// Flips the outer selection flag that ShareSocialThread reads,
								// then refills only the tagged image.
								mIsFacebookSelected = !mIsFacebookSelected;
								if(mIsFacebookSelected)
								{
									mFacebookSelectedResource.set(R.drawable.share_state_active);
								}
								else
								{
									mFacebookSelectedResource.set(R.drawable.share_state);
								}
								refillItem("facebook_selector");
							}
						}),
						new TItem(R.id.iv_share_twitter_state, mTwitterSelectedResource,
								Template.IMAGE, "twitter_selector"),
						new TItem(R.id.container_twitter_state, (mTrackData.sharedState & TrackData.BIT_SHARE_TWITTER) > 0 || !mUseTwitter.get(), Template.GONE),
						new TItem(R.id.container_twitter_state, new View.OnClickListener() {
							public void onClick(View v)
							{
								mIsTwitterSelected = !mIsTwitterSelected;
								if(mIsTwitterSelected)
								{
									mTwitterSelectedResource.set(R.drawable.share_state_active);
								}
								else
								{
									mTwitterSelectedResource.set(R.drawable.share_state);
								}
								refillItem("twitter_selector");
							}
						}),
						new TItem(R.id.btn_share, new View.OnClickListener() {
							public void onClick(View v)
							{
								// The comment is copied into the outer field before shareSocial,
								// because the Facebook post reads mCommentString.
								TrackSocialShareDialog.this.dismiss();
								mCommentString = mComment.get();
								shareSocial();
							}
						}),
						new TItem(R.id.btn_cancel, TrackSocialShareDialog.this, Template.ONCLICK_DIALOG_CLOSE) };
			}
			
			@Override
			public InterfaceScreenActivity getIn()
			{
				return TrackDataScreen.this.getIn();
			}
			
			/**
			 * Runs on each fill of the dialog screen, so choices from an earlier opening do not
			 * carry over.
			 */
			@Override
			public void setData()
			{
				mFacebookSelectedResource.set(R.drawable.share_state);
				mTwitterSelectedResource.set(R.drawable.share_state);
				mIsFacebookSelected = false;
				mIsTwitterSelected = false;
			}
		};
	};

	
	public class TrackShareDialog extends ScreenDialog
	{
		public TrackShareDialog()
		{
			super((MolBringapontActivity) TrackDataScreen.this.mIn, android.R.style.Theme_Translucent_NoTitleBar);
			setScreen(new TrackShareDialogScreen(this));
		}

		class TrackShareDialogScreen extends AbsPhotoUploadScreen
		{
			public TrackShareDialogScreen(InterfaceScreenActivity in)
			{
				super(in, R.layout.track_share_dialog);
				mForcedClearOnLeave = true;

				// Fade in on entry and fade out on leave, in both directions.
				setTransportAnimation(ANIMATION_TYPE_ENTER, android.R.anim.fade_in);
				setTransportAnimationOther(ANIMATION_TYPE_LEAVE, android.R.anim.fade_out);
				setTransportAnimation(ANIMATION_TYPE_LEAVE_BACK, android.R.anim.fade_out);
				setTransportAnimationOther(ANIMATION_TYPE_ENTER_BACK, android.R.anim.fade_in);
			}

			@Override
			protected TItem[] defineTemplate()
			{
				return new TItem[] {
						new TItem(R.id.et_trip_name, mTripName, Template.FIELD_EDITTEXT),
						new TItem(R.id.sp_trip_type, mRegionSpinner, Template.FIELD_SPINNER),
						new TItem(R.id.sp_trip_difficulty, mTripDifficultySpinner, Template.FIELD_SPINNER),
						new TItem(R.id.et_description, mDescription, Template.FIELD_EDITTEXT),
						new TItem(R.id.btn_share, new View.OnClickListener()
						{
							public void onClick(View v)
							{
								share();
							}

						}),
						new TItem(R.id.btn_cancel, TrackShareDialog.this, Template.ONCLICK_DIALOG_CLOSE),
						new TItem(R.id.btn_select_photo, new View.OnClickListener()
						{
							public void onClick(View v)
							{
								saveForm();
								selectPhoto();
							}
						}) };
			}

			@Override
			public void setData()
			{
				// The names and ids arrays must have equal, nonzero lengths, since index 0 is the
				// default and a spinner position indexes the ids; position 2 stores
				// mTripTypeIds[2].
				String[] tripTypeNames = getContext().getResources().getStringArray(R.array.region_names);
				int[] ids = getContext().getResources().getIntArray(R.array.region_ids);
				mTripTypeIds = new Integer[ids.length];
				int count = 0;
				for(int i : ids)
				{
					mTripTypeIds[count++] = Integer.valueOf(i);
				}
				
				// setData resets the region to the first id each time it runs.
				mTripRegion.set(mTripTypeIds[0]);
				
				mRegionSpinner = new FSpinner<Integer>(mTripRegion, tripTypeNames, mTripTypeIds);
				mRegionSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
				{

					public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
					{
						// saveForm runs before the new id is stored, and the id is looked up by
						// position in the parallel array.
						saveForm();
						mTripRegion.set(mTripTypeIds[position]);
					}

					public void onNothingSelected(AdapterView<?> arg0)
					{
					}
				});
				
				String[] tripDifficultyNames = getContext().getResources().getStringArray(R.array.difficulty);
				ids = getContext().getResources().getIntArray(R.array.difficulty_ids);
				mTripDifficultyIds = new Integer[ids.length];
				count = 0;
				for(int i : ids)
				{
					mTripDifficultyIds[count++] = Integer.valueOf(i);
				}
				
				// The difficulty likewise resets to the first listed id on each setData.
				mTripDifficulty.set(mTripDifficultyIds[0]);
				
				mTripDifficultySpinner = new FSpinner<Integer>(mTripDifficulty, tripDifficultyNames, mTripDifficultyIds);
				mTripDifficultySpinner.setOnItemSelectedListener(new OnItemSelectedListener()
				{

					public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
					{
						saveForm();
						mTripDifficulty.set(mTripDifficultyIds[position]);
					}

					public void onNothingSelected(AdapterView<?> arg0)
					{
					}
				});
			}

			@Override
			public InterfaceScreenActivity getIn()
			{
				return TrackDataScreen.this.getIn();
			}

			private void share()
			{
				// The copy gives the share thread its own bitmap to recycle, independent of the
				// screen's mBitmap.
				if(mBitmap != null)
				{
					mUploadBitmap = mBitmap.copy(Config.ARGB_8888, false);
				}
				
				// the sending thread reads the fields at once for an uploaded track
				saveForm();
				shareTrack();

				// The dialog is dismissed after shareTrack returns, whether that started the
				// thread or opened the login dialog.
				TrackShareDialog.this.dismiss();
			}
		};
	};
	
	/**
	 * On a successful Facebook post it sets the Facebook bit and the outer indicator. If a tweet
	 * is chained, saving is left to onPost or onPostFailure; otherwise the list is saved here.
	 */
	public void onFBTaskFinished()
	{
		mTrackData.sharedState |= TrackData.BIT_SHARE_FACEBOOK;
		mFacebookSelectedResource.set(R.drawable.share_state_active);
		refillItem("facebook_selector");
		if(mNextPostNeeded)
		{
			mSocial = new Social(this);
			ToPost toPost = new ToPost(123114);
			toPost.message.set(mTweetString);
			mSocial.postMessage(toPost);
			mSocial.mCurrentService.setOnPostListener(this);
		}
		else
		{
			((MolBringapontActivity)mIn).getAppUser().getTrackDataLists().saveToLocal();
		}
	}

	/**
	 * A Facebook failure sets no bit but still sends the chained tweet.
	 */
	public void onFBTaskError(String string)
	{
		if(mNextPostNeeded)
		{
			mSocial = new Social(this);
			ToPost toPost = new ToPost(123114);
			toPost.message.set(mTweetString);
			mSocial.postMessage(toPost);
			mSocial.mCurrentService.setOnPostListener(this);
		}
	}

	/**
	 * Marks Twitter as shared and saves, which also keeps a Facebook bit set earlier in the
	 * chained flow.
	 */
	public void onPost()
	{
		mTrackData.sharedState |= TrackData.BIT_SHARE_TWITTER;
		mTwitterSelectedResource.set(R.drawable.share_state_active);
		refillItem("twitter_selector");
		((MolBringapontActivity)mIn).getAppUser().getTrackDataLists().saveToLocal();
	}

	/**
	 * Saves only when Facebook was also selected, so a Facebook bit set just before the tweet
	 * failed is still stored.
	 */
	public void onPostFailure()
	{
		if(mIsFacebookSelected)
		{
			((MolBringapontActivity)mIn).getAppUser().getTrackDataLists().saveToLocal();
		}
	}
}
