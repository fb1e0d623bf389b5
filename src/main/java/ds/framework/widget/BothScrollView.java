/*
 * Scrolls one child both ways by drag and fling. onInterceptTouchEvent watches a gesture and takes
 * it from the children once it becomes a drag. onTouchEvent then moves the content by whole-pixel
 * steps and, on release, starts a Scroller fling that computeScroll advances each frame. Drag and
 * fling both move through scrollTo, which clamps to the scroll range, and onScrollChanged passes
 * each new position to the listener. In a scrolling direction the child is measured without this
 * view's limit, so it can be larger and leave a range to scroll.
 */
package ds.framework.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.Scroller;

import ds.framework.R;

/**
 * Single-child container that scrolls both ways by drag and fling. Either direction can be
 * turned off with verticalScrollEnabled or horizontalScrollEnabled; every scroll change is
 * reported to the OnScrollListener.
 */
public class BothScrollView extends FrameLayout {
	private final boolean mVerticalScrollEnabled;
	private final boolean mHorizontalScrollEnabled;
	/**
	 * Runs flings; isFinished() also tells a new touch whether a fling is still going.
	 */
	private final Scroller mScroller;
	/**
	 * Distance in pixels a finger must move in an enabled direction before the gesture counts as a
	 * drag.
	 */
	private final int mTouchSlop;
	private final int mMinFlingVelocity;
	private final int mMaxFlingVelocity;
	/**
	 * Obtained on the first touch event, then recycled and set to null on up or cancel, so each
	 * gesture gets a fresh tracker.
	 */
	private VelocityTracker mVelocityTracker;
	/**
	 * Last touch point already turned into scrolling; shared by interception and onTouchEvent, so
	 * a drag carries on from where it was detected.
	 */
	private float mLastX;
	private float mLastY;
	/**
	 * Return value of onInterceptTouchEvent: true from drag detection until up or cancel.
	 */
	private boolean mDragging;
	private OnScrollListener mOnScrollListener;
	
	public interface OnScrollListener {
		void onScroll(BothScrollView v, int scrollX, int scrollY);
	}
	
	public BothScrollView(Context context) {
		this(context, null);
	}
	
	public BothScrollView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public BothScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// Both directions default to enabled when the DsView attributes are absent.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DsView, defStyle, 0);
		mVerticalScrollEnabled = a.getBoolean(R.styleable.DsView_verticalScrollEnabled, true);
		mHorizontalScrollEnabled = a.getBoolean(R.styleable.DsView_horizontalScrollEnabled, true);
		a.recycle();
		
