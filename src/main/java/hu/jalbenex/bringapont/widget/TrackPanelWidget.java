/*
 * Slides a track panel by animating the widget's own top padding between 0 and 82 dip through an
 * Expander. The toggle button image swaps between an opened and a closed drawable to match. init
 * must be called once the children with the toggle and panel ids exist. toggle starts the
 * animation, and run reposts itself each frame until the Expander ends, when the open flag flips
 * and the image is refreshed.
 */
package hu.jalbenex.bringapont.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import ds.framework.Global;
import ds.framework.widget.Expander;

import hu.jalbenex.bringapont.R;

public class TrackPanelWidget extends RelativeLayout implements Runnable {
	private final Expander mExpander = new Expander();
	private boolean mPanelAnimating = false;
	/**
	 * Starts as open, so the first toggle animates the padding from 0 up to the offset.
	 */
	private boolean mPanelOpen = true;

	public TrackPanelWidget(Context context) {
		super(context);
	}
	
	public TrackPanelWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public TrackPanelWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void init() {
		setButtonImage();
		
		findViewById(R.id.btn_panel_toggle).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggle();
			}
		});
		
		// consume clicks so they don't reach the views below
		findViewById(R.id.track_panel_top).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				return;
			}
		});
		
		findViewById(R.id.track_panel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				return;
			}
		});
		
	}
	
	public void toggle() {
		if (!mPanelAnimating) {
			mPanelAnimating = true;
			// The image still shows the state before the toggle here; it switches in run once the
			// animation ends.
			setButtonImage();
			try {
				// Example: with a dip multiplier of 2 the offset is 164 px.
				int offset = (int) (82 * Global.getDipMultiplier());
				mExpander.start(mPanelOpen ? 0 : offset,
						mPanelOpen ? offset : 0, 400);
				post(this);
			} catch (Exception e) {}
		}
	}
	
	@Override
	public void run() {
		if (!mExpander.compute()) {
			mPanelAnimating = false;
			mPanelOpen = !mPanelOpen;
			setButtonImage();
		} else {
			try {
				// Raising the top padding pushes the children down, so at full offset they sit 82
				// dip lower.
				setPadding(0, mExpander.getPos(), 0, 0);
				post(this);
			} catch(Exception e) {}
		}
	}
	
	private void setButtonImage() {
		((ImageButton)findViewById(R.id.btn_panel_toggle))
			.setImageResource(mPanelOpen ? R.drawable.track_panel_btn_opened : R.drawable.track_panel_btn_closed);
	}
}
