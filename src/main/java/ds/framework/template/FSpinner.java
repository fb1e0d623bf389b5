package ds.framework.template;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import ds.framework.datatypes.Datatype;

import java.util.Arrays;

/**
 * Binds a Datatype to a Spinner that lists titles; the value is the entry of values at the same
 * index as the selected title.
 */
public class FSpinner<T> extends FormField<T> {
	private final String[] mTitles;
	/**
	 * Must be at least as long as mTitles, because save() indexes it with the selected title's
	 * position.
	 */
	private final T[] mValues;
	/**
	 * Applied only in setFieldView, so it has to be set before the view is bound.
	 */
	private OnItemSelectedListener mOnItemSelectedListener;
	
	public FSpinner(Datatype<T> data, String[] titles, T[] values) {
		super(data);
		mTitles = titles;
		mValues = values;
	}
	
	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		mOnItemSelectedListener = listener;
	}
	
	/**
	 * Gives the spinner a new adapter over the titles, and the listener.
	 */
	@Override
	public void setFieldView(View view) {
		super.setFieldView(view);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(view.getContext(),
				android.R.layout.simple_spinner_item, mTitles);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		((Spinner) view).setAdapter(adapter);
		((Spinner) view).setOnItemSelectedListener(mOnItemSelectedListener);
	}
	
	/**
	 * Nothing is stored while no title is selected.
	 */
	@Override
	public void save() {
		int position = ((Spinner) mView).getSelectedItemPosition();
		if (position != AdapterView.INVALID_POSITION) {
			mData.set(mValues[position]);
		}
	}
	
	/**
	 * A value missing from values leaves the selection as it is.
	 */
	@Override
	public void show() {
		// Matching uses equals, so with repeated values the first equal entry is selected. A null
		// value matches a null entry.
		int position = Arrays.asList(mValues).indexOf(mData.get());
		if (position != -1) {
			((Spinner) mView).setSelection(position);
		}
	}
}
