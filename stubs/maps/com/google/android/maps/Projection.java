/*
 * Stand-in for the Google Maps v1 add-on class of the same name, which can't be had. Written from
 * this app's callers; only the members they use. Here it is a class, not an interface.
 */
package com.google.android.maps;

import android.graphics.Point;

/**
 * Turns map points into view pixels and back, with the spherical Mercator projection the map
 * used: at zoom z the whole world is 256 * 2^z pixels wide. A projection is a snapshot of the
 * view's centre, zoom and size when it was taken.
 */
public class Projection {
	private final double mWorldSize;
	private final double mCenterX;
	private final double mCenterY;
	private final int mWidth;
	private final int mHeight;

	Projection(GeoPoint center, int zoom, int width, int height) {
		mWorldSize = 256.0 * (1 << zoom);
		mCenterX = worldX(center.getLongitudeE6());
		mCenterY = worldY(center.getLatitudeE6());
		mWidth = width;
		mHeight = height;
	}

	/**
	 * @param out filled and returned; a new Point if null
	 */
	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		out.x = (int) Math.round(worldX(in.getLongitudeE6()) - mCenterX + mWidth / 2);
		out.y = (int) Math.round(worldY(in.getLatitudeE6()) - mCenterY + mHeight / 2);
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		final double wx = mCenterX + x - mWidth / 2;
		final double wy = mCenterY + y - mHeight / 2;
		final double lon = wx / mWorldSize * 360.0 - 180.0;
		final double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / mWorldSize))));
		return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
	}

	private double worldX(int lonE6) {
		return (lonE6 / 1E6 + 180.0) / 360.0 * mWorldSize;
	}

	private double worldY(int latE6) {
		// The projection is cut at the usual +-85.05 degrees, where the world is square.
		final double lat = Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latE6 / 1E6)));
		return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * mWorldSize;
	}
}
