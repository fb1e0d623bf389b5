/*
 * Turns seven image views into touch regions picked by a colour-coded mapping view. The container
 * intercepts touches, and the pixel under the finger in a snapshot of the mapping view gives the
 * region index. That region's view then gets the highlighted drawable and the forwarded events.
 * ensureViews looks up the child views on the first ACTION_DOWN, and findTouchedRegion takes the
 * mapping snapshot on first use; onScreenLeave frees the snapshot so the next touch rebuilds it.
 * mSelectedRegion carries the pressed region from ACTION_DOWN to the matching up, cancel or
 * outside event.
 */
package hu.jalbenex.bringapont.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import hu.jalbenex.bringapont.R;

public class MoContainer extends RelativeLayout {
	/**
	 * Index of the region pressed at ACTION_DOWN, or -1 when no press is active or the touch hit
	 * no region.
	 */
	private int mSelectedRegion = -1;
	private View mMappingView;
	/**
	 * Copy of the mapping view's drawing cache; it is null until the first lookup and again after
	 * onScreenLeave.
	 */
	private Bitmap mBmpMapping;
	/**
	 * The three arrays are indexed by region number, so entry i of each belongs to the same
	 * region, and each must keep seven entries in step with REGIONS_COUNT.
	 */
	private int[] mMoResources={
			R.id.iv_mo_1, R.id.iv_mo_2, R.id.iv_mo_3,
			R.id.iv_mo_4, R.id.iv_mo_5, R.id.iv_mo_6, 
			R.id.iv_mo_7
	};
	private int[] mMoImageResources={
			R.drawable.mo_1, R.drawable.mo_2, R.drawable.mo_3,
			R.drawable.mo_4, R.drawable.mo_5, R.drawable.mo_6,
			R.drawable.mo_7
	};
	private int[] mMoImageSelectedResources={
			R.drawable.mo_1_selected, R.drawable.mo_2_selected, R.drawable.mo_3_selected,
			R.drawable.mo_4_selected, R.drawable.mo_5_selected, R.drawable.mo_6_selected,
			R.drawable.mo_7_selected
	};
	private static final int REGIONS_COUNT=7;
	private View[] mMoViews=new View[REGIONS_COUNT];
	
	public MoContainer(Context context) {
		super(context);
	}
	
	public MoContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MoContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Claims down, up, cancel and outside events so they reach onTouchEvent here instead of the
	 * children; other actions such as moves follow the normal RelativeLayout rules.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
			return true;
		default:
			return super.onInterceptTouchEvent(ev);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			ensureViews();
			// The region index picks both the highlighted drawable and the view that receives the
			// event, so it is found before either is touched.
			mSelectedRegion = findTouchedRegion(ev);
			if (mSelectedRegion != -1) {
				mMoViews[mSelectedRegion].setBackgroundResource(mMoImageSelectedResources[mSelectedRegion]);
				mMoViews[mSelectedRegion].dispatchTouchEvent(ev);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
			if (mSelectedRegion != -1) {
				mMoViews[mSelectedRegion].setBackgroundResource(mMoImageResources[mSelectedRegion]);
			}
			
			// Only a release over the same region that was pressed is passed on unchanged, so the
			// child sees a complete press; for example, down on region 2 and up over region 4 or
			// off the mapping (-1) takes the else branch.
			if (mSelectedRegion != -1 && mSelectedRegion == findTouchedRegion(ev) && ev.getAction() != MotionEvent.ACTION_CANCEL) {
				mMoViews[mSelectedRegion].dispatchTouchEvent(ev);
			} else if (mSelectedRegion != -1) {
				// The event object itself is rewritten to ACTION_CANCEL, so the pressed child
				// drops its press instead of seeing a release.
				ev.setAction(MotionEvent.ACTION_CANCEL);
				mMoViews[mSelectedRegion].dispatchTouchEvent(ev);
			}
			
			// Reset so a later up event without a fresh down forwards nothing.
			mSelectedRegion = -1;
			return true;
		default:
			return super.onTouchEvent(ev);
		}
	}
	
	private int findTouchedRegion(MotionEvent ev) {
		int ret = -1;
		int x = (int)ev.getX(), y = (int)ev.getY();
		
		// Touch coordinates relative to the container are read directly as pixels of this
		// snapshot; createBitmap keeps a copy, so the drawing cache can be turned off again.
		if (mBmpMapping == null) {
			mMappingView.setDrawingCacheEnabled(true);
			mBmpMapping = Bitmap.createBitmap(mMappingView.getDrawingCache());
			mMappingView.setDrawingCacheEnabled(false);
		}
		
		int selectedColor=0;
		
		// getPixel throws for coordinates outside the bitmap, for example a finger dragged past
		// the edge before release, and that counts as no region.
		try {
			selectedColor = mBmpMapping.getPixel(x, y);
		} catch (Exception e) {
			return ret;
		}
		
		// the region index is encoded in the green channel of the mapping image
		if (Color.alpha(selectedColor) != 0) {
			ret = Color.green(selectedColor);
			// Integer division groups green values in bands of 34: green 0 to 33 gives region 0,
			// and green 68 gives 68 / 34 = 2. Fully transparent pixels keep -1.
			ret = ret / 34;
		}
		
		return ret;
	}
	
	private void ensureViews() {
		// mMappingView also serves as the looked-up flag, so the mapping view and the region views
		// are fetched once.
		if (mMappingView == null) {
			mMappingView = findViewById(R.id.iv_mo_mapping);
			for (int i=0; i<REGIONS_COUNT; i++)
				mMoViews[i] = findViewById(mMoResources[i]);
		}
	}
	
	/**
	 * Frees the snapshot bitmap; the following touch recreates it from the mapping view.
	 */
	public void onScreenLeave() {
		if (mBmpMapping != null) {
			mBmpMapping.recycle();
		}
		mBmpMapping = null;
	}
}
