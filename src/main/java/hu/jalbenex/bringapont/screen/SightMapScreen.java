/*
 * Shows one sight on the activity's map while this screen is active. The sight arrives through
 * onTransport as a sight entry and is kept for later visits. enter shows the map and copies the
 * entry's name and coordinates into a single POI entry. It gives that entry to the map as its
 * sights and zooms to its position. leave hides the map before the base leave runs.
 */
package hu.jalbenex.bringapont.screen;

import android.location.Location;

import ds.framework.app.InterfaceScreenActivity;
import ds.framework.data.CursorEntry;
import ds.framework.screen.Screen;

import hu.jalbenex.bringapont.MolBringapontActivity;
import hu.jalbenex.bringapont.R;
import hu.jalbenex.bringapont.data.SightListLoader;
import hu.jalbenex.bringapont.data.SightListLoaderForPOI;
import hu.jalbenex.bringapont.map.TripMap;

import java.util.ArrayList;

/**
 * A sight's pin on the activity's map, which is shown under this screen's empty layout while the
 * screen is on; the map is centred on the sight.
 */
public class SightMapScreen extends Screen {
	
	private SightListLoader.CursorSightEntry mEntry;
	
	public SightMapScreen(InterfaceScreenActivity in) {
		super(in, R.layout.sight_map);
		mForcedClearOnLeave = true;
	}
	
	@Override
	public boolean onTransport(String from, Object data) {
		// Other or null data keeps the previous entry, so entering again shows the last sight.
		if (data != null && data instanceof SightListLoader.CursorSightEntry) {
			mEntry = (SightListLoader.CursorSightEntry) data;
		}
		return super.onTransport(from, data);
	}
	
	@Override
	public void enter() {
		super.enter();
		((MolBringapontActivity) mIn).showMap();
		final TripMap mapView = ((MolBringapontActivity) mIn).getMapView();
		// With no map view or no sight yet, the map is shown without changes.
		if (mapView != null && mEntry != null) {
			// the map's points open no dialog here
			mapView.setOwner(null);
			// Only the name and coordinates are copied, because the map's POI entry type is filled
			// field by field.
			SightListLoaderForPOI.CursorSightForPOIEntry poiEntry = new SightListLoaderForPOI.CursorSightForPOIEntry();
			poiEntry.name.set(mEntry.name.get());
			poiEntry.gpsLat.set(mEntry.gpsLat.get());
			poiEntry.gpsLng.set(mEntry.gpsLng.get());
			ArrayList<CursorEntry> sights = new ArrayList<CursorEntry>();
			sights.add(poiEntry);
			mapView.setSights(sights, true);
			
			// The empty provider name is used only to carry coordinates to zoomToPosition.
			Location location = new Location("");
			location.setLatitude(mEntry.gpsLat.get());
			location.setLongitude(mEntry.gpsLng.get());
			mapView.zoomToPosition(location);
		}
	}
	
	@Override
	public void leave() {
		((MolBringapontActivity) mIn).hideMap();
		super.leave();
	}
}
