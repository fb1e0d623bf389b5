package hu.jalbenex.bringapont.map;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;

import ds.framework.data.CursorEntry;

import hu.jalbenex.bringapont.R;
import hu.jalbenex.bringapont.data.FuelStationListLoader;
import hu.jalbenex.bringapont.data.SightListLoaderForPOI;

import java.util.ArrayList;

/**
 * The app's one map: a trip line, the line of the ride being recorded and four layers of tappable
 * points (bike points, sights, accommodations, hospitalities). A tapped point goes to the owner.
 * The setters may be called from any thread; the map itself is changed on the main thread, in the
 * order of the calls.
 */
public class TripMap extends MapView {

	/**
	 * Receives the points tapped on the map; onPointTap calls it on the main thread.
	 */
	public interface MapViewOwnerInterface {
		/**
		 * @param category 0 bike point, 1 sight, 2 accommodation, 3 hospitality
		 */
		public void showDialog(OverlayItem item, int category);
	}

	/**
	 * PointsItemizedOverlay tells the category of a point by these snippets.
	 */
	private static final String SNIPPET_BRINGAPONT = "bringaPONT";
	/**
	 * Each snippet must differ from the others, or taps on two layers would report the same
	 * category.
	 */
	private static final String SNIPPET_SIGHT = "Látványosság";
	private static final String SNIPPET_ACCOMMODATION = "Szállás";
	private static final String SNIPPET_HOSPITALITY = "Vendéglátás";

	/**
	 * The zoom level zoomToPosition shows.
	 */
	private static final int POSITION_ZOOM = 15;

	/**
	 * Posts run on the main thread in the order they were made, so setter calls from any thread
	 * reach the map in call order.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Volatile because setOwner may run on another thread while onPointTap reads the field on the
	 * main thread.
	 */
	private volatile MapViewOwnerInterface mOwner;

	private LineOverlay mTripOverlay;
	private LineOverlay mTrackOverlay;

	private PointsItemizedOverlay mBringapontOverlay;
	private PointsItemizedOverlay mSightOverlay;
	private PointsItemizedOverlay mAccommodationOverlay;
	private PointsItemizedOverlay mHospitalityOverlay;

