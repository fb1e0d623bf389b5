package ds.framework.widget;

import ds.framework.screen.AbsScreen;

/**
 * Endless list adapter: one loading row follows the items, and only item rows are valid
 * positions.
 */
public abstract class ContinuousListAdapter<T> extends LoadingListAdapter<T> {
	
	public ContinuousListAdapter(AbsScreen in, int rowLayoutId, int loadingRowLayoutId) {
		super(in, rowLayoutId, loadingRowLayoutId);
	}
	
	@Override
	public int getCount() {
		// The extra last position is the loading row. For example, 10 items give 11 rows, with the
		// loading row at position 10.
		return getItems().size() + 1;
	}
	
	/**
	 * The loading row has no item, so LoadingListAdapter draws it.
	 */
	@Override
	public T getItem(int position) {
		return isValidPosition(position) ? super.getItem(position) : null;
	}
	
	public boolean isValidPosition(int position) {
		return position >= 0 && position < getItems().size();
	}
}
