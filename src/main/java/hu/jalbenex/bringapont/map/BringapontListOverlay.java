/*
 * Holds overlay items in a plain list: add() only stores an item, so populateMe() must follow
 * before the map reads it, while clear() empties the list and repopulates at once.
 */
package hu.jalbenex.bringapont.map;

import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

public class BringapontListOverlay extends ItemizedOverlay<OverlayItem> {

	private ArrayList<OverlayItem> mItems = new ArrayList<OverlayItem>();

	public BringapontListOverlay(Drawable defaultMarker) {
		super(defaultMarker);
	}

	public void clear() {
		mItems.clear();
		populate();
	}

	public void add(OverlayItem item) {
		mItems.add(item);
	}

	public void populateMe() {
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mItems.get(i);
	}

	@Override
	public int size() {
		return mItems.size();
	}
}
