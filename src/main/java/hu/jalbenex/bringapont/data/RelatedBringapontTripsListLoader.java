package hu.jalbenex.bringapont.data;

import ds.framework.db.Condition;
import ds.framework.db.ConditionTree;
import ds.framework.db.TableSelect;

/**
 * Lists trips whose fuelstations list mentions a given station id.
 */
public class RelatedBringapontTripsListLoader extends AbsTripListLoader{
	private Integer mFuelStationID = null;

	public RelatedBringapontTripsListLoader() {
	}
	
	public void setFuelStationID(Integer fuelStationId) {
		mFuelStationID = fuelStationId;
	}
	
	@Override
	public TableSelect createBaseQuery() {
		TableSelect baseQuery = super.createBaseQuery();
		baseQuery.orderBy("tripname", false);
		
		if (mFuelStationID != null) {
			ConditionTree conditionTree = new ConditionTree();
			// Group 2 ORs the two patterns: the id at the list start after '[' or after a comma.
			// With no trailing delimiter, id 1 also matches 12.
			conditionTree = conditionTree.addCondition(2, new Condition("fuelstations","LIKE","'%[" + mFuelStationID + "%'"));
			conditionTree = conditionTree.addCondition(2, new Condition("fuelstations","LIKE","'%," + mFuelStationID + "%'"));
			baseQuery.filter(conditionTree);
		}
		
		return baseQuery;
	}
	
}
