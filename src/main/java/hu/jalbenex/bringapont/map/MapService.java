/*
 * Reads a KML-style XML file, through ZipClass.unzip, into a byte stream and parses it with
 * NavigationSaxHandler. Each of the three file methods repeats the same parse steps. The first
 * returns the whole data set, the second takes the first coordinate pair of the route placemark,
 * and the third derives a padded bounding box around every route point.
 */
package hu.jalbenex.bringapont.map;

import android.content.Context;
import android.util.Log;

import hu.jalbenex.bringapont.zip.ZipClass;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class MapService {
	
	public static final int MODE_ANY = 0;
	public static final int MODE_CAR = 1;
	public static final int MODE_WALKING = 2;
	
	/**
	 * Reads 4096-byte chunks and decodes each chunk on its own with the platform default charset;
	 * an empty stream yields "".
	 */
	public static String inputStreamToString(InputStream in) throws IOException {
	    StringBuffer out = new StringBuffer();
	    byte[] b = new byte[4096];
	    for (int n; (n = in.read(b)) != -1;) {
	        out.append(new String(b, 0, n));
	    }
	    return out.toString();
	}
	
	/**
	 * Any exception during unzip or parsing is swallowed, and null is returned.
	 */
	public static NavigationDataSet getNavigationDataSetFromFile(String fileToRead, Context ctx, boolean uncompress) {
		NavigationDataSet navigationDataSet = null;
		ByteArrayInputStream is=null;
		XMLReader xr;
		try {
			is = new ByteArrayInputStream(ZipClass.unzip(fileToRead, ctx, uncompress));
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();	
			xr = sp.getXMLReader();
			NavigationSaxHandler navSax2Handler = new NavigationSaxHandler();
			xr.setContentHandler(navSax2Handler);
			xr.parse(new InputSource(is));
			navigationDataSet = navSax2Handler.getParsedData();
		} catch (Exception e) {
		}		
      return navigationDataSet;
	}

	
	/**
	 * The first two comma-separated fields of the route coordinates are returned: "19.04,47.49,0"
	 * splits to three fields, tmp[1] is "47.49" and splits again to itself, so the result is
	 * {"19.04", "47.49"}.
	 */
	public static String[] getWeatherLocationFromFile(String fileToRead, Context ctx, boolean uncompress) {
		NavigationDataSet navigationDataSet = null;
		ByteArrayInputStream is=null;
		XMLReader xr;
		try {
			is = new ByteArrayInputStream(ZipClass.unzip(fileToRead, ctx, uncompress));
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();	
			xr = sp.getXMLReader();
			NavigationSaxHandler navSax2Handler = new NavigationSaxHandler();
			xr.setContentHandler(navSax2Handler);
			xr.parse(new InputSource(is));
			navigationDataSet = navSax2Handler.getParsedData();
		} catch (Exception e) {
		}
		String[] result = new String[2];
		Placemark pm = navigationDataSet.getRoutePlacemark();
		String[] tmp = pm.getCoordinates().split(",");
		result[0]= tmp[0];
		tmp = tmp[1].split(",");
		result[1] = tmp[0];
      return result;
	}
	

	
	/**
	 * ".kmz" is appended to the name, the file is always uncompressed, and null is returned on any
	 * unzip or parse failure.
	 */
	public static String getFourCoordinatesFromFile(String fileToRead, Context ctx) {
		NavigationDataSet navigationDataSet = null;
		ByteArrayInputStream is=null;
		XMLReader xr;
		try {
			is = new ByteArrayInputStream(ZipClass.unzip(fileToRead+".kmz", ctx, true));
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();	
			xr = sp.getXMLReader();
			NavigationSaxHandler navSax2Handler = new NavigationSaxHandler();
			xr.setContentHandler(navSax2Handler);
			xr.parse(new InputSource(is));
			navigationDataSet = navSax2Handler.getParsedData();
		} catch (Exception e) {
			return null;
		}
		String coord = navigationDataSet.getRoutePlacemark().getCoordinates();
		// KML coordinates are space-separated "longitude,latitude[,altitude]" tuples, so field 0
		// is longitude and field 1 is latitude.
		String[] tmp = coord.split(" ");
      int tmpSize = tmp.length;
      String[] helper = tmp[0].split(",");
      // Each bound starts from the first point padded by 0.003 degrees on each side.
      double maxLong = Double.valueOf(helper[0])+0.003;
      double minLong = Double.valueOf(helper[0])-0.003;
      double maxLat = Double.valueOf(helper[1])+0.003;
      double minLat = Double.valueOf(helper[1])-0.003;
      
      // For the points 19.00,47.50 and 19.01,47.49 this gives minLong 18.997, maxLong 19.013,
      // minLat 47.487 and maxLat 47.503.
      for(int i = 1; i < tmpSize; ++i) {
      	helper = tmp[i].split(",");
      	maxLong = Math.max(maxLong, Double.valueOf(helper[0])+0.003);
      	minLong = Math.min(minLong, Double.valueOf(helper[0])-0.003);
      	maxLat = Math.max(maxLat, Double.valueOf(helper[1])+0.003);
      	minLat = Math.min(minLat, Double.valueOf(helper[1])-0.003);
      }
		
      StringBuilder builder = new StringBuilder();
      // The output order is minLong,maxLong,minLat,maxLat.
      builder.append(minLong).append(",").append(maxLong).append(",").append(minLat).append(",").append(maxLat);
      Log.i("COORDINATES", builder.toString());
      return builder.toString();
	}
}
