package hu.jalbenex.bringapont.screen;

import ds.framework.app.InterfaceScreenActivity;
import ds.framework.screen.Screen;

import hu.jalbenex.bringapont.MolBringapontActivity;
import hu.jalbenex.bringapont.R;
import hu.jalbenex.bringapont.data.AbsTripListLoader;
import hu.jalbenex.bringapont.map.MapService;
import hu.jalbenex.bringapont.map.TripMap;
import hu.jalbenex.bringapont.vos.TrackData;

/**
 * A trip's route on the activity's map, which is shown under this screen's empty layout while the
 * screen is on.
 */
public class TripMapScreen extends Screen {
	
	private AbsTripListLoader.CursorTripEntry mEntry;
	
	public TripMapScreen(InterfaceScreenActivity in) {
		super(in, R.layout.sight_map);
		mForcedClearOnLeave = true;
	}
	
	@Override
	public boolean onTransport(String from, Object data) {
		if (data != null && data instanceof AbsTripListLoader.CursorTripEntry) {
			// Other data keeps the trip from the last transport.
			mEntry = (AbsTripListLoader.CursorTripEntry) data;
		}
		return super.onTransport(from, data);
	}
	
	@Override
	public void enter() {
		super.enter();
		((MolBringapontActivity) mIn).showMap();
		final TripMap mapView = ((MolBringapontActivity) mIn).getMapView();
		if (mapView != null && mEntry != null) {
			// the map's points open no dialog here
			mapView.setOwner(null);
			// The trip's file is looked up by name in the KMZ trip directory.
			final String fileName = TrackData.getKmzTripDirName(getContext()) + "/" + mEntry.tripFileName.get();
			// the KMZ file is read off the UI thread
			new Thread() {
				@Override
				public void run() {
					// leave does not stop this thread, so setTrip may run after the screen has
					// left.
					mapView.setTrip(MapService.getNavigationDataSetFromFile(fileName, getContext(), false));
				}
			}.start();
		}
	}
	
	@Override
	public void leave() {
		((MolBringapontActivity) mIn).hideMap();
		super.leave();
	}
}