	public TripMap(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Lines lie at the bottom, bike points on top, so a tap reaches a bike point first.
	 */
	@SuppressWarnings("deprecation")
	private void init() {
		mTripOverlay = new LineOverlay(Color.BLUE);
		mTrackOverlay = new LineOverlay(Color.RED);
		final Resources res = getResources();
		mAccommodationOverlay = new PointsItemizedOverlay(this, res.getDrawable(R.drawable.green_poi));
		mHospitalityOverlay = new PointsItemizedOverlay(this, res.getDrawable(R.drawable.gray_poi));
		mSightOverlay = new PointsItemizedOverlay(this, res.getDrawable(R.drawable.red_poi));
		mBringapontOverlay = new PointsItemizedOverlay(this, res.getDrawable(R.drawable.bringapont_pin));

		getOverlays().add(mTripOverlay);
		getOverlays().add(mTrackOverlay);
		getOverlays().add(mAccommodationOverlay);
		getOverlays().add(mHospitalityOverlay);
		getOverlays().add(mSightOverlay);
		getOverlays().add(mBringapontOverlay);
	}

	public void setOwner(MapViewOwnerInterface owner) {
		mOwner = owner;
	}

	/**
	 * Called by the point layers on the main thread.
	 */
	public void onPointTap(OverlayItem item, int category) {
		final MapViewOwnerInterface owner = mOwner;
		if (owner != null) {
			owner.showDialog(item, category);
		}
	}

	/**
	 * Draws the route placemark and fits the map to it; null, or a set without a route, removes
	 * the trip.
	 */
	public void setTrip(NavigationDataSet trip) {
		// Only a trip moves and zooms the map; the recorded track never does.
		setLine(mTripOverlay, trip, true);
	}

	public void removeTrip() {
		// Null empties the trip line and leaves the map where it is.
		setLine(mTripOverlay, null, false);
	}

	/**
	 * Draws the ride being recorded from the route placemark; the map is not moved.
	 */
	public void setTrack(NavigationDataSet track) {
		setLine(mTrackOverlay, track, false);
	}

	/**
	 * @param entries SightListLoaderForPOI.CursorSightForPOIEntry items
	 * @param clear remove the shown sights first
	 */
	public void setSights(ArrayList<CursorEntry> entries, boolean clear) {
		setPoints(mSightOverlay, entries, SNIPPET_SIGHT, clear);
	}

	public void removeSights() {
		// Null entries with clear set leave the layer empty.
		setPoints(mSightOverlay, null, SNIPPET_SIGHT, true);
	}

	/**
	 * @param entries SightListLoaderForPOI.CursorSightForPOIEntry items
	 * @param clear remove the shown accommodations first
	 */
	public void setAccommodations(ArrayList<CursorEntry> entries, boolean clear) {
		setPoints(mAccommodationOverlay, entries, SNIPPET_ACCOMMODATION, clear);
	}

	public void removeAccommodations() {
		setPoints(mAccommodationOverlay, null, SNIPPET_ACCOMMODATION, true);
	}

	/**
	 * @param entries SightListLoaderForPOI.CursorSightForPOIEntry items
	 * @param clear remove the shown hospitalities first
	 */
	public void setHospitalities(ArrayList<CursorEntry> entries, boolean clear) {
		setPoints(mHospitalityOverlay, entries, SNIPPET_HOSPITALITY, clear);
	}

	public void removeHospitalities() {
		setPoints(mHospitalityOverlay, null, SNIPPET_HOSPITALITY, true);
	}

	/**
	 * @param entries FuelStationListLoader.CursorBringapontEntry items; the item title is the
	 * station title, by which BringapontDialog finds the station
	 * @param clear remove the shown bike points first
	 */
	public void setBringaponts(ArrayList<CursorEntry> entries, boolean clear) {
		setPoints(mBringapontOverlay, entries, SNIPPET_BRINGAPONT, clear);
	}

	public void removeBringaponts() {
		setPoints(mBringapontOverlay, null, SNIPPET_BRINGAPONT, true);
	}

	/**
	 * Centres the map on the location at street level.
	 */
	public void zoomToPosition(Location location) {
		// The location is read on the calling thread; only the map calls are posted.
		final GeoPoint point = toGeoPoint(location.getLatitude(), location.getLongitude());
		mHandler.post(new Runnable() {
			public void run() {
				getController().animateTo(point);
				getController().setZoom(POSITION_ZOOM);
			}
		});
	}

	/**
	 * The items are made on the calling thread; the layer is changed on the main thread, where it
	 * is drawn and tapped.
	 */
	private void setPoints(final PointsItemizedOverlay overlay, ArrayList<CursorEntry> entries,
			String snippet, final boolean clear) {
		// Built on the calling thread, then handed to the posted run and not touched here again.
		final ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
		if (entries != null) {
			for (CursorEntry entry : entries) {
				// Any entry that is not a bike point is cast as a sight, so another type throws
				// here, before anything is posted.
				if (entry instanceof FuelStationListLoader.CursorBringapontEntry) {
					FuelStationListLoader.CursorBringapontEntry bringapont =
							(FuelStationListLoader.CursorBringapontEntry) entry;
					items.add(new OverlayItem(
							toGeoPoint(bringapont.gpsLat.get(), bringapont.gpsLng.get()),
							bringapont.title.get(), snippet));
				} else {
					SightListLoaderForPOI.CursorSightForPOIEntry sight =
							(SightListLoaderForPOI.CursorSightForPOIEntry) entry;
					items.add(new OverlayItem(toGeoPoint(sight.gpsLat.get(), sight.gpsLng.get()),
							sight.name.get(), snippet));
				}
			}
		}
		mHandler.post(new Runnable() {
			public void run() {
				// Clearing and adding run in one posted step, so no draw sees the layer half
				// replaced.
				if (clear) {
					overlay.clear();
				}
				for (OverlayItem item : items) {
					overlay.addOverlayItem(item);
				}
				invalidate();
			}
		});
	}

	/**
	 * Reads the route placemark's coordinates and line style on the calling thread.
	 */
	private void setLine(final LineOverlay overlay, NavigationDataSet set, final boolean fit) {
		final ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();
		LineStyle style = null;
		if (set != null && set.getRoutePlacemark() != null) {
			final Placemark route = set.getRoutePlacemark();
			style = route.getLineStyle();
			final String coordinates = route.getCoordinates();
			if (coordinates != null && coordinates.trim().length() > 0) {
				// KML points are "lon,lat[,alt]".
				for (String point : coordinates.trim().split("\\s+")) {
					String[] values = point.split(",");
					points.add(toGeoPoint(Double.parseDouble(values[1]),
							Double.parseDouble(values[0])));
				}
			}
		}
		// A final copy, so the posted run can read the style.
		final LineStyle lineStyle = style;
		mHandler.post(new Runnable() {
			public void run() {
				overlay.set(points, lineStyle);
				// An empty line is set but not fitted; fitTo needs at least one point.
				if (fit && !points.isEmpty()) {
					fitTo(points);
				}
				invalidate();
			}
		});
	}

	/**
	 * Centres on the points' bounding box and zooms to its span. It calls the controller directly,
	 * so it belongs on the main thread. A single point gives a span of 0.
	 */
	public void fitTo(ArrayList<GeoPoint> points) {
		int minLat = Integer.MAX_VALUE;
		int maxLat = Integer.MIN_VALUE;
		int minLon = Integer.MAX_VALUE;
		int maxLon = Integer.MIN_VALUE;
		for (GeoPoint point : points) {
			minLat = Math.min(minLat, point.getLatitudeE6());
			maxLat = Math.max(maxLat, point.getLatitudeE6());
			minLon = Math.min(minLon, point.getLongitudeE6());
			maxLon = Math.max(maxLon, point.getLongitudeE6());
		}
		// E6 sums stay within int: at most 180,000,000 for latitude and 360,000,000 for longitude.
		// 47,000,000 and 48,000,000 give a centre of 47,500,000.
		getController().animateTo(new GeoPoint((minLat + maxLat) / 2, (minLon + maxLon) / 2));
		getController().zoomToSpan(maxLat - minLat, maxLon - minLon);
	}

	private static GeoPoint toGeoPoint(double lat, double lon) {
		// Degrees to microdegrees, rounded: 47.4979125 gives 47,497,913.
		return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
	}

	/**
	 * A line through points, in the placemark's KML line style or a default colour and width 5.
	 * Used on the main thread only.
	 */
	private static class LineOverlay extends Overlay {
		private final int mDefaultColor;
		private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		/**
		 * Replaced by set, never changed in place.
		 */
		private ArrayList<GeoPoint> mPoints = new ArrayList<GeoPoint>();

		LineOverlay(int defaultColor) {
			mDefaultColor = defaultColor;
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeCap(Paint.Cap.ROUND);
			mPaint.setStrokeJoin(Paint.Join.ROUND);
		}

		void set(ArrayList<GeoPoint> points, LineStyle style) {
			mPoints = points;
			// Defaults are set again on every call, so a style without a colour or width does not
			// keep the previous line's value.
			mPaint.setColor(mDefaultColor);
			mPaint.setStrokeWidth(5);
			if (style != null && style.getColor() != null) {
				// KML colours are aabbggrr.
				long abgr = Long.parseLong(style.getColor().trim(), 16);
				mPaint.setColor(Color.argb((int) (abgr >> 24) & 0xff, (int) abgr & 0xff,
						(int) (abgr >> 8) & 0xff, (int) (abgr >> 16) & 0xff));
			}
			if (style != null && style.getWidth() != null) {
				mPaint.setStrokeWidth(Float.parseFloat(style.getWidth().trim()));
			}
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			// Drawn only in the non-shadow pass, so the line is drawn once per frame. Fewer than
			// two points make no line.
			if (shadow || mPoints.size() < 2) {
				return;
			}
			final Projection projection = mapView.getProjection();
			// Rebuilt on every draw, since the pixel positions change with pan and zoom.
			final Path path = new Path();
			final Point at = new Point();
			for (int i = 0; i < mPoints.size(); i++) {
				projection.toPixels(mPoints.get(i), at);
				if (i == 0) {
					path.moveTo(at.x, at.y);
				} else {
					path.lineTo(at.x, at.y);
				}
			}
			canvas.drawPath(path, mPaint);
		}
	}
}
