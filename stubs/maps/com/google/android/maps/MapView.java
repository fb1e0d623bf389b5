/*
 * Stand-in for the Google Maps v1 add-on class of the same name, which can't be had. Written from
 * this app's callers; only the members they use. It fetches no tiles: it draws its overlays on a
 * blank background, and needs no MapActivity or API key.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A map view that can be inflated from a layout. A tap is offered to the overlays from the last
 * one down, until one takes it.
 */
public class MapView extends View {
	static final int MIN_ZOOM = 1;
	static final int MAX_ZOOM = 21;

	/**
	 * Safe to change from any thread; it is only read while drawing and on taps.
	 */
	private final List<Overlay> mOverlays = new CopyOnWriteArrayList<Overlay>();

	private final MapController mController = new MapController(this);

	GeoPoint mCenter = new GeoPoint(0, 0);
	int mZoom = MIN_ZOOM;

	/**
	 * Latitude and longitude span a zoomToSpan made before the view had a size asked for.
	 */
	int[] mPendingSpan;

	private float mDownX;
	private float mDownY;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public MapController getController() {
		return mController;
	}

	public Projection getProjection() {
		return new Projection(mCenter, mZoom, getWidth(), getHeight());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mPendingSpan != null) {
			mController.zoomToSpan(mPendingSpan[0], mPendingSpan[1]);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(0xF2, 0xEF, 0xE9));
		for (Overlay overlay : mOverlays) {
			overlay.draw(canvas, this, false);
		}
	}

	/**
	 * Dragging does not pan the map here, unlike the add-on's view; only a tap within touch slop
	 * reaches the overlays.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = event.getX();
				mDownY = event.getY();
				return true;

			case MotionEvent.ACTION_UP:
				final int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
				if (Math.abs(event.getX() - mDownX) <= slop && Math.abs(event.getY() - mDownY) <= slop) {
					final GeoPoint p = getProjection().fromPixels((int) event.getX(), (int) event.getY());
					for (int i = mOverlays.size() - 1; i >= 0; i--) {
						if (mOverlays.get(i).onTap(p, this)) {
							break;
						}
					}
				}
				return true;
		}
		return super.onTouchEvent(event);
	}
}
