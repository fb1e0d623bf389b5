package ds.framework.db;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * The SQLite data base of an app: it owns the app's Tables and creates them with the data base.
 * The data base is opened on first use and again after close().
 */
public class Db extends SQLiteOpenHelper {
	private final Table[] mTables;
	
	public Db(Context context, String name, int version, Table... tables) {
		// A null CursorFactory gives the default cursors.
		super(context, name, null, version);
		mTables = tables;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		for(Table table: mTables) {
			// Runs only when the data base file is first created, and from onUpgrade.
			db.execSQL(getCreateSql(table));
		}
	}
	
	/**
	 * The data is a copy of the server's, so an upgrade recreates the tables empty.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for(Table table: mTables) {
			// Back quotes keep table names that are SQL keywords valid.
			db.execSQL("DROP TABLE IF EXISTS `" + table.getName() + "`");
		}
		onCreate(db);
	}
	
	private String getCreateSql(Table table) {
		ArrayList<String> columns = new ArrayList<String>();
		ArrayList<String> key = new ArrayList<String>();
		for(Table.Column column: table.getColumns()) {
			// join columns name child tables, not columns
			if((column.type & Table.Column.JOIN) != 0)
				continue;
			// INT and BOOL both become INTEGER; a column with no type bit is TEXT.
			if((column.type & (Table.Column.INT | Table.Column.BOOL)) != 0)
				columns.add("`" + column.name + "` INTEGER");
			else if((column.type & Table.Column.REAL) != 0)
				columns.add("`" + column.name + "` REAL");
			else
				columns.add("`" + column.name + "` TEXT");
			// Several key columns make one composite key, e.g. PRIMARY KEY (`a`, `b`), not one key
			// per column.
			if((column.type & Table.Column.PRIMARY_KEY) != 0)
				key.add("`" + column.name + "`");
		}
		if(key.size() > 0)
			columns.add("PRIMARY KEY (" + TextUtils.join(", ", key) + ")");
		return "CREATE TABLE `" + table.getName() + "` (" + TextUtils.join(", ", columns) + ")";
	}
	
	public void open() {
		// getWritableDatabase creates or upgrades the file, so onCreate or onUpgrade run here
		// rather than on the first query.
		getWritableDatabase();
	}
	
	/**
	 * Returns null for a table the schema does not hold.
	 */
	public Table getTableByName(String name) {
		for(Table table: mTables) {
			if(table.getName().equals(name))
				return table;
		}
		return null;
	}
	
	public Cursor rawQuery(String sql) {
		// The caller owns the cursor and must close it.
		return getWritableDatabase().rawQuery(sql, null);
	}
	
	public DatabaseUtils.InsertHelper getInsertHelper(String table) {
		return new DatabaseUtils.InsertHelper(getWritableDatabase(), table);
	}
	
	public void delete(String table, String where) {
		getWritableDatabase().delete(table, where, null);
	}
	
	/**
	 * Deletes every row of the table. VACUUM can't run inside a transaction, so pass false there.
	 */
	public void truncate(String table, boolean vacuum) {
		// A null where clause deletes every row.
		getWritableDatabase().delete(table, null, null);
		if(vacuum)
			vacuum();
	}
	
	public void vacuum() {
		getWritableDatabase().execSQL("VACUUM");
	}
	
	public void beginTransaction() {
		// Every begin needs a matching endTransaction, best in a finally; without
		// setTransactionSuccessful the changes are rolled back.
		getWritableDatabase().beginTransaction();
	}
	
	public void setTransactionSuccessful() {
		getWritableDatabase().setTransactionSuccessful();
	}
	
	public void endTransaction() {
		getWritableDatabase().endTransaction();
	}
}
