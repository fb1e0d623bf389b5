/*
 * Stand-in for the Google Maps v1 add-on class of the same name, which can't be had. Written from
 * this app's callers; only the members they use.
 */
package com.google.android.maps;

/**
 * One point of an ItemizedOverlay: a position with a title and a snippet.
 */
public class OverlayItem {
	protected final GeoPoint mPoint;
	protected final String mTitle;
	protected final String mSnippet;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
		mTitle = title;
		mSnippet = snippet;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}
}
