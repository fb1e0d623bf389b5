/*
 * Loads the news list into a shared CursorEntryList each time the tab is entered and shows it
 * through a row adapter; tapping a row transports it to news_data. enter restarts the loader
 * thread, whose runCycle fills and tidies the list and whose onFinished calls onDataSet to hand
 * the list to the adapter and refresh. leave requests an interrupt and raises the leave flag.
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
import hu.jalbenex.bringapont.data.NewsListLoader;
import hu.jalbenex.bringapont.io.AbsCommunicationThread;

public class NewsListScreen extends TabbedSubScreen.TabScreen
{
	private NewsAdapter mAdapter = new NewsAdapter(this);
	private final LoaderThread mLoader;
	private final CursorEntryList mNewsList;
	/**
	 * Checked by runCycle, so a cycle that starts after leave skips loading and only tidies the
	 * rows already in the list.
	 */
	private boolean leave = false;
	public NewsListScreen(TabbedSubScreen tabbedContainerScreen)
	{
		super(tabbedContainerScreen, R.layout.news_list);
		mForcedClearOnLeave = true;
		mLoader = new LoaderThread();
		mNewsList = new CursorEntryList();
	}

	@Override
	protected Template.TItem[] defineTemplate()
	{
		return new Template.TItem[]{
				new Template.TItem(R.id.lv_list, mAdapter),
				new Template.TItem(R.id.lv_list, new Transport("news_data", mAdapter), Template.ONITEMCLICK_TRANSPORT),
		};
	}
	 @Override
	 public void enter()
	 {
	 	leave = false;
	 	// The same loader object serves every visit, so it is reset before each start.
	 	mLoader.reset();
		mLoader.start();
		super.enter();
	 }
	 @Override
	 public void onDataSet()
	 {
		mAdapter.setItems(mNewsList);
		refresh();
		super.onDataSet();
	 }
	 @Override
	 public void leave()
	 {
			if (mLoader != null)
			{
	            mLoader.requestInterrupt();
	        	leave = true;
			}
	        super.leave();
	 }

	class NewsAdapter extends TemplateListAdapter<CursorEntry>
    {

        public NewsAdapter(AbsScreen in)
        {
            super(in, R.layout.news_list_row);
        }

        @Override
        protected Template.TItem[] defineRowTemplate(CursorEntry row, int position)
        {
            // Repeats the loader's cleanup for each row, turning the literal text null into a
            // reset value so it is neither shown nor passed to LaizyImage.
            if (((NewsListLoader.CursorNewsEntry)row).image.equals("null")) ((NewsListLoader.CursorNewsEntry)row).image.reset();
            if (((NewsListLoader.CursorNewsEntry)row).lead.equals("null")) ((NewsListLoader.CursorNewsEntry)row).lead.reset();
            return new Template.TItem[]{
                    new Template.TItem(R.id.tv_title, ((NewsListLoader.CursorNewsEntry)row).title),
                    new Template.TItem(R.id.tv_lead, ((NewsListLoader.CursorNewsEntry)row).lead),
                    new Template.TItem(R.id.tv_date, ((NewsListLoader.CursorNewsEntry)row).date),
                    new Template.TItem(R.id.iv_image, new LaizyImage(((NewsListLoader.CursorNewsEntry)row).image, 0)),
                    new Template.TItem(R.id.iv_image, ((NewsListLoader.CursorNewsEntry)row).image, Template.VISIBLE),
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
        protected boolean runCycle() {
        	if (!leave) new NewsListLoader().loadList(mNewsList);
        	for (CursorEntry row : mNewsList) {
        		NewsListLoader.CursorNewsEntry entry = (NewsListLoader.CursorNewsEntry)row;
        		// cut the timestamp down to "yyyy-MM-dd HH:mm"
        		if (!entry.date.isEmpty()) entry.date.set(entry.date.get().replace("T", " "));
        		// Checked again because the first check guards only the replace; substring keeps
        		// the first 16 characters of the text after T is replaced.
        		if (!entry.date.isEmpty()) entry.date.set(entry.date.get().substring(0,  16));
        		if (entry.image.equals("null")) entry.image.reset();
        		if (entry.lead.equals("null")) entry.lead.reset();
        	}
            return true;
        }

        @Override
        public void onFinished()
        {
            // onDataSet sets the adapter items and calls refresh before the base onFinished runs.
            onDataSet();
            super.onFinished();
        }
    }

}
