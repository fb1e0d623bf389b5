package ds.framework.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Vertical LinearLayout that shows every row of a template adapter at once, for short lists
 * inside scroll views. The rows are built again whenever the adapter's data changes.
 */
public class MiniListView extends LinearLayout {
	private AbsTemplateAdapter<?> mAdapter;
	
	/**
	 * Both a change and an invalidation rebuild every row; no row is updated on its own.
	 */
	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			fillRows();
		}
		
		@Override
		public void onInvalidated() {
			fillRows();
		}
	};
	
	public MiniListView(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}
	
	public MiniListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}
	
	public void setAdapter(AbsTemplateAdapter<?> adapter) {
		if (mAdapter != null) {
			// Unregisters the old adapter so its changes no longer rebuild this view.
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		fillRows();
	}
	
	private void fillRows() {
		removeAllViews();
		if (mAdapter == null) return;
		for (int i = 0; i < mAdapter.getCount(); i++) {
			// With no convertView, every row is built anew on each fill.
			addView(mAdapter.getView(i, null, this));
		}
	}
}
