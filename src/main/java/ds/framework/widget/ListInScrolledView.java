package ds.framework.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import ds.framework.common.Common;

import java.util.ArrayList;
import java.util.HashMap;

/*
 * Class ListInScrolledView calculate average heights of child views,
 * thus getPositionForView(v) may not be really work if v's height !=
 * calculated average.
 */
public class ListInScrolledView extends AdapterView<BaseAdapter> implements IListView, BothScrollView.OnScrollListener {

    private BaseAdapter mAdapter;

    private ListInScrolledDataSetObserver mDataSetObserver;
    /*
     * mRecycler stores all the child views of ListView. Views are divided
     * into two groups: (1)active views, those which being displayed; and
     * (2)scrap views, those which can be reused.
     */
    private final Recycler mRecycler = new Recycler();

    private BothScrollView mBSV;

    private int mBSVScrollTop;

    private int mWidthMeasureSpec = 0;

    private int mFirstVisiblePosition;
    private int mFirstVisibleOffset;
    private static final int BELOW_MAX_POSITION = -2;

    public int mSelectedPosition;

    private int mAverageHeight = -1;

    public int mOldItemCount;
    private int mItemCount;

    public boolean mDataChanged;

    public ListInScrolledView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListInScrolledView(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    }

    public ListInScrolledView(Context context) {
        super(context);
    }

    @Override
    public BaseAdapter getAdapter() {
    	return mAdapter;
    }

    @Override
    public View getSelectedView() {
    	return null;
    }

