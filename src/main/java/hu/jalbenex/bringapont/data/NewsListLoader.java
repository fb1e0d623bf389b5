/*
 * Lists news rows into CursorNewsEntry, ordered on date through orderBy("date", false) rather than
 * the one-argument form the other loaders use.
 */
package hu.jalbenex.bringapont.data;

import ds.framework.data.CursorEntry;
import ds.framework.data.CursorEntryListLoader;
import ds.framework.data.CursorEntryLoader;
import ds.framework.datatypes.WString;
import ds.framework.db.TableSelect;

public class NewsListLoader extends CursorEntryListLoader {

	public static class CursorNewsEntry extends CursorEntry {
		public final WString title = new WString();
		public final WString lead = new WString();
		public final WString date = new WString();
		public final WString content = new WString();
		public final WString image = new WString();

		public boolean isEntry = false;

		@Override
		public void defineFields() {
			// The inherited id and five text columns are bound by name.
			addFields(new Field("id", id), 
					new Field("title", title),
					new Field("lead", lead),
					new Field("date", date),
					new Field("content", content),
					new Field("image", image)
				);
		}

		/**
		 * Reads one entry from the news table, the same table as the list query.
		 */
		class NewsEntryLoader extends CursorEntryLoader {
			protected TableSelect createBaseQuery() {
				return new TableSelect("news");
			}
		}
	}

	
	public NewsListLoader() {
		super();
	}

	@Override
	public TableSelect createBaseQuery() {
		TableSelect t = new TableSelect("news");
		t.orderBy("date", false);
		return t;
	}

	@Override
	public CursorNewsEntry getRowEntry() {
		return new CursorNewsEntry();
	}
	
}
