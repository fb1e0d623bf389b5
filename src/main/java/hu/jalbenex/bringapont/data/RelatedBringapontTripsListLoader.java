/*
 * Narrows the trip list to trips whose fuelstations text lists a given station id, ordered on
 * tripname. With no id set, every trip is returned.
 */
package hu.jalbenex.bringapont.data;

import ds.framework.db.Condition;
import ds.framework.db.ConditionTree;
import ds.framework.db.TableSelect;

public class RelatedBringapontTripsListLoader extends AbsTripListLoader{
	/**
	 * Null means no station filter.
	 */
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
			// OR joins the patterns: the id after '[' or a comma, and before a comma or ']', so
			// id 1 does not match 12.
			conditionTree = conditionTree.addCondition(ConditionTree.OR, new Condition("fuelstations","LIKE","'%[" + mFuelStationID + ",%'"));
			// The id is matched with no spaces around it. With id 7, a list [3,7,12] matches
			// through ",7,", while [17] matches none of the four patterns and [3, 7] would not
			// match either.
			conditionTree = conditionTree.addCondition(ConditionTree.OR, new Condition("fuelstations","LIKE","'%," + mFuelStationID + ",%'"));
			conditionTree = conditionTree.addCondition(ConditionTree.OR, new Condition("fuelstations","LIKE","'%[" + mFuelStationID + "]%'"));
			conditionTree = conditionTree.addCondition(ConditionTree.OR, new Condition("fuelstations","LIKE","'%," + mFuelStationID + "]%'"));
			// The four patterns are attached as one OR tree.
			baseQuery.filter(conditionTree);
		}
		
		return baseQuery;
	}
	
}
