/*
 * Builds a TripMap laid out at 480×800 and centered on one spot, sets points on its four layers
 * from a background thread, and taps the pins with touch events. The owner records each tapped
 * item as category:title in mDialogs. The assertions give each layer's category: bringaponts 0,
 * sights 1, accommodations 2, hospitalities 3. A second set call on a layer replaces its points,
 * and the remove calls clear a layer.
 */
package hu.jalbenex.bringapont.map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ds.framework.data.CursorEntry;
import hu.jalbenex.bringapont.data.FuelStationListLoader.CursorBringapontEntry;
import hu.jalbenex.bringapont.data.SightListLoaderForPOI.CursorSightForPOIEntry;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Points of the four layers set on the TripMap from worker threads, as the drawers' callbacks do,
 * and taps on their pins handed to the owner with the layer's category.
 */
@RunWith(RobolectricTestRunner.class)
public class TripMapTest {

	private final ArrayList<String> mDialogs = new ArrayList<String>();
	private TripMap mMap;

	@Before
	public void setUp() {
		mMap = new TripMap(RuntimeEnvironment.getApplication(), null);
		// Exact measure and layout give the map a size, which the projection needs to turn
		// coordinates into the pixels the taps use.
		mMap.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		mMap.layout(0, 0, 480, 800);
		mMap.setOwner(new TripMap.MapViewOwnerInterface() {
			public void showDialog(OverlayItem item, int category) {
				mDialogs.add(category + ":" + item.getTitle());
			}
		});
		Location here = new Location("gps");
		here.setLatitude(47.50);
		here.setLongitude(19.05);
		// Centering on 47.50, 19.05 puts every test point within a few thousandths of a degree of
		// the middle of the view.
		mMap.zoomToPosition(here);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Wraps one sight entry in the list type the set methods take.
	 */
	private static ArrayList<CursorEntry> sight(String name, double lat, double lng) {
		CursorSightForPOIEntry entry = new CursorSightForPOIEntry();
		entry.name.set(name);
		entry.gpsLat.set(lat);
		entry.gpsLng.set(lng);
		return new ArrayList<CursorEntry>(Arrays.asList(entry));
	}

	private void onWorker(Runnable job) throws InterruptedException {
		Thread worker = new Thread(job);
		worker.start();
		// join waits at most 5 s. The idle after it runs whatever the worker posted to the main
		// looper.
		worker.join(5000);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps just above the point, on the pin standing on it. */
	private void tap(double lat, double lng) {
		android.graphics.Point at = mMap.getProjection().toPixels(
				new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lng * 1E6)), null);
		long now = SystemClock.uptimeMillis();
		// The tap lands 10 px above the point, where the pin stands. DOWN and UP 50 ms apart make
		// one tap.
		mMap.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y - 10, 0));
		mMap.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at.x, at.y - 10, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void tappedPointReachesTheOwnerWithItsCategory() throws Exception {
		final CursorBringapontEntry station = new CursorBringapontEntry();
		station.title.set("Pont 1");
		station.gpsLat.set(47.500);
		station.gpsLng.set(19.054);
		onWorker(new Runnable() {
			public void run() {
				mMap.setSights(sight("Bazilika", 47.502, 19.050), true);
				mMap.setAccommodations(sight("Hotel", 47.498, 19.050), true);
				mMap.setHospitalities(sight("Csarda", 47.500, 19.046), true);
				mMap.setBringaponts(new ArrayList<CursorEntry>(Arrays.asList((CursorEntry) station)), true);
			}
		});

		tap(47.502, 19.050);
		tap(47.498, 19.050);
		tap(47.500, 19.046);
		tap(47.500, 19.054);
		tap(47.510, 19.060); // nothing there
		// Five taps give four dialogs, since the empty spot adds nothing.
		assertEquals(Arrays.asList("1:Bazilika", "2:Hotel", "3:Csarda", "0:Pont 1"), mDialogs);
	}

	@Test
	public void replacedAndRemovedPointsAreNoLongerTappable() throws Exception {
		onWorker(new Runnable() {
			public void run() {
				mMap.setSights(sight("Old", 47.502, 19.050), true);
				// The second setSights replaces Old, so Old's spot no longer answers.
				mMap.setSights(sight("New", 47.498, 19.050), true);
				mMap.setHospitalities(sight("Csarda", 47.500, 19.046), true);
			}
		});
		tap(47.502, 19.050);
		tap(47.498, 19.050);
		assertEquals(Arrays.asList("1:New"), mDialogs);

		mMap.removeSights();
		mMap.removeHospitalities();
		// The looper is idled after the removals, as after every map change here, before tapping.
		shadowOf(Looper.getMainLooper()).idle();
		tap(47.498, 19.050);
		tap(47.500, 19.046);
		assertEquals(Arrays.asList("1:New"), mDialogs);
	}
}
