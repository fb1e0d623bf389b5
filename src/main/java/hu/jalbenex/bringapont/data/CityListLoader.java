/*
 * Lists city rows ordered by name and mapped into CursorCityEntry, optionally limited to one
 * county set before loading.
 */
package hu.jalbenex.bringapont.data;

import ds.framework.data.CursorEntry;
import ds.framework.data.CursorEntryListLoader;
import ds.framework.datatypes.WString;
import ds.framework.db.Condition;
import ds.framework.db.TableSelect;

public class CityListLoader extends CursorEntryListLoader {
	
	/**
	 * Null means no county filter, so every city is listed.
	 */
	private String mCounty = null;
	
	public CityListLoader() {
		super();
	}

	public void setCounty(String county) {
		mCounty = county;
	}
	
	@Override
	public TableSelect createBaseQuery() {
		TableSelect select = new TableSelect("city");
		select.orderBy("name");
		if (mCounty != null) {
			// Doubling single quotes keeps the value one SQL literal; for example, O'Brien becomes
			// 'O''Brien'. No % is added, so the value is the whole pattern.
			select.filter(new Condition("county", "LIKE", "'" + mCounty.replace("'", "''") + "'"));
		}
		return select;
	}
	
	@Override
	public CursorCityEntry getRowEntry() {
		return new CursorCityEntry();
	}

	public static class CursorCityEntry extends CursorEntry {
		public final WString title = new WString();
		public final WString county = new WString();

		@Override
		public void defineFields() {
			addFields(
				new Field("name", title),
				new Field("county", county)
			);
		}
	}
}
