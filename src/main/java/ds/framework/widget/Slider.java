/*
 * Maps a SeekBar's progress, which runs from 0 to max, onto an interval that starts at
 * mIntervalStart. Example: interval_start 10 and interval_end 50 give max 40, and position 25 is
 * stored as progress 15. The position listener hears about every progress change.
 */
package ds.framework.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.SeekBar;

import ds.framework.R;

/**
 * SeekBar whose position runs from interval_start to interval_end (0 to 100 by default); the
 * attribute enabled turns it off.
 */
public class Slider extends SeekBar {
	/**
	 * Offset between the position and the SeekBar progress, read once from the attributes.
	 */
	private int mIntervalStart;
	private OnPositionChangedListener mOnPositionChangedListener;
	
	public interface OnPositionChangedListener {
		void onPositionChanged(Slider slider, int position);
	}
	
	public Slider(Context context) {
		this(context, null);
	}
	
	public Slider(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.seekBarStyle);
	}
	
	public Slider(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DsView, defStyle, 0);
		setEnabled(a.getBoolean(R.styleable.DsView_enabled, true));
		mIntervalStart = a.getInt(R.styleable.DsView_interval_start, 0);
		// Max is the width of the interval, so progress 0 to max covers start to end.
		setMax(a.getInt(R.styleable.DsView_interval_end, 100) - mIntervalStart);
		a.recycle();
		
		setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Fires for user moves and for setProgress calls alike, with the position rather
				// than the raw progress.
				if (mOnPositionChangedListener != null)
					mOnPositionChangedListener.onPositionChanged(Slider.this, getPosition());
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}
	
	public void setOnPositionChangedListener(OnPositionChangedListener listener) {
		mOnPositionChangedListener = listener;
	}
	
	public int getPosition() {
		return getProgress() + mIntervalStart;
	}
	
	public void setPosition(int position) {
		setProgress(position - mIntervalStart);
	}
}
