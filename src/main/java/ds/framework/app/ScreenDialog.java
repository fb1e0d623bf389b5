/*
 * Shows an AbsScreen inside a Dialog and hands inflation and orientation to the owning
 * AbsScreenActivity. Starting the dialog registers it as the activity's current screen dialog and
 * enters the screen; stopping leaves the screen and clears the registration. setScreen must be
 * called before the dialog starts or is dismissed, since both use mScreen.
 */
package ds.framework.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import ds.framework.R;
import ds.framework.screen.AbsScreen;
import ds.framework.screen.AbsScreenGroup;
import ds.framework.screen.ScreenGroup;

public abstract class ScreenDialog extends Dialog implements
		InterfaceScreenActivity {

	private AbsScreen mScreen;
	AbsScreenActivity mIn;
	private ViewGroup mContainer;
	/**
	 * Screen that opened the dialog; only stored and returned here.
	 */
	private AbsScreen mOpener;

	public ScreenDialog(AbsScreenActivity context) {
		super(context);
		mIn = context;
	}

	protected ScreenDialog(AbsScreenActivity context,
			boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		mIn = context;
	}

	public ScreenDialog(AbsScreenActivity context,
			int theme) {
		super(context, theme);
		mIn = context;
	}

	public AbsScreenActivity getIn() {
		return mIn;
	}

	@Override
	public void setScreen(AbsScreen screen) {
		mScreen = screen;
	}

	@Override
	public void setScreen(AbsScreenGroup screen) {
		mScreen = screen;
		// The container is inflated and set as content only once; later groups reuse it.
		if (mContainer == null) {
			mContainer = (ViewGroup) inflate(R.layout.x_screengroup_container);
			setContentView(mContainer);
		}

		((ScreenGroup) mScreen).setContainer(mContainer, "screendialog");
		Log.i("screendialog", "sets mContainer");
	}

	@Override
	public AbsScreen getScreen() {
		return mScreen;
	}

	@Override
	public void onStart() {
		mIn.setCurrentScreenDialog(this);
		super.onStart();
		// Entered after super.onStart, once the dialog is registered with the activity.
		mScreen.enter();
	}

	/**
	 * The argument is ignored; the dialog is dismissed only while showing.
	 */
	public void dismissBy(Object o) {
		if (isShowing()) {
			dismiss();
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// Guards against leaving a screen that is no longer shown, such as one already left by
		// dismiss().
		if (mScreen.isShown()) {
			mScreen.leave();
		}
		mIn.setCurrentScreenDialog(null);
	}

	@Override
	public int getOrientation() {
		return mIn.getOrientation();
	}

	@Override
	public View findViewById(int id) {
		return super.findViewById(id);
	}

	@Override
	public View inflate(int layoutId) {
		return mIn.inflate(layoutId);
	}

	@Override
	public View inflate(int layoutId, ViewGroup parent) {
		return mIn.inflate(layoutId, parent);
	}

	public void setOpener(AbsScreen opener) {
		mOpener = opener;
	}

	public AbsScreen getOpener() {
		return mOpener;
	}

	@Override
	public void dismiss() {
		mScreen.leave();
		super.dismiss();
	}
}
