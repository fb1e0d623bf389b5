/*
 * Base for loaders that build a TableSelect, run it into a Cursor and keep that cursor. initialize
 * must run before any load, exists or filter call because it creates mQuery, and subclasses add
 * select columns through finalizeQuery. The loadById, loadFirst and loadByCondition helpers narrow
 * the query and then call load, which subclasses extend to fill entries. recycle closes the cursor
 * and drops the query, so initialize is needed again afterwards.
 */
package ds.framework.data;

import android.database.Cursor;

import ds.framework.db.ConditionTree;
import ds.framework.db.TableSelect;

public abstract class AbsDataLoader {	
	protected abstract TableSelect createBaseQuery();

	protected TableSelect mQuery;
	protected Cursor mCursor;
	
	public void initialize() {
		mQuery = createBaseQuery();
		finalizeQuery();
	}
	
	public Cursor getCursor() {
		return mCursor;
	}
	
	public Cursor getLoadedCursor() {
		load();
		return mCursor;
	}
	
	public TableSelect getQuery() {
		return mQuery;
	}
	
	protected void finalizeQuery() {
		
	}
	
    public void load() {
    	// The cursor of an earlier load is closed before it is replaced.
    	if(mCursor != null) {
    		mCursor.close();
    	}
    	mCursor = mQuery.select();
    }
    
    public boolean exists() {
    	// The limit of 1 stays on the shared query and also applies to any later load.
    	mQuery.setLimit(1);
    	return mQuery.count() > 0;
    }
	
	public void loadById(int id) {
		mQuery.filterById(id);
		load();
	}
	
	public void loadFirst() {
		mQuery.setLimit(1);
		load();
	}

	public void loadByCondition(ConditionTree condition) {
		mQuery.filter(condition);
		load();
	}
	
	public void recycle() {
		if(mCursor != null) {
			mCursor.close();
			mCursor = null;
		}
		
		mQuery = null;
	}
}
