package hu.jalbenex.bringapont.map;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * What NavigationSaxHandler reads from a KML file: the route placemark, the other placemarks and
 * the styles defined with an id. The current placemark and styles are the ones being parsed.
 */
public class NavigationDataSet {
	/**
	 * Filled only by addCurrentPlacemark, in the order the placemarks are added.
	 */
	private final ArrayList<Placemark> mPlacemarks = new ArrayList<Placemark>();
	private final HashMap<String, LineStyle> mLineStyles = new HashMap<String, LineStyle>();
	private final HashMap<String, IconStyle> mIconStyles = new HashMap<String, IconStyle>();

	private Placemark mRoutePlacemark;
	private Placemark mCurrentPlacemark;
	private LineStyle mCurrentLineStyle;
	private IconStyle mCurrentIconStyle;
	private String mRange;

	/**
	 * @return the placemark holding the LineString, or null if there is none
	 */
	public Placemark getRoutePlacemark() {
		return mRoutePlacemark;
	}

	public void setRoutePlacemark(Placemark routePlacemark) {
		mRoutePlacemark = routePlacemark;
	}

	public Placemark getCurrentPlacemark() {
		return mCurrentPlacemark;
	}

	public void setCurrentPlacemark(Placemark currentPlacemark) {
		mCurrentPlacemark = currentPlacemark;
	}

	/**
	 * Adds the current placemark to the other placemarks.
	 */
	public void addCurrentPlacemark() {
		// Adds the object itself, so a new current placemark must be set before the next one is
		// parsed, or both entries share one object.
		mPlacemarks.add(mCurrentPlacemark);
	}

	public LineStyle getCurrentLineStyle() {
		return mCurrentLineStyle;
	}

	public void setCurrentLineStyle(LineStyle currentLineStyle) {
		mCurrentLineStyle = currentLineStyle;
	}

	/**
	 * Keeps the current line style under the given Style id.
	 */
	public void addCurrentLineStyle(String id) {
		// A second style with the same id replaces the first. A new current line style is needed
		// for each Style, since the map keeps the object.
		mLineStyles.put(id, mCurrentLineStyle);
	}

	public IconStyle getCurrentIconStyle() {
		return mCurrentIconStyle;
	}

	public void setCurrentIconStyle(IconStyle currentIconStyle) {
		mCurrentIconStyle = currentIconStyle;
	}

	/**
	 * Keeps the current icon style under the given Style id.
	 */
	public void addCurrentIconStyle(String id) {
		// As with line styles, a repeated id replaces the earlier style, and the object itself is
		// kept.
		mIconStyles.put(id, mCurrentIconStyle);
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public HashMap<String, LineStyle> getLineStyles() {
		return mLineStyles;
	}

	public HashMap<String, IconStyle> getIconStyles() {
		return mIconStyles;
	}

	public void setRange(String range) {
		mRange = range;
	}
}
