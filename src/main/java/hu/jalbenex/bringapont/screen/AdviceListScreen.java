/*
 * Lists advices in a tab. On each enter the loader thread is reset and started, and runCycle fills
 * mAdviceList through AdviceListLoader and tidies each row. onFinished then calls onDataSet, which
 * gives the list to the adapter and refreshes. On leave the loader is asked to stop and the leave
 * flag is set, so a cycle that has not loaded yet skips loading. Tapping a row sends the adapter's
 * item as "advice_data".
 */
package hu.jalbenex.bringapont.screen;

import ds.framework.data.CursorEntry;
import ds.framework.data.CursorEntryList;
import ds.framework.datatypes.Transport;
import ds.framework.screen.AbsScreen;
import ds.framework.screen.TabbedSubScreen;
import ds.framework.template.Template;
import ds.framework.widget.LaizyImage;
import ds.framework.widget.TemplateListAdapter;

import hu.jalbenex.bringapont.R;
import hu.jalbenex.bringapont.data.AdviceListLoader;
import hu.jalbenex.bringapont.io.AbsCommunicationThread;

/**
 * Advice list loaded on a background thread every time the screen is entered.
 */
public class AdviceListScreen extends TabbedSubScreen.TabScreen
{
	private AdviceAdapter mAdapter = new AdviceAdapter(this);
	private final LoaderThread mLoader;
	private final CursorEntryList mAdviceList;
	/**
	 * Read on the loader thread, set on enter and leave.
	 */
	private boolean leave = false;

	public AdviceListScreen(TabbedSubScreen tabbedContainerScreen)
	{
		super(tabbedContainerScreen, R.layout.advice_list);
		mForcedClearOnLeave = true;
		mLoader = new LoaderThread();
		mAdviceList = new CursorEntryList();
	}

	@Override
	protected Template.TItem[] defineTemplate()
	{
		return new Template.TItem[]{
				new Template.TItem(R.id.lv_list, mAdapter),
				new Template.TItem(R.id.lv_list, new Transport("advice_data", mAdapter), Template.ONITEMCLICK_TRANSPORT),
		};
	}

	@Override
	public void enter()
	{
		leave = false;
		// The same loader object is reset, then started, on every enter.
		mLoader.reset();
		mLoader.start();
		super.enter();
	}

	@Override
	public void onDataSet()
	{
		// The adapter gets the very list object the loader filled.
		mAdapter.setItems(mAdviceList);
		refresh();
		super.onDataSet();
	}

	@Override
	public void leave()
	{
		mLoader.requestInterrupt();
		leave = true;
		super.leave();
	}

	class AdviceAdapter extends TemplateListAdapter<CursorEntry>
	{
		public AdviceAdapter(AbsScreen in)
		{
			super(in, R.layout.advice_list_row);
		}

		@Override
		protected Template.TItem[] defineRowTemplate(CursorEntry r, int position)
		{
			AdviceListLoader.CursorAdviceEntry row = (AdviceListLoader.CursorAdviceEntry)r;
			return new Template.TItem[]{
					new Template.TItem(R.id.tv_title, row.title),
					new Template.TItem(R.id.tv_lead, row.lead),
					new Template.TItem(R.id.tv_date, row.date),
					new Template.TItem(R.id.iv_image, new LaizyImage(row.image, 0)),
					new Template.TItem(R.id.iv_image, row.image, Template.VISIBLE),
			};
		}
	}

	class LoaderThread extends AbsCommunicationThread
	{
		public LoaderThread()
		{
			super(false);
		}

		@Override
		protected boolean runCycle()
		{
			// When the screen is already left, nothing is loaded, but rows already in the list are
			// still tidied.
			if (!leave) new AdviceListLoader().loadList(mAdviceList);
			for (CursorEntry row : mAdviceList) {
				AdviceListLoader.CursorAdviceEntry entry = (AdviceListLoader.CursorAdviceEntry)row;
				// the service sends the string "null" for missing values
				if (entry.image.equals("null")) entry.image.reset();
				if (entry.lead.equals("null")) entry.lead.reset();
				// the newer of the two dates is shown, cut to "yyyy-MM-dd HH:mm" as in
				// CursorAdviceEntry.load()
				String date = entry.updateDate.get().compareTo(entry.createDate.get()) > 0 ? entry.updateDate.get() : entry.createDate.get();
				// After the "T" becomes a space, the first 16 characters are kept; a date shorter
				// than 16 characters throws StringIndexOutOfBoundsException.
				entry.date.set(date.replace("T", " ").substring(0, 16));
			}
			return true;
		}

		@Override
		public void onFinished()
		{
			onDataSet();
			super.onFinished();
		}
	}
}
