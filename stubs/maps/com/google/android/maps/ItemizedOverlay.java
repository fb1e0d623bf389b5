/*
 * Stand-in for the Google Maps v1 add-on class of the same name, which can't be had. Written from
 * this app's callers; only the members they use.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * An overlay of items drawn with one marker. The constructor never calls size() or createItem(),
 * so a subclass may set up its own list after super(); the overlay knows only the items read by
 * the last populate(). A marker without bounds is neither drawn nor hit.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable mDefaultMarker;

	/**
	 * Snapshot taken by populate(); drawing and taps read only this.
	 */
	private volatile ArrayList<Item> mItems = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		mDefaultMarker = defaultMarker;
	}

	/**
	 * Anchors the marker at its bottom centre, so its tip marks the point.
	 *
	 * @return the same drawable
	 */
	protected static Drawable boundCenterBottom(Drawable balloon) {
		final int w = balloon.getIntrinsicWidth();
		final int h = balloon.getIntrinsicHeight();
		balloon.setBounds(-w / 2, -h, w - w / 2, 0);
		return balloon;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/**
	 * Reads all items through size() and createItem(int).
	 */
	protected final void populate() {
		final int size = size();
		final ArrayList<Item> items = new ArrayList<Item>(size);
		for (int i = 0; i < size; i++) {
			items.add(createItem(i));
		}
		mItems = items;
	}

	/**
	 * Does nothing here, while the Maps add-on records the index as the focused item.
	 */
	protected void setLastFocusedIndex(int lastFocusedIndex) {
	}

	/**
	 * Called with the index of a tapped item.
	 *
	 * @return true if the tap was handled
	 */
	protected boolean onTap(int index) {
		return false;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// No shadow is drawn here, unlike the add-on, which draws the marker's shadow on the
		// shadow pass.
		if (shadow) {
			return;
		}
		final Projection projection = mapView.getProjection();
		final Point at = new Point();
		for (Item item : mItems) {
			projection.toPixels(item.getPoint(), at);
			canvas.save();
			canvas.translate(at.x, at.y);
			mDefaultMarker.draw(canvas);
			canvas.restore();
		}
	}

	/**
	 * Hands the tap to onTap(int) for the item whose marker covers it
	 * and whose marker centre is nearest.
	 */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		final Projection projection = mapView.getProjection();
		final Point tap = projection.toPixels(p, null);
		final Rect bounds = mDefaultMarker.getBounds();
		final Point at = new Point();
		final ArrayList<Item> items = mItems;
		int hit = -1;
		long best = Long.MAX_VALUE;
		for (int i = 0; i < items.size(); i++) {
			projection.toPixels(items.get(i).getPoint(), at);
			final int dx = tap.x - at.x;
			final int dy = tap.y - at.y;
			if (bounds.contains(dx, dy)) {
				final long cx = dx - bounds.centerX();
				final long cy = dy - bounds.centerY();
				if (cx * cx + cy * cy < best) {
					best = cx * cx + cy * cy;
					hit = i;
				}
			}
		}
		return hit >= 0 && onTap(hit);
	}
}
