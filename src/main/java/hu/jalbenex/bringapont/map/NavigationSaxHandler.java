/*
 * Builds a NavigationDataSet from KML through SAX callbacks. A flag per element records which
 * element's text is arriving, and characters() routes that text into the current range, style or
 * placemark. A style inside a Style that has an id is registered under that id; otherwise the
 * style is attached to the current placemark. A Placemark that contains a LineString becomes the
 * route placemark, and the others are added to the set. Coordinate text is gathered in a buffer,
 * because SAX may deliver it in several pieces.
 */
package hu.jalbenex.bringapont.map;

import android.location.Location;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class NavigationSaxHandler extends DefaultHandler {
	private boolean in_rangetag = false;
	private boolean in_colortag = false;
	private boolean in_widthtag = false;
	private boolean in_placemarktag = false;
	private boolean in_nametag = false;
	private boolean in_descriptiontag = false;
	private boolean in_scaletag = false;
	private boolean in_hreftag = false;
	private boolean in_coordinatestag = false;
	private boolean in_styleurltag = false;
	/**
	 * Set by LineString and cleared when the enclosing Placemark closes, so only that placemark
	 * becomes the route.
	 */
	private boolean isTheRoute = false;
	private Location firstLocation;
	private StringBuffer buffer = new StringBuffer();
	
	private static final String RANGE_TAG = "range";
	private static final String COLOR_TAG = "color";
	private static final String WIDTH_TAG = "width";
	private static final String PLACEMARK_TAG = "Placemark";
	private static final String NAME_TAG = "name";
	private static final String DESCRIPTION_TAG = "description";
	private static final String SCALE_TAG = "scale";
	private static final String HREF_TAG = "href";
	private static final String COORDINATES_TAG = "coordinates";
	private static final String STYLEURL_TAG = "styleUrl";
	private static final String STYLE_TAG = "Style";
	private static final String ID_ATTR = "id";
	private static final String LINE_STYLE_TAG = "LineStyle";
	private static final String ICONSTYLE_TAG = "IconStyle";
	private static final String LINESTRING_TAG = "LineString";
	
	/**
	 * Holds the id of the most recent Style element, or null if it had none; nothing in this
	 * handler resets it.
	 */
	private String styleId;
	
	private NavigationDataSet navigationDataSet = new NavigationDataSet();;
	
	
	public NavigationDataSet getParsedData() {
		return this.navigationDataSet;
	}
	
	public Location getFirstLocation() {
		return firstLocation;
	}
	
	@Override
	public void startDocument() throws SAXException {
		// A fresh set for each parse, so getParsedData returns only the data from this document.
		this.navigationDataSet = new NavigationDataSet();
	}
	
	@Override
	public void endDocument() throws SAXException {
		// Nothing to do
	}
	
	/** Gets called on opening tags like:
	 * <tag>
	 * Can provide attribute(s), when xml was like:
	 * <tag attribute="attributeValue">*/
	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException { 
		// localName is the unprefixed name when parsing is namespace-aware, as MapService sets it.
		if (localName.equals(RANGE_TAG)) {
			this.in_rangetag = true;
		} else if (localName.equals(STYLE_TAG)) {
			this.styleId = atts.getValue(ID_ATTR);
		} else if (localName.equals(LINE_STYLE_TAG)) {
			this.navigationDataSet.setCurrentLineStyle(new LineStyle());
		} else if (localName.equals(COLOR_TAG)) {
			this.in_colortag = true;
		} else if (localName.equals(WIDTH_TAG)) {
			this.in_widthtag = true;
		} else if (localName.equals(NAME_TAG)) {
			this.in_nametag = true;
		} else if (localName.equals(PLACEMARK_TAG)) {
			this.in_placemarktag = true;
			this.navigationDataSet.setCurrentPlacemark(new Placemark());
			// Clears coordinate text left over from a previous placemark.
			this.buffer.setLength(0);			
		} else if (localName.equals(DESCRIPTION_TAG)) {
			this.in_descriptiontag = true;
		} else if (localName.equals(ICONSTYLE_TAG)) {
			this.navigationDataSet.setCurrentIconStyle(new IconStyle());
		} else if (localName.equals(SCALE_TAG)) {
			this.in_scaletag = true;
		} else if (localName.equals(HREF_TAG)) {
			this.in_hreftag = true;
		} else if (localName.equals(COORDINATES_TAG)) {
			this.in_coordinatestag = true;
		} else if (localName.equals(STYLEURL_TAG)) {
			this.in_styleurltag = true;
		} else if (localName.equals(LINESTRING_TAG)) {
			this.isTheRoute = true;
		}
	}
	
	/** Gets called on closing tags like:
	 * </tag> */
	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		if (localName.equals(RANGE_TAG)) {
			this.in_rangetag = false;
		} else if (localName.equals(LINE_STYLE_TAG)) {
			// With no style id, the line style belongs to the enclosing placemark; with an id, the
			// data set stores it under that id for later styleUrl references.
			if (this.styleId == null) {
				this.navigationDataSet.getCurrentPlacemark().setLineStyle(this.navigationDataSet.getCurrentLineStyle());
			} else {
				this.navigationDataSet.addCurrentLineStyle(styleId);
			}
		} else if (localName.equals(COLOR_TAG)) {
			this.in_colortag = false;
		} else if (localName.equals(WIDTH_TAG)) {
			this.in_widthtag = false;
		} else if (localName.equals(NAME_TAG)) {
			this.in_nametag = false;
		} else if (localName.equals(PLACEMARK_TAG)) {
			this.in_placemarktag = false;
			// The whole accumulated coordinate text is stored trimmed, once the placemark ends.
			this.navigationDataSet.getCurrentPlacemark().setCoordinates(this.buffer.toString().trim());
			this.buffer.setLength(0);
			if (this.isTheRoute) {
				this.navigationDataSet.setRoutePlacemark(this.navigationDataSet.getCurrentPlacemark());
				this.isTheRoute = false;
			} else {
				this.navigationDataSet.addCurrentPlacemark();
			}
		} else if (localName.equals(DESCRIPTION_TAG)) {
			this.in_descriptiontag = false;
		} else if (localName.equals(ICONSTYLE_TAG)) {
			if (this.styleId == null) {
				this.navigationDataSet.getCurrentPlacemark().setIconStyle(this.navigationDataSet.getCurrentIconStyle());
			} else {
				this.navigationDataSet.addCurrentIconStyle(styleId);
			}
		} else if (localName.equals(SCALE_TAG)) {
			in_scaletag = false;
		} else if (localName.equals(HREF_TAG)) {
			this.in_hreftag = false;
		} else if (localName.equals(COORDINATES_TAG)) {
			this.in_coordinatestag = false;
		} else if (localName.equals(STYLEURL_TAG)) {
			this.in_styleurltag = false;
		}
	}
	
	/** Gets called on the following structure:
	 * <tag>characters</tag> */
	@Override
	public void characters(char ch[], int start, int length) {
		// The checks run in order, so the first flag that is set decides where the text goes; only
		// coordinates are appended, and every other target gets each chunk through its setter.
		if(this.in_rangetag){
			this.navigationDataSet.setRange(new String(ch, start, length));
		}  else if (this.in_scaletag) {
			this.navigationDataSet.getCurrentIconStyle().setScale(new String(ch,start,length));
		} else if (this.in_hreftag) {
			this.navigationDataSet.getCurrentIconStyle().setUrl(new String(ch,start,length));
		} else if (this.in_colortag) {
			this.navigationDataSet.getCurrentLineStyle().setColor(new String(ch,start,length));
		} else if (this.in_widthtag) {
			this.navigationDataSet.getCurrentLineStyle().setWidth(new String(ch,start,length));
		} else if (this.in_placemarktag && this.in_nametag) {
			navigationDataSet.getCurrentPlacemark().setName(new String(ch,start,length));
		} else if (this.in_placemarktag && in_descriptiontag) {
			this.navigationDataSet.getCurrentPlacemark().setDescription(new String(ch,start,length));
		} else if (this.in_placemarktag && this.in_coordinatestag) {
			this.buffer.append(new String(ch,start,length));	
		} else if (this.in_placemarktag && this.in_styleurltag) {
			// Drops the first character, the '#' of a local KML style reference, so "#red" becomes
			// "red". Icon styles are searched before line styles, and an unknown id leaves the
			// placemark unchanged.
			String currentStyleId = new String(ch,start,length).substring(1, length);
			if (this.navigationDataSet.getIconStyles().containsKey(currentStyleId)) {
				this.navigationDataSet.getCurrentPlacemark().setIconStyle(this.navigationDataSet.getIconStyles().get(currentStyleId));
			} else if (this.navigationDataSet.getLineStyles().containsKey(currentStyleId)) {
				this.navigationDataSet.getCurrentPlacemark().setLineStyle(this.navigationDataSet.getLineStyles().get(currentStyleId));
			}
		}
	}
}
