/*
 * Collects per-table JSON rows to insert and per-table ids to delete, then applies them inside one
 * database transaction. insert and delete fill mInsertData and mDeleteIds, which are indexed in
 * parallel with mTables; mTables is filled once from the keys of the first JSON object passed in
 * and is reused afterwards. process takes Semaphor.DBSemaphor, optionally truncates, runs
 * bulkReplace for each table's rows and then the deletions, and marks the transaction successful
 * only if none of these throw. For rows that carry an id, bulkReplace also rewrites their rows in
 * joined tables recursively. Listeners can rewrite rows, values and delete ids.
 */
package ds.framework.db;

import android.database.DatabaseUtils;
import android.database.SQLException;
import android.util.Log;

import ds.framework.Semaphor;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for inserting JSON objects to DB (even with related records)
 */
public class JSONToDb {
	public static final int INSERT = 0;
	public static final int DELETE = 1;
	
	Db mDb;
	private String[] mTables;
	/**
	 * Holds one array of row objects per entry of mTables, at the same index; an entry stays null
	 * when that table's key is not an array.
	 */
	private JSONObject[][] mInsertData;
	/**
	 * Holds the ids to delete, indexed like mTables and filled by delete(JSONObject).
	 */
	int[][] mDeleteIds;
	private BeforeValueInsertListener mBeforeValueInsertListener;
	private BeforeRowInsertListener mBeforeRowInsertListener;

	public JSONToDb(Db db) {
		mDb = db;
	}
	
	
	public void insert(JSONObject data) {
		// Table names are set only on the first call, so later data must use the same keys in the
		// same order for the indices to line up.
		setTableNames(data);
		int sT = mTables.length;
		mInsertData = new JSONObject[sT][];
		JSONArray row;
		for(int sD,at=0;at<sT; at++) {
			try { row = data.getJSONArray( mTables[at] ); } 
			catch(JSONException e) { continue; }
			sD = row.length();
			mInsertData[at] = new JSONObject[ sD ];
			// Fills the array from the last index down; an element that is not an object leaves a
			// null slot.
			for(sD--;sD >= 0; sD--) {
				try { 
					mInsertData[at][ sD ] = row.getJSONObject( sD );
				}catch(JSONException e) {
					continue;
				}
			}
		}
	}
	
	
	
	public void delete(JSONObject data) throws JSONException {
		setTableNames(data);
		int sT = mTables.length;
		mDeleteIds = new int[ sT ][];
		for(int sD,at=0;at<sT; at++) {
			// Unlike insert, a table key that is not an array throws here and aborts the whole
			// call.
			JSONArray rows = data.getJSONArray( mTables[at] );
			sD = rows.length(); 
			mDeleteIds[at] = new int[ sD ];
			for(sD--;sD >=0;sD--) {
				// Each element must be an object with an integer id.
				mDeleteIds[at][sD] = rows.getJSONObject(sD).getInt("id");
			}
		}
	}
	
	
	public void process() throws JSONException, InterruptedException{
		process(false, false);
	}
	
	public void process(boolean vacuum) throws JSONException, InterruptedException{
		process(false, vacuum);
	}
	
