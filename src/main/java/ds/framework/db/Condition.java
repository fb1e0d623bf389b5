package ds.framework.db;

/**
 * One SQL condition; toString() gives the fragment.
 */
public class Condition {
	private final String mSql;
	
	/**
	 * field=value
	 */
	public Condition(String field, int value) {
		// The value is an int, so it needs no quoting: ("id", 5) gives "id=5".
		mSql = field + "=" + value;
	}
	
	/**
	 * field IN(values)
	 */
	public Condition(String field, int[] values) {
		// ("id", {1, 2, 3}) gives "id IN(1,2,3)"; ints need no quoting.
		StringBuilder sql = new StringBuilder(field).append(" IN(");
		for(int at=0; at<values.length; at++) {
			if(at > 0)
				sql.append(",");
			sql.append(values[at]);
		}
		mSql = sql.append(")").toString();
	}
	
	/**
	 * field operator value, where value is SQL as given, quotes included, e.g.
	 * ("county", "LIKE", "'Pest'").
	 */
	public Condition(String field, String operator, String value) {
		mSql = field + " " + operator + " " + value;
	}
	
	@Override
	public String toString() {
		return mSql;
	}
}
