package ds.framework.template;

import ds.framework.datatypes.Datatype;
import ds.framework.widget.Slider;

/**
 * Binds an Integer Datatype to a Slider's position; an empty Datatype leaves the slider as it is.
 */
public class FSlider extends FormField<Integer> {
	
	public FSlider(Datatype<Integer> data) {
		super(data);
	}
	
	@Override
	public void save() {
		// Stores the interval position, not the raw SeekBar progress.
		mData.set(((Slider) mView).getPosition());
	}
	
	@Override
	public void show() {
		if (!mData.isEmpty()) {
			((Slider) mView).setPosition(mData.get());
		}
	}
}
