package hu.jalbenex.bringapont.map;

/**
 * A KML LineStyle, with the values as they stand in the file.
 */
public class LineStyle {
	private String mColor;
	/**
	 * Kept as text; KML gives the width in pixels.
	 */
	private String mWidth;

	/**
	 * KML colour, aabbggrr in hex.
	 */
	public String getColor() {
		return mColor;
	}

	public void setColor(String color) {
		mColor = color;
	}

	public String getWidth() {
		return mWidth;
	}

	public void setWidth(String width) {
		mWidth = width;
	}
}
