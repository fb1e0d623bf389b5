package ds.framework.db;

/**
 * A table of the schema a Db creates: its name and its columns. JSONToDb reads the column types
 * to know how to bind the values of a JSON row.
 */
public class Table {
	
	public static class Column {
		public static final int TEXT = 0;
		public static final int INT = 1;
		public static final int BOOL = 8;
		/**
		 * The values are bits and combine: INT | PRIMARY_KEY is an integer key column.
		 */
		public static final int REAL = 0x10;
		/** The column is (part of) the primary key. */
		public static final int PRIMARY_KEY = 0x100;
		/** Not a column: its name is a child table holding "<table>_id". */
		public static final int JOIN = 0x10000;
		
		public final String name;
		/**
		 * Type bits: 1 int, 8 boolean, 0x10 double, none of these text; 0x100 primary key,
		 * 0x200 nullable (JSONToDb stores NULL for a missing or bad value), 0x10000 join column,
		 * 0x20000 join column whose rows JSONToDb does not rewrite per record.
		 */
		public final int type;
		
		public Column(String name, int type) {
			this.name = name;
			this.type = type;
		}
	}
	
	private final String mName;
	private final Column[] mColumns;
	
	public Table(String name, Column... columns) {
		mName = name;
		// The array is kept as given; Db creates the columns in this order.
		mColumns = columns;
	}
	
	public String getName() {
		return mName;
	}
	
	public Column[] getColumns() {
		return mColumns;
	}
	
	/**
	 * Returns null when the table has no column of this name.
	 */
	public Column getColumnByName(String name) {
		for(Column column: mColumns) {
			// Exact, case-sensitive match of the name.
			if(column.name.equals(name))
				return column;
		}
		return null;
	}
}
