/*
 * Builds a bikePOINT-only station query limited to the ids held in a JSON array. It reuses
 * FuelStationListLoader's row entry, so both lists expose the same fields.
 */
package hu.jalbenex.bringapont.data;

import ds.framework.data.CursorEntry;
import ds.framework.data.CursorEntryListLoader;
import ds.framework.db.Condition;
import ds.framework.db.ConditionTree;
import ds.framework.db.TableSelect;

import org.json.JSONArray;
import org.json.JSONException;

public class RelatedFuelStationListLoader extends CursorEntryListLoader {
	/**
	 * Null means no id filter, so every bikePOINT station is listed.
	 */
	private JSONArray mFuelStationIDs = null;

	public RelatedFuelStationListLoader() {
		super();
	}
	
	public void setFuelStationIDs(JSONArray fuelStationIDs) {
		mFuelStationIDs = fuelStationIDs;
	}

	@Override
	public TableSelect createBaseQuery() {
		TableSelect select = new TableSelect("fuel_station");
		select.orderBy("stationName");
		select.filter(new Condition("services", "LIKE", "'%bikePOINT%'"));

		// An empty array matches no station; any entry that is not an int is skipped with a logged
		// error.
		if (mFuelStationIDs != null) {
			int fuelStationsCounts = mFuelStationIDs.length();
			ConditionTree conditionTree = new ConditionTree();
			
			for (int i = 0; i < fuelStationsCounts; i++) {
				try{
					// OR joins the equality conditions, so any listed id matches.
					conditionTree = conditionTree.addCondition(ConditionTree.OR, new Condition("stationID",mFuelStationIDs.getInt(i)));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			select.filter(conditionTree);
			// With zero ids the OR tree has no conditions, so this extra condition over an empty
			// id array is what excludes every row.
			if (fuelStationsCounts == 0) {
				select.filter(new Condition("stationID", new int[0]));
			}
		}
		return select;
	}
	
	/**
	 * Rows load into the same entry type that FuelStationListLoader uses.
	 */
	@Override
	public CursorEntry getRowEntry() {
		return new FuelStationListLoader.CursorBringapontEntry();
	}
}
