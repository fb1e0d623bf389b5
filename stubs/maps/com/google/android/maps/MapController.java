/*
 * Stand-in for the Google Maps v1 add-on class of the same name, which can't be had. Written from
 * this app's callers; only the members they use.
 */
package com.google.android.maps;

import android.graphics.Point;

/**
 * Moves and zooms its MapView. Call it on the UI thread. Moves are made at once, not animated.
 */
public class MapController {
	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		mMapView.mCenter = point;
		mMapView.invalidate();
	}

	/**
	 * @param zoomLevel clamped to 1..21
	 */
	public void setZoom(int zoomLevel) {
		mMapView.mZoom = Math.max(MapView.MIN_ZOOM, Math.min(MapView.MAX_ZOOM, zoomLevel));
		mMapView.invalidate();
	}

	/**
	 * Picks the closest zoom at which the given spans around the current centre fit in the view. A
	 * view not laid out yet does this once it gets its size.
	 */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		if (mMapView.getWidth() == 0 || mMapView.getHeight() == 0) {
			mMapView.mPendingSpan = new int[] { latSpanE6, lonSpanE6 };
			return;
		}
		mMapView.mPendingSpan = null;

		final GeoPoint center = mMapView.mCenter;
		final GeoPoint corner1 = new GeoPoint(center.getLatitudeE6() + latSpanE6 / 2,
				center.getLongitudeE6() - lonSpanE6 / 2);
		final GeoPoint corner2 = new GeoPoint(center.getLatitudeE6() - latSpanE6 / 2,
				center.getLongitudeE6() + lonSpanE6 / 2);
		int zoom = MapView.MAX_ZOOM;
		while (zoom > MapView.MIN_ZOOM) {
			final Projection projection = new Projection(center, zoom, mMapView.getWidth(),
					mMapView.getHeight());
			final Point p1 = projection.toPixels(corner1, null);
			final Point p2 = projection.toPixels(corner2, null);
			if (p2.x - p1.x <= mMapView.getWidth() && p2.y - p1.y <= mMapView.getHeight()) {
				break;
			}
			zoom--;
		}
		setZoom(zoom);
	}
}
