/*
 * Stand-in for the Google Maps v1 add-on class of the same name, which can't be had. Written from
 * this app's callers; only the members they use.
 */
package com.google.android.maps;

import android.graphics.Canvas;

/**
 * Something drawn over the map. The MapView draws its overlays in list order and offers a tap to
 * them from the last one down, until one takes it.
 */
public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/**
	 * @return true if the tap was handled
	 */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
