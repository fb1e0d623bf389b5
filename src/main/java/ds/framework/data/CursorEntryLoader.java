/*
 * Loads a single row into an entry supplied by the caller, either by id or as the first row of the
 * query. Each entry point stores the entry, initializes the query and loads it; fill then copies
 * the row and recycles. That recycle clears the entry's field map and drops the loader's cursor
 * and query.
 */
package ds.framework.data;

import android.util.Log;

import ds.framework.datatypes.Datatype;

import java.util.HashMap;

public abstract class CursorEntryLoader extends AbsCursorEntryLoader {
	private CursorEntry mEntry;
	

	
	public void loadEntry(CursorEntry entry) {
		mEntry = entry;
		
		initialize();
		
		// The id is read from the entry's own id field.
		loadById(mEntry.id.get());
	}
	
	public void loadEntry(CursorEntry entry, int id) {
		mEntry = entry;
		
		initialize();

		loadById(id);
	}
	
	public void loadFirst(CursorEntry entry) {
		mEntry = entry;
		
		initialize();
		loadFirst();
	}
	
	@Override
	public HashMap<String, Datatype<?>> getFields() {
		return mEntry.getFields();
	}
	
	
	@Override
	protected boolean fill() {
		boolean sRetVal = true;
		
		if (!mCursor.moveToFirst()) {
			// When no row matches, the loader is recycled and the entry keeps its previous values.
			sRetVal = false;
			recycle();
		} else {
			try {
				mEntry.fillFromCursor(mCursor, mQuery.getSelect());
			} catch(Exception ex) {
				Log.e("setFieldsFromCursor", ex.getMessage());
				sRetVal = false;
				recycle();
				return sRetVal;
			}
			
			recycle();
		}	
		
		return sRetVal;
	}
	
	@Override
	public void recycle() {
		// Releases the entry's field map before the cursor is closed by the base class.
		mEntry.recycle();
		mEntry = null;
		
		super.recycle();
	}
	
	@Override
	protected void finalizeQuery() {
		// A limit of 1 is applied only when the base query has no limit, so a limit that is
		// already set is kept.
		if (mQuery.getLimit() == null) {
			mQuery.setLimit(1);
		}
		
		super.finalizeQuery();
	}
	
}
