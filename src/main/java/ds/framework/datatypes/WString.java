/*
 * String holder with type code 1 that counts "" as empty, not only null.
 */
package ds.framework.datatypes;

public class WString extends Datatype<String> {

	public WString() {
	}
	
	public WString(String value) {
		super(value);
	}

	@Override
	public int getType() {
		return 1;
	}
	
	@Override
	public boolean isEmpty() {
		return mValue == null || mValue.length() == 0;
	}
	
	/**
	 * Null counts as length 0.
	 */
	public int length() {
		return mValue == null ? 0 : mValue.length();
	}
}
