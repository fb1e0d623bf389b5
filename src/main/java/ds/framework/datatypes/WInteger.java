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
	
	public void set(int value) {
		mValue = value;
	}
	
	public synchronized void inc() {
		mValue = mValue == null ? 1 : mValue + 1;
	}
	
	public synchronized void dec() {
		mValue = mValue == null ? -1 : mValue - 1;
	}
}
