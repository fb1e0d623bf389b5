package ds.framework.template;

import android.widget.EditText;

import ds.framework.datatypes.Datatype;

/**
 * Binds a String Datatype to an EditText's text; an empty Datatype shows as empty text.
 */
public class FEditText extends FormField<String> {
	
	public FEditText(Datatype<String> data) {
		super(data);
	}
	
	@Override
	public void save() {
		// A cleared box stores an empty String; it does not empty the Datatype.
		mData.set(((EditText) mView).getText().toString());
	}
	
	@Override
	public void show() {
		((EditText) mView).setText(mData.toString());
	}
}
