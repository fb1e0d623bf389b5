package hu.jalbenex.bringapont.data;

import ds.framework.db.Condition;
import ds.framework.db.TableSelect;

/**
 * Lists trips; for sight listing only those whose sights list holds any id.
 */
public class TripListLoader extends AbsTripListLoader {
	
	private boolean mForSightListing = false;

	public TripListLoader() {
	}
	
	public void setForSightListing(boolean forSightListing) {
		mForSightListing = forSightListing;
	}
	
	@Override
	public TableSelect createBaseQuery() {
		TableSelect baseQuery = super.createBaseQuery();
		
		if (mForSightListing) {
			// Sights lists are JSON array texts such as "[12,34]"; "" and "[]" do not match.
			baseQuery.filter(new Condition("sights", "LIKE", "'[_%]'"));
		}
		
		return baseQuery;
	}
	
}
