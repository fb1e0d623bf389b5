package ds.framework.data;

import ds.framework.datatypes.Datatype;
import ds.framework.db.ConditionTree;

import java.util.HashMap;

public abstract class AbsCursorEntryLoader extends AbsDataLoader {
	
	public abstract HashMap<String, Datatype<?>> getFields();
	
	/**
	 * The query selects every key of getFields(), in HashMap iteration order, so column order is
	 * not fixed.
	 */
	protected void makeSelect() {
		HashMap<String, Datatype<?>> sFields = getFields();
		String[] sKeys = new String[sFields.size()];
		// use the fields that are loaded by the queried table
		int i = 0;
		for(String fieldKey : sFields.keySet()) {
			sKeys[i++] = fieldKey;
		}
		mQuery.select(sKeys);
	}
	
    //
    // Loading
    // 
	
    public void load() {
    	// The cursor is filled right after it is loaded, so subclasses get entries without a
    	// separate call.
    	super.load();
    	fill();
    }
    
	public void loadByCondition(ConditionTree condition) {
		// The base method's load() is the one above, which fills already.
		super.loadByCondition(condition);
	}
	
	/**
	 * The select list must be set before the base finalizeQuery runs, because the loaders map
	 * cursor columns by this order.
	 */
	@Override
	protected void finalizeQuery() {
		makeSelect();
		super.finalizeQuery();
	}
	
	protected abstract boolean fill(); 
}