    /**
     * To avoid unnecessary view allocation and deallocation, calling
     * adapter.notifyDataSetChange() will not result in the change of clearing up all
     * caches. For performance reason, implicit assumptions are as following:
     * (1)item views of the adapter holds the same resource ids(layout ids);
     * (2)adapter.getView() must be able to work even with a random convertView,
     * which maybe not an instance ever returned by adapter.getView().
     * So if (1) and (2) is sustainable for your project, there is no need to reset
     * adapter at the time data changed. On the other hand, once new adapter is set,
     * all caches will be cleared and view allocation and deallocation start anew.
     */
    @Override
    public void setAdapter(BaseAdapter adapter) {
    	// Setting the adapter already in use, or null when none is set, does nothing, so caches
    	// and the observer stay as they are.
    	if ((adapter != null && adapter == mAdapter) ||
    			(adapter == null && mAdapter == null))
    		return;

    	if (adapter == null) {
        	if (mAdapter != null) {
        		// Invalidating before unregistering lets this view's observer clear the recycler
        		// and reset positions for the outgoing adapter.
        		mAdapter.notifyDataSetInvalidated();
    			mAdapter.unregisterDataSetObserver(mDataSetObserver);
    			mAdapter = null;
        	}
    		return;
    	}

    	if (mAdapter != null) {
    		mAdapter.notifyDataSetInvalidated();
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
    	}

		mAdapter = adapter;

		if (adapter instanceof TemplateListAdapter)
			((TemplateListAdapter<?>)adapter).setView(this);

		// A fresh observer is made for each adapter, so the one unregistered above is never
		// reused.
		mAdapter.registerDataSetObserver(mDataSetObserver = new ListInScrolledDataSetObserver());

		// This drives the observer's onChanged, which loads the item count and requests a layout.
		mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ensureScrollView();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Only the first width spec is kept; measureObtainedChild measures every child against it
        // even if later passes get a different width.
        if (mWidthMeasureSpec == 0)
        	// record widthMeasureSpec which will pass through this method anyway.
        	// need it to call measureObtainedChild()
        	mWidthMeasureSpec = widthMeasureSpec;

        int totalWidth = MeasureSpec.getSize(widthMeasureSpec);
        int totalTotalHeight = 0;
        int TotalHeightBelowMax = 0;

        /*
         * measure height of mBSV. if height == 0, nothing to do, quit.
         */
        int MaxHeight = mBSV.getMeasuredHeight();
        // A scroll view with no height yet gives nothing to size against, so this view reports
        // zero size and skips child work.
        if (MaxHeight == 0) {
        	setMeasuredDimension(0, 0);
        	return;
        }

        // The height hidden above the first visible row is added, so rows keep being measured
        // until the viewport bottom is covered.
        MaxHeight += mFirstVisibleOffset;

        // Last pass's active views become "old active", so obtainView can reclaim them by position
        // and leftovers can be scrapped in onLayout.
        mRecycler.newCycle();

        // Rows are counted from the first visible one to the end; an invalid or BELOW_MAX position
        // means none are visible.
        int nowVisibleCount = mFirstVisiblePosition != AdapterView.INVALID_POSITION
        		&& mFirstVisiblePosition != BELOW_MAX_POSITION ? mItemCount - mFirstVisiblePosition : 0;
        int candid;

        /*
         * calculate heights of visible child views.
         * add them to TotalHeightBelowMax
         */
        for(candid = 0;
        		candid < nowVisibleCount &&
        		TotalHeightBelowMax < MaxHeight;
        		candid++) {
        	View childView = obtainView(
        			mFirstVisiblePosition + candid, true);
        	if (childView.getVisibility() == View.GONE)
        		continue;
        	int h = childView.getMeasuredHeight();
        	TotalHeightBelowMax += h;
        	if (totalWidth < childView.getMeasuredWidth())
        		totalWidth = childView.getMeasuredWidth();
        }

        /*
         * if fewer than 3 views were measured, add the heights of further
         * views (without making them active) to the sample for the average height.
         */
        int h = 0;
        int sampled = candid;
        // At least 3 rows are sampled for the average, taken with count=false so they do not
        // become active. With candid 1 and first visible 5, rows 2 and 1 are sampled.
        if (mFirstVisiblePosition > 3 - candid) {
        	for(int i = 3 - candid; i > 0; i--) {
        		h += obtainView(
        				i, true, false).getMeasuredHeight();
        		sampled++;
        	}

        } else {
			for(int i = candid; i < 3; i++) {
				if (mFirstVisiblePosition + i >= mItemCount)
					break;
				h += obtainView(mFirstVisiblePosition + i,
						true, false).getMeasuredHeight();
				sampled++;
			}
        }

        /*
         * update average height if needed.
         */
        if (candid > 2 || candid == mItemCount || mAverageHeight == -1) {
            // The sum is divided by the number of rows measured and sampled. For example, 3 rows
            // of 40, 50 and 60 give an average of 50.
            mAverageHeight = (int) ((h+TotalHeightBelowMax) / (float)sampled);
        }

        /*
         * estimate height of all child views based on average height
         */
        totalTotalHeight = TotalHeightBelowMax + (mItemCount - candid)*mAverageHeight
        		+ getPaddingTop() + getPaddingBottom();

        // The height is an estimate. With 10 items, 3 measured rows totalling 150 and an average
        // of 50, it is 150 + 7*50 plus padding.
        setMeasuredDimension(resolveSize(totalWidth, widthMeasureSpec), totalTotalHeight);

        /*
         * keep mBSV scrolled to the first visible position
         */
        if (mFirstVisiblePosition != 0 || mFirstVisibleOffset != 0) {
        	// The scroll offset is rebuilt from the same average used for the height, so it stays
        	// consistent with the estimate even if real rows differ.
        	mBSVScrollTop = mFirstVisiblePosition*mAverageHeight + mFirstVisibleOffset + heightAbove();
        	if (mBSV.getScrollY() != mBSVScrollTop) {
        		mBSV.scrollTo(mBSV.getScrollX(), mBSVScrollTop);
        	}
        }

        return;
    }

