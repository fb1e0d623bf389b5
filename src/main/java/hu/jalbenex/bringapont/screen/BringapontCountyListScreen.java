/*
 * Shows a tab with a list of counties by title, filled in the background. Entering the tab resets
 * and starts a LoaderThread, which fills the shared mCountyList through CountyListLoader. When the
 * thread finishes, onDataSet hands that list to the adapter. Leaving asks the thread to stop and
 * sets the leave flag, which runCycle checks before loading. Tapping a row sends a
 * "bringapont_group" transport that carries the adapter.
 */
package hu.jalbenex.bringapont.screen;

import android.widget.ListView;

import ds.framework.data.CursorEntry;
import ds.framework.data.CursorEntryList;
import ds.framework.datatypes.Transport;
import ds.framework.screen.AbsScreen;
import ds.framework.screen.TabbedSubScreen;
import ds.framework.template.Template;
import ds.framework.template.Template.TItem;
import ds.framework.widget.TemplateListAdapter;

import hu.jalbenex.bringapont.R;
import hu.jalbenex.bringapont.data.CountyListLoader;
import hu.jalbenex.bringapont.io.AbsCommunicationThread;

public class BringapontCountyListScreen extends TabbedSubScreen.TabScreen
{
	private final CursorEntryList mCountyList;
	private final CountyAdapter mAdapter = new CountyAdapter(this);
	private final LoaderThread mLoader;
	/**
	 * This is volatile because enter and leave write it while the loader thread's runCycle reads
	 * it.
	 */
	private volatile boolean leave = false;
	
	public BringapontCountyListScreen(TabbedSubScreen in)
	{
		super(in,R.layout.list_on_gradient);
		mForcedClearOnLeave = true;
		mLoader = new LoaderThread();
		mCountyList = new CursorEntryList();
		
	}
	
	protected TItem[] defineTemplate()
	{
		return new TItem[]
		    	{
		    		new TItem(R.id.lv_list,mAdapter),
		    		
		    		new TItem(R.id.lv_list,new Transport("bringapont_group",mAdapter),Template.ONITEMCLICK_TRANSPORT)
		    	};
	}
	
	@Override
	public void enter()
	{
		// This is cleared before the loader starts again. Otherwise a flag left over from the last
		// leave would make runCycle skip the load.
		leave = false;
		mLoader.reset();
		mLoader.start();
		super.enter();
	}
	
	class CountyAdapter extends TemplateListAdapter<CursorEntry>
	{
		public CountyAdapter(AbsScreen in)
		{
			super(in, R.layout.bringapont_county_list_row);
		}

		@Override
		protected TItem[] defineRowTemplate(CursorEntry row, int position)
		{
			return new TItem[]
			    	{
			    		new TItem(R.id.tv_title,((CountyListLoader.CursorCountyEntry)row).title),
			    	};
		}
	}
	
	@Override
	public void onDataSet()
	{
		mAdapter.setItems(mCountyList);
		super.onDataSet();
	}
	
	@Override
	public void leave()
	{
		if(mLoader != null)
		{
			mLoader.requestInterrupt();
			leave = true;
		}
		super.leave();
	}
	
	@Override
	public void fill()
	{
		ListView lv = (ListView) findViewById(R.id.lv_list);
		// The header count check stops repeated fill calls from adding a second header to the same
		// ListView.
		if (lv.getHeaderViewsCount() == 0) lv.addHeaderView(inflate(R.layout.bringapont_county_list_header,lv));
		super.fill();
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
			CountyListLoader loader = new CountyListLoader();
			// When leave is set, the load is skipped but the cycle still returns true. The list
			// then keeps whatever it held before.
			if (!leave){
				loader.loadList(mCountyList);
			}
			
			return true;
		}
		
		public void onFinished() 
		{
			// This gives the filled list to the adapter once loading ends.
			onDataSet();
			super.onFinished();
		};
	}
	
}
