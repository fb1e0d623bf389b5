/*
 * Loads every row of the link table, unfiltered and unordered, into entries holding the id and
 * name.
 */
package hu.jalbenex.bringapont.data;

import ds.framework.data.CursorEntry;
import ds.framework.data.CursorEntryListLoader;
import ds.framework.datatypes.WString;
import ds.framework.db.TableSelect;

public class RSSLinkListLoader extends CursorEntryListLoader {

	public static class CursorRSSLinkEntry extends CursorEntry {
		public final WString title = new WString();

		@Override
		public void defineFields() {
			// The name column fills title.
			addFields(new Field("id", id),
				new Field("name", title)
			);
		}
		
	}
	
	public RSSLinkListLoader() {
		super();
	}

	@Override
	public TableSelect createBaseQuery() {
		return new TableSelect("link");
	}

	@Override
	public CursorRSSLinkEntry getRowEntry() {
		return new CursorRSSLinkEntry();
	}
	
}
