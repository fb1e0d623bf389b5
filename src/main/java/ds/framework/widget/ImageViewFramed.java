/*
 * ImageView that draws a frame drawable on top of its image, sized to the shown image plus a
 * border on each side. The constructor reads the frame drawable and border widths from the DsView
 * styled attributes. It then re-applies the padding so the borders are added to it. onDraw draws
 * the image first and the frame over it, with the frame's size capped at the view's size.
 */
package ds.framework.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import ds.framework.R;

public class ImageViewFramed extends ImageView {
	private Drawable mFrame = null;
	private int mFrameSize = 0;
	/**
	 * Border widths in pixels. setPadding adds each one to the matching padding side.
	 */
	private int mFrameSizeTop = 0;
	private int mFrameSizeBottom = 0;
	private int mFrameSizeRight = 0;
	private int mFrameSizeLeft = 0;
	
	public ImageViewFramed(Context context) {
		super(context);
	}
	
	public ImageViewFramed(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
	
	public ImageViewFramed(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DsView, defStyle, 0);
		int frameId = a.getResourceId(R.styleable.DsView_frameSrc, -1);
		
        if( frameId != -1 ) {
        	mFrame = context.getResources().getDrawable(frameId);
        }	    	
		
		// When frameSize is given, it sets all four sides and the per-side attributes are ignored;
		// -1 marks it as absent.
		mFrameSize = a.getDimensionPixelSize(R.styleable.DsView_frameSize, -1);
		
		if( mFrameSize != -1 ) {
			mFrameSizeTop = mFrameSize;
			mFrameSizeBottom = mFrameSize;
			mFrameSizeRight = mFrameSize;
			mFrameSizeLeft = mFrameSize;
		} else {
			mFrameSizeTop = a.getDimensionPixelSize(R.styleable.DsView_frameSizeTop, 0);
			mFrameSizeBottom = a.getDimensionPixelSize(R.styleable.DsView_frameSizeBottom, 0);
			mFrameSizeRight = a.getDimensionPixelSize(R.styleable.DsView_frameSizeRight, 0);
			mFrameSizeLeft = a.getDimensionPixelSize(R.styleable.DsView_frameSizeLeft, 0);
		}
		
		a.recycle();
		
		// Passing the current padding through the overridden setPadding adds the borders to it.
		// For example, padding 4 with frameSize 6 gives an effective padding of 10 on each side.
		setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
	}
	
	@Override
    public void setPadding(int left, int top, int right, int bottom) {
		// Every call adds the borders again, so values read back from getPadding* and passed in
		// would include them twice.
		super.setPadding(mFrameSizeLeft + left, mFrameSizeTop + top, mFrameSizeRight + right, mFrameSizeBottom + bottom);
	}
	
	/**
	 * Nothing is invalidated here; the new frame appears on the next draw.
	 */
	public void setFrame(int frameId) {
		mFrame = getContext().getResources().getDrawable(frameId);
	}
	
	@Override
	public void onDraw(Canvas c) {
        super.onDraw(c);
        if( mFrame != null ) {
        	Drawable drawable = getDrawable();
        	
        	if( drawable != null ) {
        		int saveScrollX = getScrollX();
                int saveScrollY = getScrollY();
                
                // Frame size follows the drawable bounds mapped through the image matrix
                Matrix drawMatrix = getImageMatrix();
                RectF rect = new RectF(drawable.getBounds());
                drawMatrix.mapRect(rect);
                
                // Example: the image maps to 100x80, each border is 5, and the view is 105x100.
                // Width 110 is cut to 105, while height 90 stays.
                int width = Math.round(rect.width()) + mFrameSizeLeft + mFrameSizeRight;
                int height = Math.round(rect.height()) + mFrameSizeTop + mFrameSizeBottom;
                
                if( width > getWidth() ) {
                	width = getWidth();
                }
                
                if( height > getHeight() ) {
                	height = getHeight();
                }
        		mFrame.setBounds(0, 0, width, height);
                
            	// The bitwise OR is zero only when both scroll offsets are zero.
            	if( (saveScrollX | saveScrollY) == 0 ) {
					// Don't bother with the translate
					mFrame.draw(c);
				} else {
					// Shifting by the scroll offset keeps the frame at the view's visible
					// top-left. The reverse translate afterwards leaves later drawing unaffected.
					c.translate(saveScrollX, saveScrollY);
					mFrame.draw(c);
					c.translate(-saveScrollX, -saveScrollY);
				}
        	}
        }
    }
}
