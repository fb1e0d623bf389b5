package ds.framework.template;

import ds.framework.screen.AbsScreen;

import java.util.ArrayList;

/**
 * The form fields a screen's template has bound to views. save() copies every view into its
 * Datatype, show() copies the Datatypes back into the views.
 */
public class Form {
	private final ArrayList<FormField<?>> mFields = new ArrayList<FormField<?>>();
	
	public Form(AbsScreen in) {
	}
	
	/**
	 * The item's value is a FormField already bound to its view. A field for a view that is
	 * registered already replaces the old one, because refilling an item registers it again.
	 */
	public void registerItem(Template.TItem item) {
		FormField<?> field = (FormField<?>) item.value;
		for (int i = 0; i < mFields.size(); i++) {
			// Compares by identity, because a FormField's equals compares the wrapped Datatypes,
			// not views.
			if (mFields.get(i).mView == field.mView) {
				mFields.set(i, field);
				return;
			}
		}
		mFields.add(field);
	}
	
	public void save() {
		// Fields run in registration order. A replaced field keeps the slot of the one it
		// replaced.
		for (FormField<?> field : mFields) {
			field.save();
		}
	}
	
	public void show() {
		for (FormField<?> field : mFields) {
			field.show();
		}
	}
	
	public void remove() {
		mFields.clear();
	}
}