	/**
	 * The steps run in a fixed order: truncate, insert, then delete. Ids deleted in the same run
	 * are therefore removed even if they were just inserted.
	 */
	public void process(boolean truncate, boolean vacuum) throws JSONException, InterruptedException{
		int at, sT = mTables.length;
		if(mDb != null) {
			synchronized(Semaphor.DBSemaphor) {
				mDb.beginTransaction();
				try {
					
					if(truncate) {
						for(at=0; at<sT; at++) {
							mDb.truncate(mTables[at], false);
						}
					}
				
					
					if(mInsertData != null) {
						for(at=0; at<sT; at++) {
							if(mInsertData[at] == null || mInsertData[at].length == 0 )
								continue;
							bulkReplace(mTables[at], mInsertData[at]);
						}
					}
					
					if(mDeleteIds != null) {
						for(at=0; at<sT; at++) {
							// mDeleteIds[at] is never null here, because delete(JSONObject) fills
							// every table slot or throws.
							if(mDeleteIds[at].length == 0)
								continue;
							delete(mTables[at], mDeleteIds[at]);
						}
					}
					
					// This line is reached only when every step completed without throwing.
					mDb.setTransactionSuccessful();
					
				} catch(SQLException se) {
					throw se;
				} catch(JSONException je) {
					throw je;
				} catch(IllegalStateException ie) {
					throw ie;
				}finally {
					// This runs on failure too, and the vacuum happens after the transaction ends
					// whether or not it succeeded.
					mDb.endTransaction();
					if(vacuum)
						mDb.vacuum();
				}
			}
		}
	}
	
	
	public void bulkReplace(String tableName, JSONObject row[]) throws JSONException, InterruptedException{
		// The first row's keys decide which columns are bound for every row, so keys that appear
		// only in later rows are ignored.
		if(row.length == 0 || row[0] == null)
			return;
		DatabaseUtils.InsertHelper ih = mDb.getInsertHelper(tableName);
		Table.Column col;
		int atC = 0, 
			sC = row[0].length(), 
			id = -1, sJT;
		int [] columnPositions = new int[sC];
		Table.Column columns[] = new Table.Column[sC];
		Object value;
		String joinedTables[];
		Iterator<?> columnNames = row[0].keys();
		int sType;
		Table table = mDb.getTableByName(tableName);
		if(table == null) 
			return;
		Table.Column tableColumns[];
		tableColumns = table.getColumns();
		joinedTables = new String[tableColumns.length];
		sJT =0;
		for(Table.Column column: tableColumns) { // collect joined tables whose rows get replaced per record
			if( (column.type & Table.Column.JOIN) > 0 && (column.type & 0x20000) == 0 )
				joinedTables[sJT++] = column.name;
		}
		while(columnNames.hasNext()) {
			col = table.getColumnByName( columnNames.next().toString() );
			// Unknown keys and join columns are skipped, so atC ends as the count of columns
			// actually bound.
			if(col == null || (col.type & Table.Column.JOIN) > 0)
				continue;
			columns[atC] = col;
			columnPositions[atC] = ih.getColumnIndex( columns[atC].name );
			atC++;
		}
		try {
			for(JSONObject r: row) {

				// The interrupt is checked once per row so a long import can be stopped; the
				// finally still closes the InsertHelper.
				if(Thread.interrupted())
					throw new InterruptedException();
				if(mBeforeRowInsertListener != null)
					r = mBeforeRowInsertListener.beforeRowInsert(tableName, r);
				ih.prepareForReplace();
				// id is reset for each row, so related records are handled only for rows that
				// carry an id column.
				id = -1;
				for(int at = 0;at < atC;at++) {
					value = null;
					try {
						// A missing key in a column whose type has bit 0x200 set is stored as NULL
						// instead of failing.
						if(r.has(columns[at].name) == false && (columns[at].type & 0x200) > 0 ) {
							ih.bindNull (columnPositions[at] );
							continue;
						}
						if( (columns[at].type & Table.Column.INT) > 0) {
							sType = 1;
							try {
								// Integer columns accept numbers or numeric strings, and an empty
								// string becomes 0: for example "" gives 0 and "42" gives 42.
								value = r.getInt( columns[at].name );
							} catch(JSONException e) {
								value = r.getString( columns[at].name );
								if( ((String)value).length() == 0)
									value = 0;
								else 
									value = Integer.parseInt( (String)value);
							}
							if(columns[at].name.equals("id")) 
								id = (Integer)value;
						
						}
						else if( (columns[at].type & Table.Column.BOOL) > 0) {
							sType = 8;
							value = r.getInt( columns[at].name );
						}
						else if( (columns[at].type & Table.Column.REAL) > 0) {
							sType = 16;
							try {
								value = r.getDouble(columns[at].name);
							}catch(JSONException e) {
								// An empty string in a real column becomes 0.0; any other
								// non-number rethrows into the outer catch.
								if( r.getString(columns[at].name).length() != 0) {
									throw e;
								}
								else {
									value = 0.0;
									ih.bind(columnPositions[at], 0);
								}
							}						
						} 
						else {
							sType = 2;
							value = r.getString( columns[at].name ).trim();
						}
						if(mBeforeValueInsertListener != null) {
							try{
								// The listener may replace the value. If it throws, string columns
								// fall back to an empty string, while other types go to the outer
								// catch.
								value = mBeforeValueInsertListener.beforeInsert(tableName, columns[at].name, value);
							} catch(Exception e) {
								Log.e("OnValueInsertListener", "Bad value! (" + e.getMessage() +")");
								if(sType != 2)
									throw e;
								value = "";
							}
						}
						// sType picks the bind overload, so the listener's value must keep the
						// matching type or the cast fails into the outer catch.
						switch(sType) {
							case 1:
								ih.bind(columnPositions[at], (Integer)value);
								break;
							case 8:
								// BOOL columns are bound as true for any nonzero integer.
								ih.bind(columnPositions[at], (Integer)value != 0);
								break;
							case 16:
								ih.bind(columnPositions[at], (Double)value);
								break;
							default:
								ih.bind(columnPositions[at],  (String)value);
								break;
						}
					} catch(Exception e) {
						// bad or missing value: store NULL if the column allows it
						if( (columns[at].type & 0x200) > 0) {
							ih.bindNull(columnPositions[at]);
							continue;
						}
						// Otherwise the row is still executed and the problem is only logged.
						String valueStr = "unknown";
						try { valueStr = String.valueOf(value); } 
						catch(Exception ee){}
					   	Log.e("Bad data format","table: " + tableName + " / column: " + columns[at].name + " / value: " + valueStr);
					   	Log.e("Bad data format - row verson",  r.toString());
					}	
				}
				// A failed execute is logged, not thrown, so the transaction can still commit.
				if(ih.execute() == -1)
					Log.e("Execute error", "table: " + tableName);
				// czy są related records?
				if(id != -1){
					for(int at = 0; at<sJT; at++) {
						synchronized(Semaphor.DBSemaphor) {
							// Existing related rows for this id are removed first, so a row
							// without the joined key ends up with none.
							mDb.delete( joinedTables[at], "`" + tableName + "_id`=" + id);
						}
						JSONArray relatedArray;
						try { relatedArray = r.getJSONArray(joinedTables[at]);
						} catch (JSONException je) {
							continue;
						}
						int fSum = relatedArray.length();
						JSONObject relatedObject[] = new JSONObject[fSum];
						for(--fSum;fSum >= 0; fSum--) {
							relatedObject[fSum] = relatedArray.getJSONObject(fSum);
							// Each child gets the foreign key <table>_id; for example, an orders
							// row with id 7 gives its children orders_id=7. The children are then
							// written by this same method.
							relatedObject[fSum].put(tableName + "_id", id);
						}
						bulkReplace(joinedTables[at], relatedObject);
					}
				}
			
			
			}
		} finally {
			ih.close();
		}
	}
	
