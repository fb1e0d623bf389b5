/*
 * Asks, once a track ends, whether to continue, save or cancel it, in a non-cancelable dialog
 * whose three buttons are each bound to close the dialog. dismissBy then maps the id of the
 * closing view to the matching call on the opener, which must be a MapTrackScreen.
 */
package hu.jalbenex.bringapont.screen;

import android.view.View;

import ds.framework.app.AbsScreenActivity;
import ds.framework.app.InterfaceScreenActivity;
import ds.framework.app.ScreenDialog;
import ds.framework.screen.Screen;
import ds.framework.template.Template;

import hu.jalbenex.bringapont.R;

public class MapTrackFinishedDialog extends ScreenDialog
{

	public MapTrackFinishedDialog(AbsScreenActivity context)
	{
		super(context, R.style.Theme_Mol_Dialog);
		setCancelable(false);
		setScreen(new TrackFinishedScreen(this));
	}

	@Override
	public void dismissBy(Object by)
	{
		super.dismissBy(by);
		// by is taken to be the clicked View; any id other than the three buttons only dismisses
		// the dialog.
		switch (((View)by).getId())
		{
		case R.id.btn_continue:
			((MapTrackScreen)getOpener()).trackContinue();
			break;
		case R.id.btn_save:
			((MapTrackScreen)getOpener()).trackSave();
			break;
		case R.id.btn_cancel:
			((MapTrackScreen)getOpener()).trackCancel();
			break;
		}
	}
	
	class TrackFinishedScreen extends Screen
	{

		public TrackFinishedScreen(InterfaceScreenActivity in)
		{
			super(in, R.layout.map_track_finish_dialog);
			mForcedClearOnLeave = true;
		}

		@Override
		protected Template.TItem[] defineTemplate()
		{
			return new Template.TItem[]{
					new Template.TItem(R.id.btn_continue, MapTrackFinishedDialog.this, Template.ONCLICK_DIALOG_CLOSE),
					new Template.TItem(R.id.btn_save, MapTrackFinishedDialog.this, Template.ONCLICK_DIALOG_CLOSE),
					new Template.TItem(R.id.btn_cancel, MapTrackFinishedDialog.this, Template.ONCLICK_DIALOG_CLOSE),
			};
		}
	}

}
