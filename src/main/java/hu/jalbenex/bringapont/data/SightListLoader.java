/*
 * Builds the query behind a sight list and maps each tourism_object row into a CursorSightEntry.
 * The two setters only store filters; createBaseQuery reads them when it builds the select, so
 * they must be set before the loader queries, and a null filter leaves that column unrestricted.
 * Rows always come ordered by Name.
 */
package hu.jalbenex.bringapont.data;

import ds.framework.data.CursorEntry;
import ds.framework.data.CursorEntryListLoader;
import ds.framework.datatypes.WDouble;
import ds.framework.datatypes.WString;
import ds.framework.db.Condition;
import ds.framework.db.TableSelect;

import org.json.JSONArray;

/**
 * Lists tourism objects by name, limited to the given service types and sight ids when set.
 */
public class SightListLoader extends CursorEntryListLoader {
	/**
	 * Null means every ServiceType; per the column's comment in BringapontDb, 1 is sight, 2
	 * accommodation, 3 hospitality and 4 both.
	 */
	private int[] mServiceType = null;
	private JSONArray mSightsIDs = null;

	public SightListLoader() {
		super();
	}
	
	public void setServiceType(int[] serviceType) {
		mServiceType = serviceType;
	}
	
	public void setSightsIDs(JSONArray sightsIDs) {
		mSightsIDs = sightsIDs;
	}

	@Override
	public TableSelect createBaseQuery() {
		TableSelect select = new TableSelect("tourism_object");
		select.orderBy("Name");
		if (mServiceType != null) {
			select.filter(new Condition("ServiceType", mServiceType));
		}
		// An empty array matches no sight.
		if (mSightsIDs != null) {
			int sightsCount = mSightsIDs.length();
			int[] ids = new int[sightsCount];
			
			for (int i = 0; i < sightsCount; i++) {
				// Entries are read with optInt, so an array [12,"x",34] gives the ids 12, 0 and
				// 34.
				ids[i] = mSightsIDs.optInt(i);
			}
			select.filter(new Condition("id", ids));
		}
		return select;
	}
	
	@Override
	public CursorSightEntry getRowEntry() {
		return new CursorSightEntry();
	}

	public static class CursorSightEntry extends CursorEntry {
		public final WString name = new WString();
		public final WString settlement = new WString();
		public final WDouble gpsLat = new WDouble();
		public final WDouble gpsLng = new WDouble();
		public final WString image = new WString();
		public final WString image120 = new WString();
		public final WString image330 = new WString();
		
		/**
		 * Not a mapped column; the list screens set it on the first sight of each initial letter.
		 */
		public String header;
		
		@Override
		public void defineFields() {
			// The Field names are the tourism_object column names in BringapontDb; id is the field
			// inherited from CursorEntry.
			addFields(
				new Field("id", id),
				new Field("Name", name),
				new Field("Settlement", settlement),
				new Field("Latitude", gpsLat),
				new Field("Longitude", gpsLng),
				new Field("Image", image),
				new Field("Image120", image120),
				new Field("Image330", image330)
			);
		}
	}
}
