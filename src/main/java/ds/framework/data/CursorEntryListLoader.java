/*
 * Turns the rows of a table query into CursorEntry objects or, in id mode, into an int array of
 * ids. Each public load sets the mode, calls initialize, where makeSelect picks the columns for
 * that mode, then load, which reaches fill, and then recycle. In fill, a null mList switches to
 * reading ids.
 */
package ds.framework.data;

import android.util.Log;

import ds.framework.datatypes.Datatype;

import java.util.HashMap;

public abstract class CursorEntryListLoader extends AbsCursorEntryLoader {
	
	public abstract CursorEntry getRowEntry();

	private int[] mIdList;
	private CursorEntryList mList;
	
	/**
	 * makeSelect reads this during initialize, so it must be set before initialize is called.
	 */
	boolean mLoadingIds;
	
	public CursorEntryList loadList() {
		mLoadingIds = false;
		CursorEntryList list = new CursorEntryList();
		mList = list;
		
		initialize();
		load();
		recycle();
		// The local reference is returned because recycle, including the one in fill for an empty
		// result, nulls mList.
		return list;
	}
	
	public int[] loadIdList() {
		mLoadingIds = true;
		initialize();
		load();
   
    	// The array is taken before recycle nulls mIdList.
    	int[] list = mIdList;
		recycle();
		return list;
	}
	
	public void loadList(CursorEntryList list) {
		loadList(list, false);
	}
	
	public void loadList(CursorEntryList list, boolean append) {
		mLoadingIds = false;
		mList = list;
		
		initialize();
		// Without append, the list is cleared only after initialize and before any row is added.
		if(!append) {
			mList.clear();
		}
		load();
		recycle();
	}
	
	@Override
	public boolean exists() {
		// Builds a fresh query on every call; that query is not recycled afterwards.
		initialize();
		return super.exists();
	}
	
	@Override
	public void recycle() {
		super.recycle();
		mIdList = null;
		mList = null;
	}
	
	@Override
	public HashMap<String, Datatype<?>> getFields() {
		return getRowEntry().getFields();
	}
	
	
	/**
	 * Returns the number of elements in this table that satisfy the query, using limit and filter.
	 */
	public int countByQuery() {
		return countByQuery(false);
	}
	
	/**
	 * Returns the number of elements in this table that satisfy the query. If withoutLimitAndFilter is true, limit and filter are ignored.
	 */
	public int countByQuery(boolean withoutLimitAndFilter) {
		// After a load has recycled the loader, mQuery is null, so the query is rebuilt on demand.
		if (mQuery == null) { 
			initialize();
		}
		
		return mQuery.count(withoutLimitAndFilter);
	}
	
	protected boolean fill() {				
		if (mList == null) { // loadIDs
			return fillIds();
		}

		// An empty result recycles the loader and returns true, leaving the list as it was.
		if (!mCursor.moveToFirst()) {
			recycle();
		} else {
			
			do {
				// Each row adds whatever getRowEntry returns, so distinct entries require a new
				// instance on each call.
				CursorEntry entry = getRowEntry();
				try {
					entry.fillFromCursor(mCursor, mQuery.getSelect());
				} catch (Exception E) {
					Log.e("setFieldsFromCursor", ": " + E.getMessage());
					entry.recycle();
					// Entries added before the failing row stay in the list, and false is
					// returned.
					recycle();
					return false;
				}
			
				mList.add(entry);
			} while (mCursor.moveToNext());
			
			return true;
		}
		
		return true;
	}
	
	protected boolean fillIds() {
		mCursor.moveToFirst();
		
		int count = mCursor.getCount();
		mIdList = new int[count];
		for (int i = 0; i < count; i++) {
			// Column 0 is the single id column that makeSelect selects in id mode.
			mIdList[i] = mCursor.getInt(0);
			mCursor.moveToNext();
		}
		return true;
	}
	
	protected void makeSelect() {
		if (!mLoadingIds) {
			super.makeSelect();
		} else {
			// Subclasses supply the column name through getIdFieldName.
			mQuery.select(getIdFieldName());
		}
	}
	
	protected String getIdFieldName() {
		return null;
	}
	
}
