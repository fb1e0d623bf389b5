package hu.jalbenex.bringapont.map;

/**
 * A KML IconStyle, with the values as they stand in the file.
 */
public class IconStyle {
	/**
	 * Kept as the file's text, for example "1.1"; nothing here parses it.
	 */
	private String mScale;
	private String mUrl;

	public void setScale(String scale) {
		mScale = scale;
	}

	public void setUrl(String url) {
		mUrl = url;
	}
}
