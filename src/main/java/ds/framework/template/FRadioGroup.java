package ds.framework.template;

import android.widget.RadioButton;
import android.widget.RadioGroup;

import ds.framework.datatypes.Datatype;

/**
 * Binds an Integer Datatype to a RadioGroup: the value is the index of the checked child, -1 when
 * none is checked.
 */
public class FRadioGroup<T> extends FormField<T> {
	
	public FRadioGroup(Datatype<T> data) {
		super(data);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void save() {
		RadioGroup group = (RadioGroup) mView;
		// With nothing checked the id is -1, findViewById finds no view, and indexOfChild gives
		// -1. The index counts every child, not only the RadioButtons.
		mData.set((T) Integer.valueOf(group.indexOfChild(group.findViewById(group.getCheckedRadioButtonId()))));
	}
	
	/**
	 * An empty value or an index without a child clears the check.
	 */
	@Override
	public void show() {
		RadioGroup group = (RadioGroup) mView;
		Integer index = (Integer) mData.get();
		// getChildAt returns null for an index out of range, which fails the instanceof and clears
		// the check.
		if (index != null && group.getChildAt(index) instanceof RadioButton) {
			group.check(group.getChildAt(index).getId());
		} else {
			group.clearCheck();
		}
	}
}
