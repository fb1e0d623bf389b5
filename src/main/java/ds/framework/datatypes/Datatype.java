package ds.framework.datatypes;

/**
 * Mutable value holder that screens bind by reference into templates, entries and forms.
 * Type codes: 0 int, 1 string, 2 boolean, 3 double.
 */
public abstract class Datatype<T> {
	
	protected T mValue;
	
	public Datatype() {
	}
	
	public Datatype(T value) {
		mValue = value;
	}

	public abstract int getType();
	
	public T get() {
		return mValue;
	}
	
	public void set(T value) {
		mValue = value;
	}
	
	public boolean isEmpty() {
		return mValue == null;
	}
	
	public void reset() {
		mValue = null;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof Datatype) {
			// Another holder compares by its value, so a WString equals the String it holds.
			o = ((Datatype<?>)o).get();
		}
		return mValue == null ? o == null : mValue.equals(o);
	}
	
	@Override
	public int hashCode() {
		return mValue == null ? 0 : mValue.hashCode();
	}
	
	@Override
	public String toString() {
		// An empty holder prints as "" rather than "null", so a bound template shows nothing.
		return mValue == null ? "" : String.valueOf(mValue);
	}
}
