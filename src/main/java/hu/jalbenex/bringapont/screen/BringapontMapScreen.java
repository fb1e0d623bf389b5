/*
 * Shows on the activity's map the bike points received by transport, as a BringapontListOverlay.
 * On enter it shows the map, builds the overlay from the entries and centres on them. On leave it
 * takes the overlay off and hides the map again.
 */
package hu.jalbenex.bringapont.screen;

import android.graphics.drawable.Drawable;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

import ds.framework.app.InterfaceScreenActivity;
import ds.framework.data.CursorEntry;
import ds.framework.screen.Screen;

import hu.jalbenex.bringapont.MolBringapontActivity;
import hu.jalbenex.bringapont.R;
import hu.jalbenex.bringapont.data.FuelStationListLoader;
import hu.jalbenex.bringapont.map.BringapontListOverlay;
import hu.jalbenex.bringapont.map.TripMap;

import java.util.ArrayList;

/**
 * Shows the bike points it receives on the activity's map, fitted into view. Its own layout is
 * transparent, so the map lying under the screens shows through; the map is hidden again on
 * leave.
 */
public class BringapontMapScreen extends Screen
{
	private ArrayList<CursorEntry> mEntries;
	private BringapontListOverlay mOverlay;

	public BringapontMapScreen(InterfaceScreenActivity in)
	{
		super(in, R.layout.bringapont_map);
		mForcedClearOnLeave = true;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean onTransport(String from, Object data)
	{
		// A back step brings no data, so the points are kept.
		if (data instanceof ArrayList)
		{
			// The list is taken to hold FuelStationListLoader.CursorBringapontEntry items, as the
			// list screen's map button sends.
			mEntries = (ArrayList<CursorEntry>) data;
		}
		return super.onTransport(from, data);
	}

	@Override
	public void enter()
	{
		super.enter();
		// The screen only works inside MolBringapontActivity.
		MolBringapontActivity activity = (MolBringapontActivity) mIn;
		// The map is shown before it is fetched and filled.
		activity.showMap();
		TripMap mapView = activity.getMapView();
		if (mapView != null && mEntries != null && !mEntries.isEmpty())
		{
			showPoints(mapView);
		}
	}

	@Override
	public void leave()
	{
		MolBringapontActivity activity = (MolBringapontActivity) mIn;
		TripMap mapView = activity.getMapView();
		if (mapView != null && mOverlay != null)
		{
			// Removing the overlay keeps the next enter from stacking a second layer of the same
			// points.
			mapView.getOverlays().remove(mOverlay);
			mapView.invalidate();
		}
		mOverlay = null;
		activity.hideMap();
		super.leave();
	}

	@SuppressWarnings("deprecation")
	private void showPoints(TripMap mapView)
	{
		// The marker's tip, its bottom centre, marks the point.
		Drawable marker = getContext().getResources().getDrawable(R.drawable.bringapont_pin);
		int w = marker.getIntrinsicWidth();
		int h = marker.getIntrinsicHeight();
		// For a marker 31 wide and 40 high, the bounds are -15..16 by -40..0, so point (0,0) is
		// the bottom centre.
		marker.setBounds(-w / 2, -h, w - w / 2, 0);

		mOverlay = new BringapontListOverlay(marker);
		ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();
		for (CursorEntry e : mEntries)
		{
			FuelStationListLoader.CursorBringapontEntry entry = (FuelStationListLoader.CursorBringapontEntry) e;
			// Degrees are stored as rounded micro-degrees, as GeoPoint needs.
			GeoPoint point = new GeoPoint((int) Math.round(entry.gpsLat.get() * 1E6), (int) Math.round(entry.gpsLng.get() * 1E6));
			mOverlay.add(new OverlayItem(point, entry.title.get(), ""));
			points.add(point);
		}
		mOverlay.populateMe();
		mapView.getOverlays().add(mOverlay);

		// One point gives fitTo a zero span, so the map is instead centred on it at street level.
		// zoomToPosition posts this to the main thread, while fitTo moves the map at once.
		if (points.size() == 1)
		{
			// The Location only carries the point's degrees, read back from its micro-degrees,
			// into zoomToPosition.
			Location location = new Location("");
			location.setLatitude(points.get(0).getLatitudeE6() / 1E6);
			location.setLongitude(points.get(0).getLongitudeE6() / 1E6);
			mapView.zoomToPosition(location);
		}
		else
		{
			mapView.fitTo(points);
		}
		mapView.invalidate();
	}
}
