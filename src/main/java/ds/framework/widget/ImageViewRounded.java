/*
 * ImageView that clips its drawing to a rounded rectangle around the shown image. The corner
 * radius comes from the roundedSize attribute and defaults to 0, which gives square corners.
 */
package ds.framework.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import ds.framework.R;

public class ImageViewRounded extends ImageView {
	private int mRoundedSize = 0;
	
	public ImageViewRounded(Context context) {
		super(context);
	}
	
	public ImageViewRounded(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
	
	public ImageViewRounded(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DsView, defStyle, 0);
		mRoundedSize = a.getDimensionPixelSize(R.styleable.DsView_roundedSize, 0);
		a.recycle();
	}
	
	@Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
		
        if( drawable != null ) {
    		Path clipPath = new Path();
    		
    		Matrix drawMatrix = getImageMatrix();
    		// The drawable bounds, mapped through the image matrix, give where the image lands in
    		// the view. They are clamped to the view so the rounded corners fall on the visible
    		// edge. Example: a 300-wide image centred in a 200-wide view maps to -50..250 and is
    		// clamped to 0..200.
    		RectF rect = new RectF(drawable.getBounds());
        	drawMatrix.mapRect(rect);
        	
        	if( rect.left < 0 ) {
        		rect.left = 0;
        	}
        	if( rect.top < 0 ) {
        		rect.top = 0;
        	}
        	if( rect.right > getWidth() ) {
        		rect.right = getWidth();
        	}
        	if( rect.bottom > getHeight() ) {
        		rect.bottom = getHeight();
        	}
        	
    		clipPath.addRoundRect(rect, mRoundedSize, mRoundedSize, Path.Direction.CW);
    		
    		// The clip is applied before super.onDraw so that the image itself gets clipped. With
    		// no drawable, nothing is clipped.
    		canvas.clipPath(clipPath);
        }
        
		super.onDraw(canvas);
    }
}
