/*
 * Map overlay that holds OverlayItems, draws each with its marker anchored at bottom centre, and
 * passes tapped items to TripMap with a category code chosen from the item's snippet text.
 */
package hu.jalbenex.bringapont.map;

import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import ds.framework.app.InterfaceScreenActivity;

import java.util.ArrayList;

public class PointsItemizedOverlay extends ItemizedOverlay<OverlayItem> {
	
	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();

	public InterfaceScreenActivity mIn;
	
	private TripMap mMap;
	
	public PointsItemizedOverlay(TripMap map, Drawable defaultMarker) {
		super(boundCenterBottom(defaultMarker));
		
		mMap = map;
		
		populate();
	}

	public void addOverlayItem(OverlayItem overlay) {

		mOverlays.add(overlay);

		// Resetting the focus index to -1 keeps a stale index from pointing into the changed list,
		// and populate() makes the base class re-read size() and createItem.
		setLastFocusedIndex(-1);
		populate();
	}


	@Override
	protected OverlayItem createItem(int i) {
		return mOverlays.get(i);
	}
	
	public void clear() {
		mOverlays.clear();
		
		setLastFocusedIndex(-1);
		populate();
	}

	@Override
	public int size() {
		return mOverlays.size();
	}
	
	@Override
	protected boolean onTap(final int index) {
		final OverlayItem item = mOverlays.get(index);

		// The three category snippets map to 1, 2 and 3, the fourth string maps to 0, and any
		// other snippet maps to 4; returning true consumes the tap.
		if (item.getSnippet().equals("Látványosság")) {
			mMap.onPointTap(item, 1);
		} else if (item.getSnippet().equals("Szállás")) {
			mMap.onPointTap(item, 2);
		} else if (item.getSnippet().equals("Vendéglátás")) {
			mMap.onPointTap(item, 3);
		} else if (item.getSnippet().equals("bringaPONT")) {
			mMap.onPointTap(item, 0);
		} else {
			mMap.onPointTap(item, 4);
		}
		
		
  	   return true;
	}

}
