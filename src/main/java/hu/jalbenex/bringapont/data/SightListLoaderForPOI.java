/*
 * Builds an unordered query over tourism_object for placing sights by position, mapping each row
 * into a CursorSightForPOIEntry with only id, name and coordinates. setServiceType must be called
 * before the query is built; left null, every tourism object is listed.
 */
package hu.jalbenex.bringapont.data;

import ds.framework.data.CursorEntry;
import ds.framework.data.CursorEntryListLoader;
import ds.framework.datatypes.WDouble;
import ds.framework.datatypes.WString;
import ds.framework.db.Condition;
import ds.framework.db.TableSelect;

/**
 * Lists the position and name of the tourism objects of the given service types, for the map.
 */
public class SightListLoaderForPOI extends CursorEntryListLoader {
	private int[] mServiceType = null;

	public SightListLoaderForPOI() {
		super();
	}
	
	public void setServiceType(int[] serviceType) {
		mServiceType = serviceType;
	}

	@Override
	public TableSelect createBaseQuery() {
		TableSelect select = new TableSelect("tourism_object");
		if (mServiceType != null) {
			select.filter(new Condition("ServiceType", mServiceType));
		}
		return select;
	}
	
	@Override
	public CursorSightForPOIEntry getRowEntry() {
		return new CursorSightForPOIEntry();
	}

	public static class CursorSightForPOIEntry extends CursorEntry {
		public final WString name = new WString();
		public final WDouble gpsLat = new WDouble();
		public final WDouble gpsLng = new WDouble();
		
		@Override
		public void defineFields() {
			// Only four tourism_object columns are mapped; Settlement and the image columns that
			// SightListLoader's entry reads stay unread here.
			addFields(
				new Field("id", id),
				new Field("Name", name),
				new Field("Latitude", gpsLat),
				new Field("Longitude", gpsLng)
			);
		}
	}
}
