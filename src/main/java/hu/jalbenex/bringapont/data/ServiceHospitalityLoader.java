/*
 * Lists the ServiceHospitality rows of one tourism object, or of all objects when no id is set.
 * Each row fills a CursorServiceHospitalityEntry with phone, opening, description and function
 * texts.
 */
package hu.jalbenex.bringapont.data;

import ds.framework.data.CursorEntry;
import ds.framework.data.CursorEntryList;
import ds.framework.data.CursorEntryListLoader;
import ds.framework.datatypes.WString;
import ds.framework.db.Condition;
import ds.framework.db.TableSelect;

public class ServiceHospitalityLoader extends CursorEntryListLoader {
	/**
	 * Null means no filter, so the whole table is listed.
	 */
	private Integer mTourismObjectId = null;
	
	public ServiceHospitalityLoader() {		
	}
	
	public void setTourismObjectId(Integer tourismObjectId) {
		mTourismObjectId = tourismObjectId;
	}
	
	@Override
	public TableSelect createBaseQuery() {
		TableSelect select = new TableSelect("ServiceHospitality");
		if (mTourismObjectId != null) {
			// The filter is equality on tourism_object_id, passed as an int rather than a quoted
			// pattern.
			select.filter(new Condition("tourism_object_id", mTourismObjectId.intValue()));
		}
		return select;
	}
	
	@Override 
	public CursorServiceHospitalityEntry getRowEntry() {
		return new CursorServiceHospitalityEntry();
	}
	
	/**
	 * Only hands off to the framework loader.
	 */
	@Override
	public void loadList(CursorEntryList destEntryList) {
		super.loadList(destEntryList);
	}

	public static class CursorServiceHospitalityEntry extends CursorEntry {
		public final WString phone1 = new WString();
		public final WString open = new WString();
		public final WString description = new WString();
		public final WString function = new WString();
		
		@Override
		public void defineFields() {
			// The column names keep their capitalised form. No column is bound to the inherited
			// id.
			addFields(
				new Field("Phone1", phone1),
				new Field("Open", open),
				new Field("Description", description),
				new Field("Function", function)
			);
		}
	}	
}
