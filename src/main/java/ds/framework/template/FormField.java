package ds.framework.template;

import android.view.View;

import ds.framework.datatypes.Datatype;

/**
 * Binds a Datatype to a form view: save() copies the view's state into the Datatype and show()
 * copies the Datatype into the view. The field is itself a Datatype that reads and writes the one
 * it wraps, so it can be given wherever a Datatype is expected.
 */
public abstract class FormField<T> extends Datatype<T> {
	protected final Datatype<T> mData;
	/**
	 * Null until setFieldView, and save() and show() need it set.
	 */
	protected View mView;
	
	public FormField(Datatype<T> data) {
		mData = data;
	}
	
	public void setFieldView(View view) {
		mView = view;
	}
	
	public abstract void save();
	
	public abstract void show();
	
	@Override
	public int getType() {
		return mData.getType();
	}
	
	@Override
	public T get() {
		return mData.get();
	}
	
	@Override
	public void set(T value) {
		mData.set(value);
	}
	
	@Override
	public boolean isEmpty() {
		return mData.isEmpty();
	}
	
	@Override
	public void reset() {
		mData.reset();
	}
	
	@Override
	public boolean equals(Object o) {
		// Equality and hash both delegate to the wrapped Datatype, so the two stay consistent with
		// each other.
		return mData.equals(o);
	}
	
	@Override
	public int hashCode() {
		return mData.hashCode();
	}
	
	@Override
	public String toString() {
		return mData.toString();
	}
}
