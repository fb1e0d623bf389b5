/*
 * Narrows the trip list to trips whose sights text lists a given sight id, ordered on tripname.
 * With no id set, every trip is returned.
 */
package hu.jalbenex.bringapont.data;

import ds.framework.db.Condition;
import ds.framework.db.ConditionTree;
import ds.framework.db.TableSelect;

public class RelatedTripListLoader extends AbsTripListLoader {
	
	/**
	 * Null means no sight filter.
	 */
	private Integer mSightID = null;

	public RelatedTripListLoader() {
	}
	
	public void setSightID(Integer sightID) {
		mSightID = sightID;
	}
	
	@Override
	public TableSelect createBaseQuery() {
		TableSelect baseQuery = super.createBaseQuery();
		baseQuery.orderBy("tripname", false);
		
		if (mSightID != null) {
			ConditionTree conditionTree = new ConditionTree();
			// Requiring the trailing comma or ']' keeps id 1 from matching 12.
			conditionTree = conditionTree.addCondition(ConditionTree.OR, new Condition("sights","LIKE","'%[" + mSightID + ",%'"));
			// With id 5, [5] matches through "[5]" and [2,5] through ",5]", while [15] matches
			// none. The list must have no spaces after its commas.
			conditionTree = conditionTree.addCondition(ConditionTree.OR, new Condition("sights","LIKE","'%," + mSightID + ",%'"));
			conditionTree = conditionTree.addCondition(ConditionTree.OR, new Condition("sights","LIKE","'%[" + mSightID + "]%'"));
			conditionTree = conditionTree.addCondition(ConditionTree.OR, new Condition("sights","LIKE","'%," + mSightID + "]%'"));
			// The four patterns are attached as one OR tree.
			baseQuery.filter(conditionTree);
		} 
		
		return baseQuery;
	}
	
}
