package ds.framework.db;

/**
 * Conditions joined by AND or OR; toString() gives them in parentheses, or "" when empty.
 */
public class ConditionTree {
	public static final int AND = 1;
	public static final int OR = 2;
	
	private final StringBuilder mSql = new StringBuilder();
	
	public ConditionTree() {
	}
	
	public ConditionTree(Condition condition) {
		addCondition(AND, condition);
	}
	
	/**
	 * Joins the condition to the ones before it by relation (AND or OR); the relation of the first
	 * condition is not used.
	 */
	public ConditionTree addCondition(int relation, Condition condition) {
		// The relation is written only between conditions, so a tree of one condition ignores it.
		if(mSql.length() > 0)
			mSql.append(relation == OR ? " OR " : " AND ");
		mSql.append(condition.toString());
		return this;
	}
	
	@Override
	public String toString() {
		if(mSql.length() == 0)
			return "";
		// The parentheses keep an OR tree whole when DbQuery AND-s it with other filters: "(a=1 OR
		// b=2)".
		return "(" + mSql + ")";
	}
}
