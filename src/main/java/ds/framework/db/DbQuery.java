package ds.framework.db;

import android.database.Cursor;
import android.text.TextUtils;

import ds.framework.Global;

import java.util.ArrayList;

/**
 * A SELECT on mTable: the selected columns, AND-ed filters, an order and a limit.
 */
public class DbQuery {
	/**
	 * mTable is never assigned here; subclasses set it.
	 */
	protected Db mDb;
	protected String mTable;
	private String[] mSelect;
	/**
	 * Holds Conditions and ConditionTrees; only their toString() is used.
	 */
	private final ArrayList<Object> mFilters = new ArrayList<Object>();
	private String mOrderBy;
	private Integer mLimit;
	
	/**
	 * Works on the global data base.
	 */
	public DbQuery() {
		this(Global.db);
	}
	
	public DbQuery(Db db) {
		mDb = db;
	}
	
	/**
	 * Columns of the result, in this order; none selected means all.
	 */
	public void select(String[] columns) {
		mSelect = columns;
	}
	
	public void select(String column) {
		mSelect = new String[] { column };
	}
	
	public String[] getSelect() {
		return mSelect;
	}
	
	public void filter(Condition condition) {
		mFilters.add(condition);
	}
	
	public void filter(ConditionTree conditionTree) {
		mFilters.add(conditionTree);
	}
	
	/**
	 * Drops the filters; columns, order and limit stay.
	 */
	public void reset() {
		mFilters.clear();
	}
	
	public void orderBy(String column) {
		orderBy(column, true);
	}
	
	/**
	 * Orders by column after any earlier order; asc false gives descending order.
	 */
	public void orderBy(String column, boolean asc) {
		String order = column + (asc ? " ASC" : " DESC");
		// orderBy("a"); orderBy("b", false) gives "a ASC, b DESC".
		mOrderBy = mOrderBy == null ? order : mOrderBy + ", " + order;
	}
	
	/**
	 * The order used when none is given.
	 */
	public String defaultOrderBy() {
		return "id";
	}
	
	public void setLimit(int limit) {
		mLimit = limit;
	}
	
	/**
	 * Null when no limit is set.
	 */
	public Integer getLimit() {
		return mLimit;
	}
	
	public Cursor select() {
		StringBuilder sql = new StringBuilder("SELECT ");
		sql.append(mSelect == null ? "*" : TextUtils.join(", ", mSelect));
		sql.append(" FROM ").append(mTable);
		appendWhere(sql);
		// ORDER BY is always written; without orderBy() calls defaultOrderBy() is used.
		sql.append(" ORDER BY ").append(mOrderBy == null ? defaultOrderBy() : mOrderBy);
		appendLimit(sql);
		return mDb.rawQuery(sql.toString());
	}
	
	/**
	 * Counts the rows the query gives, with its filters and limit.
	 */
	public int count() {
		return count(false);
	}
	
	/**
	 * Counts the rows the query gives; with withoutLimitAndFilter every row of the table.
	 */
	public int count(boolean withoutLimitAndFilter) {
		StringBuilder sql = new StringBuilder("SELECT COUNT(*) FROM ");
		if(withoutLimitAndFilter) {
			sql.append(mTable);
		} else {
			// The subquery applies filters and LIMIT before counting; a LIMIT on COUNT(*) itself
			// would only limit its one result row. LIMIT 10 on 25 matching rows counts 10.
			sql.append("(SELECT 1 FROM ").append(mTable);
			appendWhere(sql);
			appendLimit(sql);
			sql.append(")");
		}
		Cursor cursor = mDb.rawQuery(sql.toString());
		try {
			// COUNT always returns exactly one row, so moveToFirst finds it.
			cursor.moveToFirst();
			return cursor.getInt(0);
		} finally {
			cursor.close();
		}
	}
	
	private void appendWhere(StringBuilder sql) {
		String filter;
		boolean first = true;
		for(Object f: mFilters) {
			filter = f.toString();
			// an empty ConditionTree filters nothing
			if(filter.length() == 0)
				continue;
			// Filters are always AND-ed; put OR conditions into a ConditionTree.
			sql.append(first ? " WHERE " : " AND ").append(filter);
			first = false;
		}
	}
	
	private void appendLimit(StringBuilder sql) {
		if(mLimit != null)
			sql.append(" LIMIT ").append(mLimit);
	}
}
