/*
 * Shows either a login prompt or the user's profile, chosen by whether the app user is logged in,
 * together with totals over all stored tracks. The login button opens LoginDialog with this screen
 * as opener and records JOB_LOGIN in mJob; when the dialog is dismissed it calls actOnJob, which
 * switches to the profile view and refills. fill works out the photo, the totals and the
 * visibility flags, then fills the photo item separately.
 */
package hu.jalbenex.bringapont.screen;

import android.view.View;

import ds.framework.common.Common;
import ds.framework.datatypes.WBoolean;
import ds.framework.datatypes.WString;
import ds.framework.screen.TabbedSubScreen;
import ds.framework.template.Template;
import ds.framework.widget.LaizyImage;

import hu.jalbenex.bringapont.MolBringapontActivity;
import hu.jalbenex.bringapont.R;
import hu.jalbenex.bringapont.vos.TrackData;
import hu.jalbenex.bringapont.vos.User;

public class ProfileScreen extends TabbedSubScreen.TabScreen implements WithJobInterface
{
	private static final int JOB_NONE = 0;
	private static final int JOB_LOGIN = 1;
	/**
	 * Holds JOB_LOGIN while a login dialog opened from here is pending, and goes back to JOB_NONE
	 * after actOnJob or a second button press.
	 */
	private int mJob = JOB_NONE;
	
	final WString mAllDistance = new WString();
	final WString mAllTrackTime = new WString();
	final WString mAllAltitudeDiff = new WString();
	private Object mUserPhoto;


	private final WBoolean LoginVisible = new WBoolean();
	private final WBoolean ProfileVisible = new WBoolean();
    private final WString nUserName = new WString();
	
	public ProfileScreen(ProfileTabScreen.TabSubScreen tabSubScreen)
	{
		super(tabSubScreen, R.layout.profile);
		mForcedClearOnLeave = true;
	}

	@Override
	protected Template.TItem[] defineTemplate() 
	{
		return new Template.TItem[]{
			new Template.TItem(R.id.iv_profile_image, mUserPhoto),
            new Template.TItem(R.id.tv_username, nUserName),
			new Template.TItem(R.id.tv_length, mAllDistance),
			new Template.TItem(R.id.container_login, LoginVisible, Template.VISIBLE , "login"),
			new Template.TItem(R.id.container_profile, ProfileVisible, Template.VISIBLE, "profile"),
			new Template.TItem(R.id.btn_login, new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// A press while a login is pending only clears the job, without opening
					// another dialog.
					if (mJob == JOB_LOGIN)
					{
						mJob = JOB_NONE;
					}else
					{
						mJob = JOB_LOGIN;
						LoginDialog loginDialog = new LoginDialog((MolBringapontActivity)mIn);
						loginDialog.setOpener(ProfileScreen.this);
						loginDialog.show();
					}
				}
			}),
			new Template.TItem(R.id.tv_track_time, mAllTrackTime),
			new Template.TItem(R.id.tv_track_altitude_diff, mAllAltitudeDiff),
		};
	}

	@Override
	public boolean onTransport(String from, Object data)
	{
		// Any transport, whatever its data, triggers a refresh.
		requestRefresh();
		return super.onTransport(from, data);
	}

	
	@Override
	public void setData() {
		super.setData();
	}
	
	@Override
	public void fill() {
		float distance = 0;
		long time = 0;
		float alt = 0;
		User user = ((MolBringapontActivity)mIn).getAppUser();
        nUserName.set(user.savedUsername);
        if (user.isLogged())
        {
            if (user.useFacebook)
            {
                // A Facebook user's photo comes from the public graph picture address for
                // facebookId; a null id, like an empty picUrl below, passes null, with
                // default_profile_image as the fallback drawable.
                mUserPhoto = new LaizyImage(user.facebookId == null ? null : "http://graph.facebook.com/" + user.facebookId + "/picture", R.drawable.default_profile_image, true);
            }else
            {
                mUserPhoto = new LaizyImage(user.picUrl.equals("") ? null : user.picUrl, R.drawable.default_profile_image, true);
            }
        }
		for (TrackData td : ((MolBringapontActivity)mIn).getTrackDataLists().getAllTrackData())
		{
			distance += td.distance;
			time += td.getTrackTime();
			alt += td.altitudeDiff;
		}
		// Totals go through formatNumber with 1 for distance and time and 0 for altitude; a
		// distance of 12345 becomes 12.345, and a time of 5400999 becomes 5400 by long division,
		// then 1.5 after dividing by 3600.0.
		mAllDistance.set(Common.formatNumber(distance/1000, 1));
		mAllTrackTime.set(Common.formatNumber(time/1000/3600.0, 1));
		mAllAltitudeDiff.set(Common.formatNumber(alt, 0));
		if (((MolBringapontActivity)mIn).getAppUser().isLogged())
		{
			LoginVisible.set(false);
			ProfileVisible.set(true);
		}else
		{
			LoginVisible.set(true);
			ProfileVisible.set(false);
		}
		super.fill();
		// the template was defined before the photo above was worked out
		fillItem(new Template.TItem(R.id.iv_profile_image, mUserPhoto));
	}

	@Override
	public void actOnJob()
	{
		if (mJob != JOB_NONE)
		{
			switch (mJob)
			{
			case JOB_LOGIN:
				// The profile view is shown straight from the pending job, and refill redraws the
				// screen with it.
				LoginVisible.set(false);
				ProfileVisible.set(true);
				refill();
				mJob = JOB_NONE;
				break;
			}
		}
		
	}
}