    private void measureObtainedChild(View child) {
        // Respect layout params that are already in the view. Otherwise make some up...
        ViewGroup.LayoutParams p = child.getLayoutParams();
        if (p == null) {
            p = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            child.setLayoutParams(p);
        }
        int childWidthSpec = ViewGroup.getChildMeasureSpec(mWidthMeasureSpec,
                getPaddingLeft() + getPaddingRight(), p.width);
        int lpHeight = p.height;
        int childHeightSpec;
        if (lpHeight > 0) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
        } else {
            // An unspecified height lets wrap_content rows report their natural height; only a
            // positive fixed height is enforced.
            childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        child.measure(childWidthSpec, childHeightSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (top != bottom) { // zero height means nothing to lay out
            // Views of the previous pass that were not reclaimed move to scrap and are detached,
            // so only this pass's active views remain as children.
            final ArrayList<View> childrenBuffer = mRecycler.scrapRemaning();
            int childCount;

            for (View child : childrenBuffer) {
            	if (child.getParent() != null)
            		removeViewInLayout(child);
            }

            childCount = mRecycler.activeSize();

            if (childCount != 0) {
	            // The first visible row is placed at its estimated position (position * average),
	            // matching the height and scroll offset from onMeasure.
	            int childTop = getPaddingTop() + mFirstVisiblePosition*mAverageHeight;
	            final int childLeft = getPaddingLeft();
	            final int childRight = right - left - getPaddingRight();

	            for (int q = 0; q < childCount; q++) {
	                // Active views are keyed by adapter position, so each child index q maps to
	                // position mFirstVisiblePosition + q.
	                View child = mRecycler.getActiveView(mFirstVisiblePosition + q);
	                assert (child != null);
	                if (child.getParent() == null)
	                	addViewInLayout(child, q);
	                final int childHeight = child.getMeasuredHeight();
	                child.layout(childLeft, childTop, childRight, childTop+childHeight);
	                childTop = childTop + childHeight;
	            }
            }

            mDataChanged = false;
        }
    }

    protected View obtainView(int position, boolean newCycle) {
    	return obtainView(position, newCycle, true);
    }

    /**
     * count decides whether the obtained view is recorded as active for this position (and
     * therefore laid out) or only used for measuring.
     */
    protected View obtainView(int position, boolean newCycle, boolean count) {
        View child = null;

        // Views unchanged since they were last obtained are reused as they are.
        if (!mDataChanged) {
        	if (!newCycle)
        		child = mRecycler.getActiveView(position);
        	else
        		child = mRecycler.getOldActiveView(position, count);
        	if (child != null) {
        		// re-measure, the view may have changed since its last measure.
        		measureObtainedChild(child);
        		return child;
        	}
        }

        // Otherwise let the adapter fill a recycled view, if there is one.
        child = mRecycler.getScrapView(position, count);

        // The adapter may reuse the offered view or return a new one; the recycler is updated only
        // when it returns a different view.
        View newView = mAdapter.getView(position, child, this);

        if (newView != child) {
            mRecycler.exchange(newView, child, position, count);
        }

        measureObtainedChild(newView);
        return newView;
    }

    protected void addViewInLayout(View child, int index) {
    	LayoutParams p = null;
    	p = child.getLayoutParams();
		if (p == null) {
        	p = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		}
    	addViewInLayout(child, index, p, true);
    }

    private void ensureScrollView() {
        if (mBSV == null) {
        	ViewParent bsv = getParent();
        	// The nearest BothScrollView ancestor is used; without one the view cannot work and
        	// fails at first measure.
        	while (bsv != null && !(bsv instanceof BothScrollView))
        		bsv = bsv.getParent();
        	if (bsv == null)
        		throw new ClassCastException(
        				"ListInScrolledView must have a BothScrollView parent!");
        	mBSV = (BothScrollView) bsv;
            mBSV.setOnScrollListener(this);
        }
    }

    @Override
    public void setSelection(int position) {
        setSelectionFromTop(position, 0);
    }

    @Override
    public void setSelectionFromTop(int newPosition, int newOffset) {
    }

    @Override
    public int getPositionForView(View view) {
        // Child indexes start at the first visible row, so they are shifted to adapter positions.
        return super.getPositionForView(view) + getFirstVisiblePosition();
    }

    @Override
    public int getFirstVisiblePosition() {
        return mFirstVisiblePosition;
    }

    @Override
    public int getLastVisiblePosition() {
        return super.getLastVisiblePosition() + mFirstVisiblePosition;
    }

    @Override
	public void onScroll(BothScrollView v, int scrollX, int scrollY) {
    	// A scroll to the offset this view set itself, or on an empty list, needs no
    	// recomputation.
    	if (scrollY == mBSVScrollTop || mItemCount == 0) {
    		return;
    	}

    	int hAbove = heightAbove();
    	// While the scroll position is still above the list's top, the list shows from its first
    	// row.
    	if (scrollY - hAbove < 0) {
    		mFirstVisiblePosition = 0;
    		mFirstVisibleOffset = 0;
    		mBSVScrollTop = scrollY;
    		v.requestLayout();
    		return;
    	}

    	int delta = scrollY - mBSVScrollTop;
	    int oldScrollY = mBSVScrollTop;
	    mBSVScrollTop = scrollY;

    	if (delta > 0) {
    		// scroll down
    		if (oldScrollY < hAbove)
    			delta -= hAbove - oldScrollY;
    		// The current first row is consumed; only the part of it still showing (its height
    		// minus the offset) counts against delta.
    		int h = obtainView(mFirstVisiblePosition++, false).getMeasuredHeight();
    		int over = h - mFirstVisibleOffset;
    		delta = delta - over;
    		while (delta > 0 && mFirstVisiblePosition < mItemCount) {
    			h = obtainView(mFirstVisiblePosition++, false).getMeasuredHeight();
    			delta -= h;
    		}
    		if (delta < 0) {
    			// A negative delta means the last row consumed is partly visible: its hidden top
    			// part becomes the new offset. For example, h 60 and delta -20 gives offset 40.
    			mFirstVisibleOffset = delta + h;
    			mFirstVisiblePosition--;
    		} else
    			mFirstVisibleOffset = 0;

    		int vh = mBSV.getHeight() - mBSV.getPaddingTop() - mBSV.getPaddingBottom();
    		int stillDown = vh + mFirstVisibleOffset;
    		int pos = mFirstVisiblePosition;
    		while (stillDown > 0 && pos < mItemCount) {
    			stillDown -= obtainView(pos, false).getMeasuredHeight();
    			pos++;
    		}
    		// This is the content height below this list inside the scroll view's child.
    		int restLine = mBSV.getChildAt(0).getHeight() - hAbove - getHeight() + getPaddingTop();

    		stillDown -= restLine;

    		// If the rows below plus the trailing content fill the viewport, the new first row is
    		// kept; otherwise rows are pulled back so the list end is not scrolled past.
    		if (stillDown <= 0) {
    			v.requestLayout();
    			return;
    		}

    		while (stillDown > 0 && mFirstVisiblePosition > 0) {
    			stillDown -= obtainView(--mFirstVisiblePosition, false).getMeasuredHeight();
    		}
    		if (stillDown < 0)
    			mFirstVisibleOffset = -stillDown;
    		else {
    			// Head position of list occurred
    			mBSVScrollTop -= stillDown;
    			mFirstVisibleOffset = 0;
    			v.scrollTo(scrollX, mBSVScrollTop);
    		}

    	} else {
    		// scroll up
    		int back = -1 * delta;

    		// The hidden part of the current first row is used up before stepping back to earlier
    		// rows.
    		back = back - mFirstVisibleOffset;

    		while (back > 0 && mFirstVisiblePosition > 0) {
    			back -= obtainView(--mFirstVisiblePosition, false).getMeasuredHeight();
    		}

    		if (back < 0)
    			mFirstVisibleOffset = -back;
    		else {
    			// Head position of list occurred
    			mFirstVisibleOffset = 0;
    			mBSVScrollTop = hAbove;
    			v.scrollTo(scrollX, mBSVScrollTop);
    		}
    	}

    	v.requestLayout();
    }

    private int heightAbove() {
    	// accumulate all top of all ancestors
		int top = getPaddingTop();
		ViewParent parent = this;
		// This sums the tops of every view up to the scroll view, so it must be an ancestor or the
		// walk runs off the tree.
		while (parent != mBSV) {
            top +=((View)parent).getTop();
            parent = parent.getParent();
		}
    	return top;
    }

	/**
	 * Data set Observer watches changes of the adapter
	 */
    class ListInScrolledDataSetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            // mDataChanged makes obtainView rebind every row through the adapter on the next pass
            // instead of reusing cached views as they are.
            mOldItemCount = mItemCount;
            mItemCount = getAdapter().getCount();
            mDataChanged = true;
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            mOldItemCount = mItemCount;
            mItemCount = 0;
            mSelectedPosition = INVALID_POSITION;
            // The list starts again from its first row once it has items.
            mFirstVisiblePosition = 0;
            mFirstVisibleOffset = 0;
            mDataChanged = true;
            mRecycler.clear();
            requestLayout();
        }
    }

    /**
     * The Recycler class hands out views for positions and collects the
     * reusable child views. After construction, Recycler holds nothing,
     * and in each measure/layout pass the lists dispatch views and collect views.
     */
    class Recycler {
    	/*
    	 * Caches of the child views in ListInScrolledView: active views of the
    	 * current cycle, active views of the previous cycle (old active) and
    	 * scrap views, which can be reused for any position.
    	 */
    	private HashMap<Integer, View> mOldActive;
    	private HashMap<Integer, View> mActive = new HashMap<Integer, View>();
    	private final ArrayList<View> mScraps = new ArrayList<View>();

    	public Recycler() {
    	}

		// move present active list to the past one and start a new one
    	public void newCycle() {
    		// Unclaimed old views are merged rather than dropped, so a later pass can still
    		// reclaim them by position.
    		if (mOldActive != null)
    			mOldActive.putAll(mActive);
    		else
    			mOldActive = mActive;
    		mActive = new HashMap<Integer, View>();
    	}

		// tell layout how many views should be layouted
    	public int activeSize() {
			return mActive.size();
    	}

    	// Recycle with full cleaning.
    	public void clear() {
    		for (View v : mActive.values()) {
    			if (v instanceof ViewGroup)
    				Common.removeAllViewsRec((ViewGroup) v);
    		}
    		for (View v : mScraps)
    			if (v instanceof ViewGroup)
    				Common.removeAllViewsRec((ViewGroup) v);
    		if (mOldActive != null) {
        		for (View v : mOldActive.values())
        			if (v instanceof ViewGroup)
        				Common.removeAllViewsRec((ViewGroup) v);
    		}
    		mActive.clear();
    		mScraps.clear();
    		mOldActive = null;
    		removeAllViewsInLayout();
    	}

    	// Dispatch and current recycle put view back to mScraps.
    	public void exchange(View newView, View recycle, int position, boolean count) {
    		assert(position != -1);
    		if (count)
    			mActive.put(position, newView);

            if (recycle != null) {
                // The scrap pool is capped at the number of active views; any extra views have
                // their children removed and are released.
                if (mScraps.size() < mActive.size()) {
                    mScraps.add(recycle);
                } else {
                    // Removing all the views in case of emptying another view tree.
                	if (recycle instanceof ViewGroup)
                		Common.removeAllViewsRec((ViewGroup) recycle);
                }
            }
    	}

    	// Get a view out of the previous actives or the mScraps pool. A view only sampled is not
    	// taken from the previous actives, so onLayout still scraps and detaches what is there.
    	public View getScrapView(int position, boolean count) {
    		// Precondition: the position is not already active this cycle.
    		assert(!mActive.containsKey(position));
    		View v = null;
    		if (mOldActive != null && count)
    			v = mOldActive.remove(position);
    		if (v == null && mScraps.size() > 0)
    			v = mScraps.remove(0);
    		if (v != null && count)
    			mActive.put(position, v);
    		return v;
    	}

    	// Get the active view in previous cycle, and move it to present.
    	public View getOldActiveView(int position, boolean count) {
    		View v;
    		// With count false the old view is only looked at, so it stays available to be
    		// reclaimed in this cycle.
    		if (count == false)
    			v = mOldActive.get(position);
    		else {
    			v = mOldActive.remove(position);
    			if (v != null)
    				mActive.put(position, v);
    		}
    		return v;
    	}

    	// Get the active view in present cycle.
    	public View getActiveView(int position) {
    		return mActive.get(position);
    	}

    	public HashMap<Integer, View> getActives() {
    		return mActive;
    	}

    	// Put all the remaining views in last cycle to mScraps, to be reused in future cycle.
    	public ArrayList<View> scrapRemaning() {
    		// This reads the old active map of this pass's newCycle and then empties it; a layout
    		// with no measure before it has none.
    		if (mOldActive != null)
    			for (View v : mOldActive.values())
    				mScraps.add(v);
    		mOldActive = null;
    		return mScraps;
    	}
    }
}
