package ds.framework.widget;

import android.view.View;

import ds.framework.screen.AbsScreen;

import java.util.ArrayList;

/**
 * Template adapter over an ArrayList; every change to the items redraws the list.
 */
public abstract class TemplateListAdapter<T> extends AbsTemplateAdapter<T> {
	private ArrayList<T> mItems = new ArrayList<T>();
	/**
	 * Null until setView. Without it, setItems does not keep the scroll place.
	 */
	private IListView mView;
	
	public TemplateListAdapter(AbsScreen in, int rowLayoutId) {
		super(in, rowLayoutId);
	}
	
	public ArrayList<T> getItems() {
		return mItems;
	}
	
	/**
	 * The items are copied, so the screens' loaders can refill their own lists off the UI thread
	 * while the view shows the copy. The list view given to setView keeps its first visible row
	 * and its offset across the change.
	 */
	public void setItems(ArrayList<T> items) {
		mItems = new ArrayList<T>(items);
		if (mView == null) {
			notifyDataSetChanged();
			return;
		}
		// Read before notifyDataSetChanged, because the rows can be rebuilt after it.
		int first = mView.getFirstVisiblePosition();
		View row = mView.getChildAt(0);
		notifyDataSetChanged();
		// The first row's top is negative when it is partly scrolled off. For example, -30 puts it
		// back 30 px above the top.
		mView.setSelectionFromTop(first, row == null ? 0 : row.getTop());
	}
	
	public void addItem(T item) {
		// Adds to the list getItems() returns, while setItems and reset replace that list.
		mItems.add(item);
		notifyDataSetChanged();
	}
	
	/**
	 * A new empty list replaces the old one, which a holder of getItems() keeps as it is.
	 */
	@Override
	public void reset() {
		mItems = new ArrayList<T>();
		super.reset();
	}
	
	public void setView(IListView view) {
		mView = view;
	}
	
	@Override
	public int getCount() {
		return mItems.size();
	}
	
	@Override
	public T getItem(int position) {
		return mItems.get(position);
	}
}
