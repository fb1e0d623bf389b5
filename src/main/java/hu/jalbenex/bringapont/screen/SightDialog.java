package hu.jalbenex.bringapont.screen;

import com.google.android.maps.OverlayItem;

import ds.framework.app.AbsScreenActivity;
import ds.framework.app.InterfaceScreenActivity;
import ds.framework.app.ScreenDialog;
import ds.framework.data.CursorEntry;
import ds.framework.data.CursorEntryList;
import ds.framework.datatypes.Transport;
import ds.framework.datatypes.WString;
import ds.framework.screen.Screen;
import ds.framework.screen.ScreenGroup;
import ds.framework.template.Template;
import ds.framework.template.Template.TItem;

import hu.jalbenex.bringapont.R;
import hu.jalbenex.bringapont.data.SightListLoader;

/**
 * Dialog for a sight, lodging or restaurant pin: a summary first, then the full sight data in the
 * same dialog.
 */
public class SightDialog extends ScreenDialog
{
	private OverlayItem mItem;

	public SightDialog(AbsScreenActivity context)
	{
		super(context, R.style.Theme_Mol_Dialog);
		setCancelable(true);
		// The summary reads mItem from this dialog, so setSight must be called before show.
		setScreen(new SightDialogGroup(this));
	}

	public void setSight(OverlayItem item)
	{
		// Must be called before show: setData reads the title and snippet from mItem.
		mItem = item;
	}

	@Override
	public void onBackPressed()
	{
		// Back first returns from the sight data to the summary.
		if (!((ScreenGroup)getScreen()).goBack())
			super.onBackPressed();
	}

	class SightDialogGroup extends ScreenGroup
	{
		public SightDialogGroup(InterfaceScreenActivity in)
		{
			super(in);
			addScreen("sight", new SightDialogScreen(in));
			// a dialog screen: the map button stays hidden and no related trips are listed
			addScreen("sight_data", new SightDataScreen(in, true, false));
			setStartScreen("sight");
		}
	}

	class SightDialogScreen extends Screen
	{
		private SightListLoader.CursorSightEntry mEntry;
		private final WString mSightTitle = new WString();
		private final WString mSettlement = new WString();

		public SightDialogScreen(InterfaceScreenActivity in)
		{
			super(in, R.layout.map_sight_dialog);
			mForcedClearOnLeave = true;

			// The summary fades out as the sight data enters, and fades back in when returning.
			setTransportAnimation(ANIMATION_TYPE_ENTER, android.R.anim.fade_in);
			setTransportAnimationOther(ANIMATION_TYPE_LEAVE, android.R.anim.fade_out);

			setTransportAnimation(ANIMATION_TYPE_LEAVE_BACK, android.R.anim.fade_out);
			setTransportAnimationOther(ANIMATION_TYPE_ENTER_BACK, android.R.anim.fade_in);
		}

		@Override
		protected TItem[] defineTemplate()
		{
			return new TItem[]
					{
						new TItem(R.id.tv_title, mSightTitle),
						new TItem(R.id.container_description, mSettlement, Template.VISIBLE),
						new TItem(R.id.tv_description, mSettlement),
						new TItem(R.id.btn_to_sight_data, new Transport("sight_data", mEntry))
					};
		}

		@Override
		public void setData()
		{
			// The pin carries only the name and the category (in the snippet), so the sight is
			// looked up by name among the objects of that category, the service types the map
			// draws it from.
			SightListLoader sightListLoader = new SightListLoader();
			// The snippets are matched exactly; any other snippet, null included, is searched
			// among type 1.
			if ("Szállás".equals(mItem.getSnippet())) {
				sightListLoader.setServiceType(new int[] { 2, 4 });
			} else if ("Vendéglátás".equals(mItem.getSnippet())) {
				sightListLoader.setServiceType(new int[] { 3, 4 });
			} else {
				sightListLoader.setServiceType(new int[] { 1 });
			}
			CursorEntryList list = sightListLoader.loadList();
			// If no object has the name, mEntry keeps its previous value, which is null on the
			// first call.
			for (CursorEntry e : list) {
				if (((SightListLoader.CursorSightEntry)e).name.equals(mItem.getTitle())) {
					mEntry = (SightListLoader.CursorSightEntry)e;
					break;
				}
			}

			// These values fill the summary; the button's Transport carries mEntry to the sight
			// data screen.
			mSightTitle.set(mEntry.name.get());
			mSettlement.set(mEntry.settlement.get());
			super.setData();
		}
	}
}
