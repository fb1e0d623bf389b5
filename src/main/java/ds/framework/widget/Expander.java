package ds.framework.widget;

import android.view.animation.AnimationUtils;

import ds.framework.common.Interpolators;

/**
 * Moves a position from one value to another over a given time along the viscous fluid curve.
 * Call compute() once per frame, then read getPos().
 */
public class Expander {
	private int mFrom;
	private int mTo;
	private int mDuration;
	private int mPos;
	private long mStartTime;
	/**
	 * Starts finished, so compute() returns false until the first start().
	 */
	private boolean mFinished = true;
	
	public void start(int from, int to, int duration) {
		mFrom = from;
		mTo = to;
		mDuration = duration;
		mPos = from;
		mStartTime = AnimationUtils.currentAnimationTimeMillis();
		mFinished = false;
	}
	
	/**
	 * Returns false once the move has ended. The call that reaches the end still returns true, with
	 * the position at its target.
	 */
	public boolean compute() {
		if (mFinished) return false;
		long passed = AnimationUtils.currentAnimationTimeMillis() - mStartTime;
		// A duration of 0 or less ends on the first compute().
		if (passed < mDuration) {
			// The time fraction runs from 0 up to, but not including, 1. It is bent by the curve
			// and scaled to the distance, which may be negative when to is below from.
			mPos = mFrom + Math.round(Interpolators.viscousFluid((float) passed / mDuration) * (mTo - mFrom));
		} else {
			// Set exactly to the target, so rounding cannot leave the position short.
			mPos = mTo;
			mFinished = true;
		}
		return true;
	}
	
	public int getPos() {
		return mPos;
	}
}
