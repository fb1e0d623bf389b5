/*
 * Builds the table part of a DbQuery for one table, optionally aliased, and appends JOIN clauses
 * onto mTable as text. When an alias is set, the default ordering and the id filter are qualified
 * with it, so they stay unambiguous after joins.
 */
package ds.framework.db;

public class TableSelect extends DbQuery {
	String mAlias;
	
	public TableSelect(String tableName) {
		mTable = tableName;
		mAlias = null;
	}
	
	public TableSelect(String tableName, String alias) {
		// mTable becomes, for example, "items AS i", and the alias is kept for qualifying columns.
		mTable = tableName + " AS " + alias;
		mAlias = alias;
	}
	
	public TableSelect( Db db, String tableName) {
		super(db);
		mTable = tableName;
		mAlias = null;
	}

	public TableSelect(Db db, String tableName, String alias) {
		super(db);
		mTable = tableName + " AS " + alias;
		mAlias = alias;
	}
	
	public void join(String table, String alias, String joinType, Condition condition) {
		join(table, alias, joinType, new ConditionTree( condition) );
	}
	
	public void join(String table, String alias, String joinType, ConditionTree conditionTree) {
		
		if(alias != null)
			table += " AS " + alias;
		String join = (joinType != null && joinType.length() > 0 ? joinType + " " : "") + "JOIN ";
		// Each call appends, so joins build up in call order, as in "items AS i LEFT JOIN tags AS
		// t ON ..."; a null tree gives a join without ON.
		mTable = mTable + " " + join + table + (conditionTree == null ? "" :  " ON " + conditionTree.toString());
	}
	
	
	@Override
	public String defaultOrderBy() {
		if(mAlias != null)
			return mAlias + "." +  super.defaultOrderBy();
		
		return super.defaultOrderBy();
	}
	
	public void filterById(int id) {
		reset();
		if(mAlias != null)
			filter(new Condition(mAlias + ".id", id) );
		else
			filter(new Condition("id", id) );
	}
}
