/*
 * Treats each child of a linear layout as a tab button and keeps one selected by index. Button
 * clicks and focus gains go through selectButton, which marks only the chosen child selected and
 * focuses it. It tells the listener only when the index changes. While onScreen is true, focus on
 * the container itself is passed to the selected button; while false, any focus gain re-applies
 * the stored selection. Each layout reattaches the listeners, so buttons added later are covered.
 */
package ds.framework.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class TabButtonContainer extends LinearLayout {
	public TabButtonContainer(Context context) {
		super(context);
		init();
	}

	public TabButtonContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private boolean mOnScreen;
	private int mSelected;
	private OnButtonSelectListener mOnButtonSelectListener;

	public interface OnButtonSelectListener {
		void onButtonSelect(int buttonIndex);
	}

	protected void init() {
		mOnScreen = false;
		// -1 means no selection. getChildAt returns null for it, so focusOn does nothing until a
		// button is chosen.
		mSelected = -1;
	}

	public void setOnButtonSelectListener(OnButtonSelectListener iOnButtonSelectListener) {
		mOnButtonSelectListener = iOnButtonSelectListener;
	}

	public int getButtonCount() {
		return getChildCount();
	}

	public View getButtonAt(int i) {
		return getChildAt(i);
	}

	private final View.OnFocusChangeListener mOnButtonFocusChangeListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				if (!mOnScreen)
					focusOn(mSelected);
				else {
					if (v == TabButtonContainer.this) {
						if (getChildCount() > 0) {
							View selected = getChildAt(mSelected);
							if (selected != null)
								selected.requestFocus();
						}
					} else
						selectButton(v);
				}
			}
		}
	};

	private final View.OnClickListener mOnButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			selectButton(v);
		}
	};

	public void resetListeners() {
		setOnFocusChangeListener(mOnButtonFocusChangeListener);
		int count = getButtonCount();
		for (int i = 0; i < count; i++) {
			View v = getButtonAt(i);
			v.setOnFocusChangeListener(mOnButtonFocusChangeListener);
			v.setOnClickListener(mOnButtonClickListener);
		}
	}

	public void onScreen(boolean iOnScreen) {
		mOnScreen = iOnScreen;
	}

	/**
	 * An index with no child, such as -1 or one past the last button, leaves the selection and
	 * mSelected unchanged.
	 */
	public void focusOn(int buttonIndex) {
		View selected = getChildAt(buttonIndex);
		if (selected != null) {
			int count = getChildCount();
			for (int i = 0; i < count; i++)
				if (i != buttonIndex)
					getChildAt(i).setSelected(false);
			mSelected = buttonIndex;
			selected.setSelected(true);
			selected.requestFocus();
		}
	}

	public void selectButton(int buttonIndex) {
		if (mSelected != buttonIndex) {
			focusOn(buttonIndex);
			if (mOnButtonSelectListener != null)
				mOnButtonSelectListener.onButtonSelect(buttonIndex);
		}
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Listeners are reattached on every layout, so buttons added since the last layout are
		// covered; the selection is re-applied and focused unless a view outside holds the focus.
		resetListeners();
		if (hasFocus() || getRootView().findFocus() == null)
			focusOn(mSelected);
	}

	/**
	 * Finds a child's index by identity. A view that is not a direct child selects nothing.
	 */
	private void selectButton(View v) {
		int count = getChildCount();
		for (int i = 0; i < count; i++)
			if (v == getChildAt(i))
				selectButton(i);
	}
}
