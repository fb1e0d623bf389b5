/*
 * Fills an entry's declared fields from the current row of a Cursor by matching each selected
 * column name to a field key. fillFromCursor stores the cursor and the column array, then fill
 * copies the values by column index. recycle then drops both references and the field map.
 */
package ds.framework.data;

import android.database.Cursor;

import ds.framework.datatypes.Datatype;
import ds.framework.datatypes.WInteger;

import java.util.HashMap;

public abstract class CursorEntry extends Entry {
	
	public final WInteger id = new WInteger();
	
	protected Cursor mCursor;
	protected String[] mColumns; 

    public void fillFromCursor(Cursor cursor, String[] columns) {
    	mCursor = cursor;
    	mColumns = columns;
    	fill();
    }

	@Override
	public void fill() {
		HashMap<String, Datatype<?>> fields = getFields();
		 
		// Column i is read from cursor column i, so the names must be in the same order as the
		// select.
		int sF = mColumns.length;
		
		for(int i=0;i<sF;i++) {
			// Columns that have no matching field are skipped.
			if(fields.containsKey(mColumns[i])) {				
				fillFieldFromCursor(fields, i);
			}
		}
		
		// Clearing the map here means the next getFields call runs defineFields again.
		recycle();
	}
	
	protected void fillFieldFromCursor(HashMap<String, Datatype<?>> fields, int columnIndex) {
		Datatype<?> DT = fields.get(mColumns[columnIndex]);
		
		// type codes: 0 int, 2 boolean, 3 floating point, anything else string
		switch (DT.getType()) {
		case 0 :
			((Datatype<Integer>)DT).set(mCursor.getInt(columnIndex));
			break;
		case 2 :
			((Datatype<Boolean>)DT).set(mCursor.getInt(columnIndex) > 0);
			break;
		case 3 :
			((Datatype<Double>)DT).set(mCursor.getDouble(columnIndex));
			break;
		default :
			((Datatype<String>)DT).set(mCursor.getString(columnIndex));
		}
	}
	
	@Override
	public void recycle() {
		super.recycle();

		// The cursor is only dropped here and not closed; the loader closes it.
		mCursor = null;
		mColumns = null;
	}

}
