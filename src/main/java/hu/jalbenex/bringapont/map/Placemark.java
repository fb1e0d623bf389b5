package hu.jalbenex.bringapont.map;

/**
 * A KML Placemark. Coordinates are KML text: "lon,lat[,alt]" points separated by spaces.
 */
public class Placemark {
	private String mName;
	private String mDescription;
	/**
	 * For example "19.04,47.49,0 19.05,47.50,0", longitude first; Tracker.getCoordsListString
	 * writes this form.
	 */
	private String mCoordinates;
	private LineStyle mLineStyle;
	private IconStyle mIconStyle;

	public void setName(String name) {
		mName = name;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	public String getCoordinates() {
		return mCoordinates;
	}

	public void setCoordinates(String coordinates) {
		mCoordinates = coordinates;
	}

	/**
	 * @return null if the placemark has no line style
	 */
	public LineStyle getLineStyle() {
		return mLineStyle;
	}

	public void setLineStyle(LineStyle lineStyle) {
		mLineStyle = lineStyle;
	}

	public void setIconStyle(IconStyle iconStyle) {
		mIconStyle = iconStyle;
	}
}