	/**
	 * Deletes the rows with the given ids, plus the rows in each JOIN-typed column's table whose
	 * <table>_id matches one of those ids.
	 */
	public void delete(String tableName, int[] ids) {
		Table table;
		Table.Column[] columns;
		
		if(mBeforeValueInsertListener != null)
			ids = mBeforeValueInsertListener.beforeDelete(tableName, ids);
		synchronized(Semaphor.DBSemaphor) {
			mDb.delete(tableName, new Condition("id", ids).toString());
		}
		table = mDb.getTableByName(tableName);
		columns = table.getColumns();
		for(Table.Column column: columns) {
			if((column.type & Table.Column.JOIN) != 0) {
				synchronized(Semaphor.DBSemaphor) {
					mDb.delete(column.name, new Condition(tableName + "_id", ids).toString());
				}
			}
		}
	}
	
	/**
	 * Keeps the first set of names; later calls with other keys do not update it.
	 */
	private void setTableNames(JSONObject data) {
		if(mTables == null) {
			mTables = new String[ data.length() ];
			Iterator<?> tableNames = data.keys();
			int at = 0;
			while(tableNames.hasNext()) {
				mTables[at++] = tableNames.next().toString();
			}
		}
	}
	/*
	 * Get Table names that are taking inserted data
	 */
	public String[] getTableNames() {
		return mTables;
	}
	
	
	/*
	 * On-Field before insert listener
	 */
	public static interface BeforeValueInsertListener {		
		/**
		 * Returns the value to bind, which may be a replacement.
		 */
		Object beforeInsert(String tableName, String columnName, Object value);
		/**
		 * Returns the ids that are actually deleted.
		 */
		int[] beforeDelete(String tableName, int[] ids);
	}
	
	public static interface BeforeRowInsertListener {
		JSONObject beforeRowInsert(String tableName, JSONObject row);
	}
	
	public void setBeforeValueInsertListener(BeforeValueInsertListener listener) {
		mBeforeValueInsertListener = listener;
	}
	
	public void setBeforeRowInsertListener(BeforeRowInsertListener listener) {
		mBeforeRowInsertListener = listener;
	}
	
}
