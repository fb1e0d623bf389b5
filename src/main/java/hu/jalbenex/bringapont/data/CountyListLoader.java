/*
 * Loads every county row, ordered by name, into entries that hold only the name.
 */
package hu.jalbenex.bringapont.data;

import ds.framework.data.CursorEntry;
import ds.framework.data.CursorEntryListLoader;
import ds.framework.datatypes.WString;
import ds.framework.db.TableSelect;

public class CountyListLoader extends CursorEntryListLoader {
	
	public CountyListLoader() {
		super();
	}

	@Override
	public TableSelect createBaseQuery() {
		TableSelect select = new TableSelect("county");
		select.orderBy("name");
		return select;
	}

	@Override
	public CursorCountyEntry getRowEntry() {
		return new CursorCountyEntry();
	}

	public static class CursorCountyEntry extends CursorEntry {
		public final WString title = new WString();

		@Override
		public void defineFields() {
			// Only the name column is bound, filling title.
			addFields(
				new Field("name", title)
			);
		}
	}
}
