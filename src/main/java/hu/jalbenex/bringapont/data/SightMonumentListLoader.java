/*
 * Reads monument detail rows from ServiceSightMonument, one CursorSightMonumentEntry per row. With
 * a tourism object id set before the query, only the rows linked to that object through
 * tourism_object_id come back; with none, every monument row does.
 */
package hu.jalbenex.bringapont.data;

import ds.framework.data.CursorEntry;
import ds.framework.data.CursorEntryListLoader;
import ds.framework.datatypes.WString;
import ds.framework.db.Condition;
import ds.framework.db.TableSelect;

/**
 * Lists monument sights from the ServiceSightMonument table.
 */
public class SightMonumentListLoader extends CursorEntryListLoader {
	private Integer mTourismObjectId = null;
	
	public SightMonumentListLoader() {
	}
	
	/**
	 * Pass null to drop the filter again; the value is read only when createBaseQuery runs.
	 */
	public void setTourismObjectId(Integer tourismObjectId) {
		mTourismObjectId = tourismObjectId;
	}
	
	@Override
	public TableSelect createBaseQuery() {
		TableSelect select = new TableSelect("ServiceSightMonument");
		if (mTourismObjectId != null) {
			select.filter(new Condition("tourism_object_id", mTourismObjectId.intValue()));
		}
		return select;
	}
	
	@Override
	public CursorSightMonumentEntry getRowEntry() {
		return new CursorSightMonumentEntry();
	}
	
	public static class CursorSightMonumentEntry extends CursorEntry {
		public final WString phone1 = new WString();
		public final WString open = new WString();
		public final WString admission = new WString();
		public final WString description = new WString();
		public final WString visitability = new WString();
		
		@Override
		public void defineFields() {
			// Column names follow the table built by sight() in BringapontDb; its id and
			// tourism_object_id are not mapped.
			addFields(
				new Field("Phone1", phone1),
				new Field("Open", open),
				new Field("Admission", admission),
				new Field("Description", description),
				new Field("Visitability", visitability)
			);
		}
	}
}
