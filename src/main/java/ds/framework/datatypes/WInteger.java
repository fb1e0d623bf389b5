/*
 * Integer holder with type code 0 and locked stepping.
 */
package ds.framework.datatypes;

public class WInteger extends Datatype<Integer> {

	public WInteger() {
	}
	
	public WInteger(int value) {
		super(value);
	}

	@Override
	public int getType() {
		return 0;
	}
	
	/**
	 * Needs a set value: unboxing null throws.
	 */
	public synchronized void inc() {
		mValue++;
	}
	
	public synchronized void dec() {
		mValue--;
	}
}
