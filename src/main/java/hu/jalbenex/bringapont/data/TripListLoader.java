package hu.jalbenex.bringapont.data;

import ds.framework.db.Condition;
import ds.framework.db.TableSelect;

import java.util.ArrayList;

/**
 * Lists trips; for sight listing only those whose sights list holds any id, for a region only that
 * region's trips.
 */
public class TripListLoader extends AbsTripListLoader {
	
	private boolean mForSightListing = false;
	private Integer mRegion = null;
	/**
	 * Kept in step with mOrderAsc: orderBy always appends to both, so index at holds one order
	 * term.
	 */
	private final ArrayList<String> mOrderColumns = new ArrayList<String>();
	private final ArrayList<Boolean> mOrderAsc = new ArrayList<Boolean>();

	public TripListLoader() {
	}
	
	public void setForSightListing(boolean forSightListing) {
		mForSightListing = forSightListing;
	}
	
	/**
	 * @param region the region's id, one of R.array.region_ids
	 */
	public void setRegion(int region) {
		// Once a region is set, nothing clears it; a new loader is needed to list every region.
		mRegion = region;
	}
	
	/**
	 * Orders by column after any earlier order; asc false gives descending order.
	 */
	public void orderBy(String column, boolean asc) {
		mOrderColumns.add(column);
		mOrderAsc.add(asc);
	}
	
	@Override
	public TableSelect createBaseQuery() {
		TableSelect baseQuery = super.createBaseQuery();
		
		if (mForSightListing) {
			// Sights lists are JSON array texts such as "[12,34]"; "" and "[]" do not match.
			baseQuery.filter(new Condition("sights", "LIKE", "'[_%]'"));
		}
		if (mRegion != null) {
			baseQuery.filter(new Condition("region", mRegion.intValue()));
		}
		for (int at = 0; at < mOrderColumns.size(); at++) {
			// The terms are applied in the order orderBy was called, so the first call is the
			// primary sort.
			baseQuery.orderBy(mOrderColumns.get(at), mOrderAsc.get(at));
		}
		
		return baseQuery;
	}
	
}
