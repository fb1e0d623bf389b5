/*
 * Builds the station list query over fuel_station, ordered by stationName, and maps each row into
 * CursorBringapontEntry. A LIKE filter is added for each criterion that is set. By default only
 * stations whose services text contains bikePOINT are included, until setOnlyBringaPoints(false)
 * is called. The setters only store values, so they must be called before loading for the query to
 * see them.
 */
package hu.jalbenex.bringapont.data;

import ds.framework.data.CursorEntry;
import ds.framework.data.CursorEntryList;
import ds.framework.data.CursorEntryListLoader;
import ds.framework.datatypes.WBoolean;
import ds.framework.datatypes.WDouble;
import ds.framework.datatypes.WString;
import ds.framework.db.Condition;
import ds.framework.db.TableSelect;

public class FuelStationListLoader extends CursorEntryListLoader {
	private String mCounty = null;
	private String mCity = null;
	private String mServices = null;
	private String mName = null;
	/**
	 * Defaults to true, so a fresh loader lists only bikePOINT stations.
	 */
	private boolean mOnlyBringaPoints = true;
	
	public FuelStationListLoader() {
		
	}
	
	@Override
	public TableSelect createBaseQuery() {
		TableSelect select = new TableSelect("fuel_station");
		select.orderBy("stationName");
		if(mOnlyBringaPoints) {
			// With % on both sides, bikePOINT matches anywhere in the services text.
			select.filter(new Condition("services", "LIKE", "'%bikePOINT%'"));
		}		
		if (mCounty != null) {
			// Single quotes are doubled so the value stays one SQL literal. No % is added, so the
			// caller's value is the whole pattern and may carry its own wildcards; the same holds
			// for city, services and name below.
			select.filter(new Condition("county", "LIKE", "'" + mCounty.replace("'", "''") + "'"));
		}
		if (mCity != null) {
			select.filter(new Condition("city", "LIKE", "'" + mCity.replace("'", "''") + "'"));
		}
		if (mServices != null) {
			// When the bikePOINT filter is also on, this adds a second pattern on the same
			// services column.
			select.filter(new Condition("services", "LIKE", "'" + mServices.replace("'", "''") + "'"));
		}
		if (mName != null) {
			select.filter(new Condition("stationName", "LIKE", "'" + mName.replace("'", "''") + "'"));
		}

		return select;
	}
	
	public void setOnlyBringaPoints(boolean onlyBPs) {
		this.mOnlyBringaPoints = onlyBPs;
	}
	
	public void setCounty(String county) {
		this.mCounty = county;
	}
	
	public void setCity(String city) {
		this.mCity = city;
	}
	
	public void setServices(String services) {
		this.mServices = services;
	}

	public void setName(String name) {
		this.mName = name;
	}
	
	@Override 
	public CursorBringapontEntry getRowEntry() {
		return new CursorBringapontEntry();
	}
	
	/**
	 * Only hands off to the framework loader.
	 */
	@Override
	public void loadList(CursorEntryList destEntryList) {
		super.loadList(destEntryList);
	}

	public static class CursorBringapontEntry extends CursorEntry {
		public final WString title = new WString();
		public final WString phone = new WString();
		public final WDouble gpsLat = new WDouble();
		public final WDouble gpsLng = new WDouble();
		public final WString openWWD = new WString();
		public final WString openWSAT = new WString();
		public final WString openWSUN = new WString();
		public final WString openSWD = new WString();
		public final WString openSSAT = new WString();
		public final WString openSSUN = new WString();
		public final WString services = new WString();
		/**
		 * No column in defineFields maps to this flag.
		 */
		public final WBoolean lastInList = new WBoolean();
		
		@Override
		public void defineFields() {
			// Column names map one to one onto fields. stationID fills the inherited id, latitude
			// and longitude load as doubles, and the rest load as text.
			addFields(
				new Field("stationID", id),
				new Field("stationName", title),
				new Field("phoneNumber", phone),
				new Field("latitude", gpsLat),
				new Field("longitude", gpsLng),
				new Field("openedWinterWeekDay", openWWD),
				new Field("openedWinterSaturday", openWSAT),
				new Field("openedWinterSunday", openWSUN),
				new Field("openedSummerWeekDay", openSWD),
				new Field("openedSummerSaturday", openSSAT),
				new Field("openedSummerSunday", openSSUN),
				new Field("services", services)
			);
		}
	}	
}
