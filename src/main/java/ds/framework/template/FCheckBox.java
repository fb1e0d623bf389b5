package ds.framework.template;

import android.widget.CheckBox;

import ds.framework.datatypes.Datatype;

/**
 * Binds a Datatype to a CheckBox: the box is checked when the value equals checked, and saving
 * stores checked or unchecked.
 */
public class FCheckBox<T> extends FormField<T> {
	private final T mChecked;
	private final T mUnchecked;
	
	public FCheckBox(Datatype<T> data, T checked, T unchecked) {
		super(data);
		mChecked = checked;
		mUnchecked = unchecked;
	}
	
	@Override
	public void save() {
		mData.set(((CheckBox) mView).isChecked() ? mChecked : mUnchecked);
	}
	
	/**
	 * mChecked must not be null. An empty value, or any value other than checked, shows as
	 * unchecked.
	 */
	@Override
	public void show() {
		((CheckBox) mView).setChecked(mChecked.equals(mData.get()));
	}
}
