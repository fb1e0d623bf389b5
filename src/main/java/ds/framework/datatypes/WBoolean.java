package ds.framework.datatypes;

public class WBoolean extends Datatype<Boolean> {

	public WBoolean() {
	}
	
	@Override
	public int getType() {
		return 2;
	}
	
	public void set(boolean value) {
		mValue = value;
	}
}
