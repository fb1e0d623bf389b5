/*
 * ListView that accepts only a CursorEntryListAdapter and forwards loadItems to it, so callers can
 * refill the list from a CursorEntryListLoader through the view itself.
 */
package ds.framework.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.ListView;

import ds.framework.data.CursorEntry;
import ds.framework.data.CursorEntryListLoader;
import ds.framework.screen.Screen;

public class CursorEntryListView extends ListView {
	CursorEntryListAdapter mAdapter;
	
	public CursorEntryListView(Context context) {
		super(context);
	}
	
	public CursorEntryListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CursorEntryListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public void setAdapter(ListAdapter adapter) {
		try {
			mAdapter = (CursorEntryListAdapter) adapter;
		} catch(ClassCastException e) {
			throw new ClassCastException("Adapter must be a CursorEntryListAdapter!");
		} 
		
		super.setAdapter(mAdapter);
	}
	
	/**
	 * Needs setAdapter to have been called first; until then mAdapter is null and this call throws
	 * NullPointerException.
	 */
	public void loadItems(CursorEntryListLoader loader) {
		mAdapter.loadItems(loader);
	}
	
	/**
	 * The adapter is a non-static inner class, so each instance needs an enclosing
	 * CursorEntryListView. Subclasses still supply the row templates.
	 */
	abstract class CursorEntryListAdapter extends TemplateListAdapter<CursorEntry> {

		public CursorEntryListAdapter(Screen in, int rowResourceId) {
			super(in, rowResourceId);
		}
		
		/**
		 * The loader fills a new list, which replaces the shown one and redraws the view.
		 */
		protected void loadItems(CursorEntryListLoader loader) {
			setItems(loader.loadList());
		}
	}
}
