/*
 * Runs a background task while a non-cancelable progress dialog is shown, with one on-screen
 * dialog shared by all instances. start shows the dialog, or reuses one already shown and may
 * relabel it, then bumps a shared counter. Finishing, failing or being interrupted lowers the
 * counter, and the shared dialog is dismissed only when it reaches zero.
 */
package ds.framework.io;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

import ds.framework.datatypes.WInteger;

public abstract class BackgroundThreadWDialog extends BackgroundThread {
	
	private String mDialogMessage;
	protected Dialog mDialog;
	
	/**
	 * The dialog now on screen, shared across instances, so later threads reuse it instead of
	 * showing their own.
	 */
	protected static Dialog sDialogShown;
	protected static final WInteger mStaticShownDialogCount = new WInteger( 0 );
	/**
	 * Set to the static counter in the constructor, so every instance counts against one total.
	 */
	protected WInteger mShownDialogCount;
	
	public static ProgressDialog getNewDialog( Context context ) {
		return new ProgressDialog( context );
	}
	
	public static ProgressDialog getNewDialog( Context context, int dialogMessage ) {
		return getNewDialog( context, context.getString( dialogMessage ) );
	}
	
	public static ProgressDialog getNewDialog( Context context, String dialogMessage ) {
		ProgressDialog dialog = getNewDialog( context );
		dialog.setMessage( dialogMessage );
		return dialog;
	}
	
	public BackgroundThreadWDialog() {
		this( false, null );
	}
	
	public BackgroundThreadWDialog( Context context, String dialogMessage) {
		this( false, getNewDialog( context, dialogMessage ) );
	}
	
	public BackgroundThreadWDialog( Context context, int dialogMessage) {
		this( false, getNewDialog( context, context.getString( dialogMessage ) ) );
	}
	
	public BackgroundThreadWDialog( boolean continuous ) {
		this( continuous, null );
	}
	
	public BackgroundThreadWDialog( Context context, String dialogMessage, boolean continuous ) {
		this( continuous, getNewDialog( context, dialogMessage ) );
		// Only this constructor stores the message, so only threads built with it relabel an
		// already shown shared dialog in showDialog.
		mDialogMessage = dialogMessage;
	}
	
	public BackgroundThreadWDialog( Dialog dialog ) {
		this( false, dialog );
	}
	
	public BackgroundThreadWDialog( boolean continuous, Dialog dialog) {
		super( continuous );
		mDialog = dialog;
		if( mDialog != null ) {
			// Keeps the user from closing the dialog while the work is still running.
			mDialog.setCancelable( false );
		}
		mShownDialogCount = mStaticShownDialogCount;
	}
	
	public Dialog getDialog() {
		return mDialog;
	}
	
	public void setDialog( Dialog dialog ) {
		Dialog oldDialog = mDialog;
		mDialog = dialog;
		if( oldDialog != null && oldDialog.isShowing() ) {
			oldDialog.dismiss();
		}
		if( mDialog != null ) {
			mDialog.show();
		}
		// Swaps the shared dialog without changing the counter.
		sDialogShown = mDialog;
	}
	
	public void changeDialogMessage( CharSequence msg ) {
		if( mDialog != null && mDialog instanceof ProgressDialog ) {
			((ProgressDialog) mDialog).setMessage( msg );
		}
	}
	
	@Override
	public synchronized void start() {
		
		super.start();
		showDialog();
		
	}
	
	@Override
	protected void onFinished() {
		super.onFinished();
		dismissDialog();
	}

	@Override
	protected void onFailure() {
		super.onFailure();
		dismissDialog();
	}

	@Override
	protected void onInterrupt() {
		super.onInterrupt();
		dismissDialog();
	}
	
	public Dialog getCurrentDialog() {
		return sDialogShown;
	}
	
	public void showDialog() {
		if( mDialog != null ) {
			if( sDialogShown == null ) {
				mDialog.show();
				sDialogShown = mDialog;
			} else if( mDialogMessage != null && sDialogShown instanceof ProgressDialog ) {
				((ProgressDialog) sDialogShown).setMessage( mDialogMessage );
			}
			// Counted even when the shared dialog was reused. For example, two started threads
			// give a count of 2, the first to end leaves the dialog up, and the second dismisses
			// it.
			mShownDialogCount.inc();
		}
	}
	
	public void dismissDialog() {
		// The check against zero keeps extra calls from driving the count negative.
		if( mDialog != null && mShownDialogCount.get() > 0 ) {
			mShownDialogCount.dec();
			if( mShownDialogCount.get() == 0 ) {
				sDialogShown.dismiss();
				sDialogShown = null;
			}
		}
	}

}
