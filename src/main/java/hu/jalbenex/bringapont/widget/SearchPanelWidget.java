/*
 * Builds a slide-in side panel. init places a toggle button near the right screen edge and a
 * content view just past that edge, off screen. A tap on the button slides both leftwards until
 * the content fills the right part of the screen, or slides them back. The widget is its own
 * Runnable: tooglePanel starts the Expander, and each run step moves the button to the Expander
 * position, derives the content margin from it, requests layout and reposts itself until compute
 * reports the end. onMeasure and onLayout place the two children only by their margins and fixed
 * sizes, so init must run before the first measure pass.
 */
package hu.jalbenex.bringapont.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import ds.framework.Global;
import ds.framework.common.Common;
import ds.framework.widget.Expander;

public class SearchPanelWidget extends RelativeLayout implements Runnable{
	private final Expander mExpander=new Expander();
	ImageButton mButtonView;
	public View mContentView;
	/**
	 * Left margins of the button when the panel is closed and when it is open, plus the shared top
	 * margin, all in pixels.
	 */
	int mClosedPosition, mOpenedPosition, mTopMargin;
	private boolean mPanelAnimating = false;
	private boolean mPanelOpen = false;
	private int mScreenWidth;
	public static final int PANEL_OFFSET_X = 53;
	public static final int PANEL_OFFSET_Y = -2;
	public static final int BUTTON_WIDTH = 95;
	
	public SearchPanelWidget(Context context) {
		super(context);
	}
	
	public SearchPanelWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SearchPanelWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void init(int imageResourceId, View contentView) {
		// Clears earlier children so init can be called again without stacking duplicate buttons
		// and panels.
		Common.removeAllViewsRec(this);
		
		// button placement
		mScreenWidth = (int) Global.getScreenWidth();
		// Example at screen width 480 and a dip multiplier of 1.5: closed = 480 - (int)142.5 =
		// 338, and opened = 480 / 30 - 15 = 1.
		mClosedPosition = mScreenWidth - (int)(BUTTON_WIDTH * Global.getDipMultiplier());
		mOpenedPosition = mScreenWidth / 30 - (int)(10 * Global.getDipMultiplier());
		
		// vertical offset
		final Rect rectgle = new Rect();
		getWindowVisibleDisplayFrame(rectgle);
		int height = rectgle.bottom - rectgle.top;
		// The top margin is one fifteenth of the visible window height, for example 50 px for a
		// 750 px frame.
		mTopMargin=height / 15;
		
		// set button
		mButtonView = new ImageButton(getContext());
		mButtonView.setBackgroundColor(Color.TRANSPARENT);
		mButtonView.setImageResource(imageResourceId);
		
		// put content on right side
		LayoutParams p = new LayoutParams(mScreenWidth - mOpenedPosition - (int)(PANEL_OFFSET_X * Global.getDipMultiplier()), height - mTopMargin - -(int)(PANEL_OFFSET_Y * Global.getDipMultiplier()));
		// A left margin equal to the screen width starts the content just past the right edge,
		// hidden while the panel is closed.
		p.setMargins(mScreenWidth, mTopMargin + (int)(PANEL_OFFSET_Y * Global.getDipMultiplier()), 0, 0);
		
		mContentView = contentView;
		
		addView(contentView, p);
		
		p = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		p.setMargins(mClosedPosition, mTopMargin, 0, 0);
		addView(mButtonView, p);
		
		mButtonView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				tooglePanel();
			}
		});
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		LayoutParams lp = (LayoutParams) mButtonView.getLayoutParams();
		mButtonView.measure(getChildMeasureSpec(widthMeasureSpec, 0, lp.width),
				getChildMeasureSpec(heightMeasureSpec, 0, lp.height));

		lp = (LayoutParams) mContentView.getLayoutParams();
		// Because lp.width and lp.height are fixed pixel sizes, getChildMeasureSpec returns an
		// exact spec of that size whatever parent spec it is handed.
		mContentView.measure(getChildMeasureSpec(MeasureSpec.EXACTLY, 0, lp.width),
				getChildMeasureSpec(MeasureSpec.EXACTLY, 0, lp.height));

		setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		LayoutParams lp = (LayoutParams) mButtonView.getLayoutParams();
		mButtonView.layout(lp.leftMargin, lp.topMargin, 
				 lp.leftMargin + mButtonView.getMeasuredWidth(),
				 lp.topMargin + mButtonView.getMeasuredHeight());
		
		lp = (LayoutParams) mContentView.getLayoutParams();
		// The content is laid out with its layout params size, not its measured size, at the
		// margin that run updates.
		mContentView.layout(lp.leftMargin, lp.topMargin, 
				 lp.leftMargin + lp.width,
				 lp.topMargin + lp.height);
	}
	
	private void tooglePanel() {
		// Taps during an animation are ignored, so mPanelOpen flips once per started animation.
		if (!mPanelAnimating) {
			mPanelAnimating = true;
			mExpander.start(mPanelOpen ? mOpenedPosition : mClosedPosition,
					mPanelOpen ? mClosedPosition : mOpenedPosition, 600);
			// The first step runs at once; run posts the later steps itself.
			run();
		}
	}
	
	@Override
	public void run() {
		// When compute returns false the animation has finished, and only then is the open state
		// flipped.
		if (!mExpander.compute()) {
			mPanelAnimating = false;
			mPanelOpen = !mPanelOpen;
		} else {
			int posX = mExpander.getPos();
			LayoutParams lpButton = (LayoutParams) mButtonView.getLayoutParams();
			LayoutParams lpContent = (LayoutParams) mContentView.getLayoutParams();
			lpButton.leftMargin = posX;
			int widget_offset = (int)(PANEL_OFFSET_X * Global.getDipMultiplier());
			// Maps the button position linearly onto the content position. With the example
			// numbers, posX = 338 gives 400 + 1 + 79 = 480, off screen, and posX = 1 gives 0 + 80
			// = 80, right of the open button.
			lpContent.leftMargin = (mScreenWidth - mOpenedPosition - widget_offset) * (posX - mOpenedPosition) / (mClosedPosition - mOpenedPosition) + mOpenedPosition + widget_offset;
			this.requestLayout();
			// Reposting on the view's handler drives the next frame after this layout request.
			post(this);
		}
	}
}