		mScroller = new Scroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledTouchSlop();
		mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
	}
	
	public void setOnScrollListener(OnScrollListener listener) {
		mOnScrollListener = listener;
	}
	
	/**
	 * In a scrolling direction the child is not bound by this view's size.
	 */
	@Override
	protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
			int parentHeightMeasureSpec, int heightUsed) {
		MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
		int usedWidth = getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin + widthUsed;
		int usedHeight = getPaddingTop() + getPaddingBottom() + lp.topMargin + lp.bottomMargin + heightUsed;
		// Example: parent spec 480 wide, padding 10 each side, no margins, gives 460 with
		// UNSPECIFIED, so the child may measure wider; a direction that is off honours lp.width as
		// usual.
		int widthSpec = mHorizontalScrollEnabled
				? MeasureSpec.makeMeasureSpec(Math.max(0, MeasureSpec.getSize(parentWidthMeasureSpec) - usedWidth), MeasureSpec.UNSPECIFIED)
				: getChildMeasureSpec(parentWidthMeasureSpec, usedWidth, lp.width);
		int heightSpec = mVerticalScrollEnabled
				? MeasureSpec.makeMeasureSpec(Math.max(0, MeasureSpec.getSize(parentHeightMeasureSpec) - usedHeight), MeasureSpec.UNSPECIFIED)
				: getChildMeasureSpec(parentHeightMeasureSpec, usedHeight, lp.height);
		child.measure(widthSpec, heightSpec);
	}
	
	/**
	 * A drag past the touch slop in an enabled direction is taken from the children.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mLastX = ev.getX();
			mLastY = ev.getY();
			// A touch during a fling stops it and is a drag at once.
			mDragging = !mScroller.isFinished();
			mScroller.abortAnimation();
			break;
		case MotionEvent.ACTION_MOVE:
			// && binds tighter than ||, so each axis is tested only when its direction is enabled;
			// with slop 8 and horizontal off, a 20 px sideways move starts no drag.
			if (mHorizontalScrollEnabled && Math.abs(ev.getX() - mLastX) > mTouchSlop
					|| mVerticalScrollEnabled && Math.abs(ev.getY() - mLastY) > mTouchSlop) {
				mDragging = true;
				// Resetting the reference here keeps the content from jumping by the slop distance
				// on the first scrolled move.
				mLastX = ev.getX();
				mLastY = ev.getY();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			break;
		}
		return mDragging;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Created lazily because events can reach here mid-gesture, after interception, without an
		// ACTION_DOWN.
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mScroller.abortAnimation();
			mLastX = ev.getX();
			mLastY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Positive dx means the finger moved left and the content scrolls right. Example:
			// mLastX 100.7, touch at 95.2 gives (int) 5.5 = 5, and mLastX becomes 95.7, keeping
			// the 0.5.
			int dx = mHorizontalScrollEnabled ? (int) (mLastX - ev.getX()) : 0;
			int dy = mVerticalScrollEnabled ? (int) (mLastY - ev.getY()) : 0;
			// Only whole pixels are used; the fractions stay in mLastX and mLastY.
			mLastX -= dx;
			mLastY -= dy;
			scrollTo(getScrollX() + dx, getScrollY() + dy);
			break;
		case MotionEvent.ACTION_UP:
			// Velocity in pixels per second, capped at mMaxFlingVelocity.
			mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
			// Negated because the scroll position moves opposite to the finger; a disabled
			// direction gets 0.
			int vx = mHorizontalScrollEnabled ? (int) -mVelocityTracker.getXVelocity() : 0;
			int vy = mVerticalScrollEnabled ? (int) -mVelocityTracker.getYVelocity() : 0;
			if (Math.abs(vx) > mMinFlingVelocity || Math.abs(vy) > mMinFlingVelocity) {
				// The bounds 0 to the scroll range make the fling stop at the edges.
				mScroller.fling(getScrollX(), getScrollY(), vx, vy,
						0, getScrollRangeX(), 0, getScrollRangeY());
				// The redraw calls computeScroll, which drives the fling.
				postInvalidate();
			}
			// falls through
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			break;
		}
		// Always consumes the event so the rest of the gesture keeps arriving here.
		return true;
	}
	
	@Override
	public void computeScroll() {
		// True while the fling runs; each step scrolls and asks for another frame, so the loop
		// ends once the Scroller finishes.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}
	
	/**
	 * The position is kept between 0 and the part of the child that does not fit.
	 */
	@Override
	public void scrollTo(int x, int y) {
		// Example: with a range of 300, x = -20 becomes 0 and x = 450 becomes 300.
		super.scrollTo(Math.max(0, Math.min(x, getScrollRangeX())),
				Math.max(0, Math.min(y, getScrollRangeY())));
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (mOnScrollListener != null) {
			mOnScrollListener.onScroll(this, l, t);
		}
	}
	
	private int getScrollRangeX() {
		if (getChildCount() == 0) return 0;
		// Child width minus the inner width, never negative: child 900, view 500, padding 10 each
		// side gives 900 - 480 = 420.
		return Math.max(0, getChildAt(0).getWidth() - (getWidth() - getPaddingLeft() - getPaddingRight()));
	}
	
	private int getScrollRangeY() {
		if (getChildCount() == 0) return 0;
		return Math.max(0, getChildAt(0).getHeight() - (getHeight() - getPaddingTop() - getPaddingBottom()));
	}
}
