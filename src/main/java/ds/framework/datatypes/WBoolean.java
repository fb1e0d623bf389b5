package ds.framework.datatypes;

public class WBoolean extends Datatype<Boolean> {

	/**
	 * Starts false, so a new flag can be toggled at once.
	 */
	public WBoolean() {
		super(false);
	}
	
	@Override
	public int getType() {
		// The boolean type code, as listed in Datatype.
		return 2;
	}
}
