/*
 * Lists sights handed over by transport and groups them under first-letter headers; tapping a row
 * transports to the sight_data screen through the adapter. onTransport stores the list and asks
 * for a template reset and a refresh, then setData computes the headers and feeds the adapter, so
 * a list must arrive before setData runs.
 */
package hu.jalbenex.bringapont.screen;

import ds.framework.app.InterfaceScreenActivity;
import ds.framework.data.CursorEntry;
import ds.framework.data.CursorEntryList;
import ds.framework.datatypes.Transport;
import ds.framework.screen.AbsScreen;
import ds.framework.screen.Screen;
import ds.framework.template.Template;
import ds.framework.widget.TemplateListAdapter;

import hu.jalbenex.bringapont.R;
import hu.jalbenex.bringapont.data.SightListLoader;

public class MoreSightsListScreen extends Screen
{
	private CursorEntryList mSightList;

	private final SightsAdapter mAdapter = new SightsAdapter(this);

	public MoreSightsListScreen(InterfaceScreenActivity in)
	{
		super(in, R.layout.sights_lists);
		mForcedClearOnLeave = true;
	}

	@Override
	protected Template.TItem[] defineTemplate()
	{
		return new Template.TItem[]{
				new Template.TItem(R.id.lv_list, mAdapter),
				new Template.TItem(R.id.lv_list, new Transport("sight_data", mAdapter), Template.ONITEMCLICK_TRANSPORT),
		};
	}

	@Override
	public boolean onTransport(String from, Object data)
	{
		// Data of any other type is ignored and the previous list is kept.
		if (data != null && data instanceof CursorEntryList)
		{
			mSightList = (CursorEntryList)data;
			requestTemplateReset();
			requestRefresh();
		}
		return super.onTransport(from, data);
	}

	@Override
	public void setData()
	{
		// only the first entry of each starting letter gets a header
		Character character = null;
		for (CursorEntry en : mSightList) {
			SightListLoader.CursorSightEntry row = (SightListLoader.CursorSightEntry)en;
			// Empty or blank names are skipped and keep any header they had, so the header run
			// continues past them.
			if (row.name.toString().trim().length() != 0) {
				// Letters are compared after trimming and case-sensitively, so the names Alma,
				// Avas, Bükk, alma get the headers A, none, B, a.
				Character currentHeader = row.name.get().trim().charAt(0);
				if (currentHeader != null) {
					if (!currentHeader.equals(character)) {
					    row.header = currentHeader.toString();
					    character = currentHeader;
					} else {
						// Cleared explicitly because a row object may still carry a header from an
						// earlier pass.
						row.header = null;
					}
				}
			}
		}
		mAdapter.setItems(mSightList);
		super.setData();
	}
	
	
	class SightsAdapter extends TemplateListAdapter<CursorEntry>
	{

		public SightsAdapter(AbsScreen in)
		{
			super(in, R.layout.sights_list_row);
		}

		@Override
		protected Template.TItem[] defineRowTemplate(CursorEntry r, int position)
		{
			// The visibility of container_header is driven by the header string itself, and that
			// of tv_header by whether the header is non-null.
			SightListLoader.CursorSightEntry row = (SightListLoader.CursorSightEntry)r;
			return new Template.TItem[]{
					new Template.TItem(R.id.tv_title, row.name),
					new Template.TItem(R.id.tv_settlement, row.settlement),
					new Template.TItem(R.id.container_header, row.header, Template.VISIBLE),
					new Template.TItem(R.id.tv_header, row.header),
					new Template.TItem(R.id.tv_header, (row.header != null), Template.VISIBLE),
			};
		}
	}

}
