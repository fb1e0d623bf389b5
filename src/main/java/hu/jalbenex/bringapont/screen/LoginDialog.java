/*
 * Runs the login and registration flow in a non-cancelable translucent dialog made of two screens
 * in one group: the login screen starts, and its register button transports to the register
 * screen. Both screens write the entered values into the activity's app User and start a user task
 * with themselves as listener; success dismisses the dialog, and errors become toasts. On
 * dismissal, an opener that implements WithJobInterface is told to act on its pending job, which
 * is how ProfileScreen switches to its profile view. The back key first walks back within the
 * screen group.
 */
package hu.jalbenex.bringapont.screen;

import android.graphics.Bitmap;
import android.view.View;

import ds.framework.app.AbsScreenActivity;
import ds.framework.app.InterfaceScreenActivity;
import ds.framework.app.ScreenDialog;
import ds.framework.common.Common;
import ds.framework.datatypes.WBoolean;
import ds.framework.datatypes.WString;
import ds.framework.screen.Screen;
import ds.framework.screen.ScreenGroup;
import ds.framework.template.Template;

import hu.jalbenex.bringapont.MolBringapontActivity;
import hu.jalbenex.bringapont.R;
import hu.jalbenex.bringapont.vos.User;

class LoginDialog extends ScreenDialog
{

	public LoginDialog(AbsScreenActivity context)
	{
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		// Not cancelable, so the dialog closes through its cancel button, back handling or a
		// successful user task.
		setCancelable(false);
		// The dialog passes itself as the in of the group and both screens; the screens reach the
		// activity through LoginDialog.this.getIn().
		setScreen(new LoginDialogGroup(this));
	}

	@Override
	public void onBackPressed()
	{
		// From the register screen, goBack returns to login; when the group cannot step back, the
		// default dialog back handling applies.
		if (!((ScreenGroup)getScreen()).goBack())
			super.onBackPressed();
	}
	
	@Override
	public void dismiss()
	{
		super.dismiss();
		// Runs on every call to dismiss, including the ones made from both screens'
		// onUserTaskSuccess.
		if (getOpener() instanceof WithJobInterface)
			((WithJobInterface)getOpener()).actOnJob();
	}
	
	class LoginDialogGroup extends ScreenGroup
	{
		public LoginDialogGroup(InterfaceScreenActivity in)
		{
			super(in);
			addScreen("login", new LoginDialogScreen(in));
			addScreen("register", new RegisterDialogScreen(in));
			setStartScreen("login");
		}
	}
	
	class LoginDialogScreen extends Screen implements User.OnUserTaskListener
	{
		private final WString mEmail = new WString();
		private final WString mPassword = new WString();
		private final WBoolean mUseFacebook = new WBoolean();

