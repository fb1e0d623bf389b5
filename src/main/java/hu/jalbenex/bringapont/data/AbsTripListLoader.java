/*
 * Base list loader for the trip table. The list query selects every trip row, and each row fills a
 * CursorTripEntry whose wrapped fields are bound to columns by name in defineFields. Subclasses
 * call super.createBaseQuery and add their own ordering and filters. A single entry can also
 * refill itself through load, which runs an entry loader over the same table.
 */
package hu.jalbenex.bringapont.data;

import android.location.Location;

import ds.framework.data.CursorEntry;
import ds.framework.data.CursorEntryListLoader;
import ds.framework.data.CursorEntryLoader;
import ds.framework.datatypes.WDouble;
import ds.framework.datatypes.WInteger;
import ds.framework.datatypes.WString;
import ds.framework.db.TableSelect;

import java.util.ArrayList;

public abstract class AbsTripListLoader extends CursorEntryListLoader {
	/**
	 * Holder for one comment's sender, date and text as wrapped strings; CursorTripEntry keeps
	 * these in its comments list.
	 */
	public static class Comment {
		public final WString sender = new WString();
		public final WString date = new WString();
		public final WString content = new WString();
	}

	public static class CursorTripEntry extends CursorEntry {
		public final WString title = new WString();
		public final WString sender = new WString();
		public final WInteger rating = new WInteger();
		public final WInteger userRating = new WInteger();
		public final WDouble avgRating = new WDouble();
		public final WString type = new WString();
		public final WString difficulty = new WString();
		public final WDouble distance = new WDouble();
		public final WInteger altitudeDiff = new WInteger();
		public final WInteger time = new WInteger();
		public final WString image = new WString();
		public final WString description = new WString();
		public final WString fuelstations = new WString();
		public final WString sights = new WString();
		public final WString tripFileName = new WString();
		public final WString firstLocationLat = new WString();
		public final WString firstLocationLon = new WString();
		/**
		 * Starts as "0"; defineFields binds no column to it, unlike the latitude and longitude
		 * strings.
		 */
		public final WString firstLocationAlt = new WString("0");
		public final WString kmzUrl = new WString();
		
		public String header;
		
		public Location location=new Location("");
		
		public final ArrayList<Comment> comments = new ArrayList<Comment>();

		@Override
		public void defineFields() {
			// Each Field pairs a trip column name with the wrapper it fills, so the strings must
			// match the table's columns as they stand. For example, kmz fills kmzUrl and kmz_path
			// fills tripFileName.
			addFields(new Field("id", id),
					new Field("tripname", title),
					new Field("username", sender),			
					new Field("triptype", type),
					new Field("tripdifficulty", difficulty),
					new Field("lenghttrip", distance),
					new Field("leveldiffernce", altitudeDiff),
				
					new Field("rating", rating),
					new Field("uservote", userRating),
					new Field("avgvote", avgRating),
					
					new Field("fuelstations", fuelstations),
					new Field("sights", sights),
					new Field("kmz", kmzUrl),
					new Field("estimatedtime", time),
					new Field("image", image),
					new Field("description", description),
					new Field("kmz_path", tripFileName),
					new Field("firstLocationLat", firstLocationLat),
						new Field("firstLocationLon", firstLocationLon)
				);
		}		
		
		/**
		 * isEntry is true only while loadEntry refills this same object from the trip table; it is
		 * reset only if loadEntry returns normally.
		 */
		public void load() {
			isEntry = true;
			new TripEntryLoader().loadEntry(this);
			isEntry = false;
		}

		private boolean isEntry = false;
			
		class TripEntryLoader extends CursorEntryLoader {
			protected TableSelect createBaseQuery() {
				return new TableSelect("trip");
			}
		}
		
	}
	/**
	 * Unfiltered, unordered select over trip; subclasses build on this result.
	 */
	@Override
	public TableSelect createBaseQuery() {
		return new TableSelect("trip");
	}
		
	@Override
	public CursorTripEntry getRowEntry() {
		return new CursorTripEntry();
	}	
}