		public LoginDialogScreen(InterfaceScreenActivity in)
		{
			super(in, R.layout.login);
			mForcedClearOnLeave = true;
			setTransportAnimation(ANIMATION_TYPE_ENTER, android.R.anim.fade_in);
			setTransportAnimation(ANIMATION_TYPE_LEAVE_BACK, android.R.anim.fade_out);
		}
		@Override
		protected Template.TItem[] defineTemplate()
		{
			return new Template.TItem[]{
					new Template.TItem(R.id.et_email, mEmail, Template.FIELD_EDITTEXT),
					new Template.TItem(R.id.et_password, mPassword, Template.FIELD_EDITTEXT),
					new Template.TItem(R.id.btn_login, new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Copies the edit-text contents into mEmail and mPassword before they
							// are read.
							saveForm();
							User user = ((MolBringapontActivity)LoginDialog.this.getIn()).getAppUser();
							user.email = mEmail.get();
							user.password = mPassword.get();
							// The screen is the listener, so the result arrives in
							// onUserTaskSuccess or onUserTaskError.
							user.startLogin(LoginDialog.this.getIn(), LoginDialogScreen.this);
						}
					}),
					new Template.TItem(R.id.separator_for_login_facebook, mUseFacebook, Template.VISIBLE),
					new Template.TItem(R.id.btn_login_facebook, new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							((MolBringapontActivity)LoginDialog.this.getIn()).getAppUser().startRegisteringFacebook(LoginDialog.this.getIn(), LoginDialogScreen.this);
						}
					}),
							
					new Template.TItem(R.id.btn_register, new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							transport("register", null);
						}
					}),
					new Template.TItem(R.id.btn_cancel, LoginDialog.this, Template.ONCLICK_DIALOG_CLOSE),
			};
		}
		@Override
		public void setData()
		{
			User user = ((MolBringapontActivity)LoginDialog.this.getIn()).getAppUser();
			// The values are set before super.setData, so the bound fields start from the saved
			// email and password, and the separator's visibility follows useFacebook.
			mUseFacebook.set(user.useFacebook);
			mEmail.set(user.savedEmail);
			mPassword.set(user.savedPassword);
			super.setData();
		}
		@Override
		public void onUserTaskSuccess()
		{
			LoginDialog.this.dismiss();
		}
		
		@Override
		public void onUserTaskError(String error)
		{
			if (error != null) {
				// the Facebook account is already registered, so log in with it instead
				if (error.equals("The username is already in use.")) {
					((MolBringapontActivity)LoginDialog.this.getIn()).getAppUser().startLoginFacebook(LoginDialog.this.getIn(), LoginDialogScreen.this);
				} else {
					// Any other message, including errors from the plain login, is shown as given.
					toastMessage(error);
				}
			} else {
				// A null error falls back to the generic failure string.
				toastMessage(R.string.error_login_unsuccessfull);
			}
		}
	}

	class RegisterDialogScreen extends AbsPhotoUploadScreen implements User.OnUserTaskListener
	{
		private final WString mUsername = new WString();
		private final WString mEmail = new WString();
		private final WString mPassword = new WString();
		private final WString mPasswordAgain = new WString();

		public RegisterDialogScreen(InterfaceScreenActivity in)
		{
			super(in, R.layout.register);
			mForcedClearOnLeave = true;
			setTransportAnimation(ANIMATION_TYPE_ENTER, android.R.anim.fade_in);
			setTransportAnimationOther(ANIMATION_TYPE_LEAVE, android.R.anim.fade_out);
			setTransportAnimation(ANIMATION_TYPE_LEAVE_BACK, android.R.anim.fade_out);
			setTransportAnimationOther(ANIMATION_TYPE_ENTER_BACK, android.R.anim.fade_in);

		}

		@Override
		protected Template.TItem[] defineTemplate()
		{
			return new Template.TItem[]{
					new Template.TItem(R.id.et_username, mUsername, Template.FIELD_EDITTEXT),
					new Template.TItem(R.id.et_email, mEmail, Template.FIELD_EDITTEXT),
					new Template.TItem(R.id.et_password, mPassword, Template.FIELD_EDITTEXT),
					new Template.TItem(R.id.et_password_again, mPasswordAgain, Template.FIELD_EDITTEXT),
					new Template.TItem(R.id.btn_register, new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							register();
						}
					}),
					new Template.TItem(R.id.btn_cancel, new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							((ScreenGroup)LoginDialog.this.getScreen()).goBack();
						}
					}),
					new Template.TItem(R.id.btn_select_photo, new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							saveForm();
							selectPhoto();
						}
					})
			};
		}

		private void register()
		{
			saveForm();
			// The checks run in this order and stop at the first failure, each with its own toast:
			// empty password, mismatched repeat, empty email, email rejected by Common.checkEmail,
			// empty username.
			if (mPassword.isEmpty())
			{
				toastMessage(R.string.warning_password_empty);
			} else if (!mPassword.equals(mPasswordAgain))
			{
				toastMessage(R.string.warning_password_missmatch);
			} else if (mEmail.isEmpty())
			{
				toastMessage(R.string.warning_email_empty);
			} else if (!Common.checkEmail(mEmail.get()))
			{
				toastMessage(R.string.warning_email_bad_format);
			} else if (mUsername.isEmpty())
			{
				toastMessage(R.string.warning_username_empty);
			} else
			{
				User user = ((MolBringapontActivity)LoginDialog.this.getIn()).getAppUser();
				user.username = mUsername.get();
				user.email = mEmail.get();
				user.password = mPassword.get();
				// An immutable ARGB_8888 copy is handed to the user, so it holds its own pixels
				// apart from the screen's mBitmap; a missing or recycled bitmap leaves userPic
				// untouched.
				if (mBitmap != null && !mBitmap.isRecycled()) user.userPic = mBitmap.copy(Bitmap.Config.ARGB_8888, false);
				user.startRegistering(LoginDialog.this.getIn(), this);
			}
		}
		@Override
		public void onUserTaskSuccess()
		{
			LoginDialog.this.dismiss();
		}
		
		@Override
		public void onUserTaskError(String error)
		{
			// Unlike on the login screen, every error is toasted as given.
			toastMessage(error);
		}

		@Override
		public InterfaceScreenActivity getIn()
		{
			// The screen was built with the dialog as its in, so this makes getIn return the
			// dialog's own getIn instead.
			return LoginDialog.this.getIn();
		}
	}

}
