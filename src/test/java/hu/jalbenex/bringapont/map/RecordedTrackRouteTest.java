/*
 * Records three GPS fixes with a Tracker that has no owner and saves the resulting TrackData as
 * for a user who is not logged in. It then checks both the preference record and the KMZ file the
 * save leaves. A new TrackDataLists loads the saved tracks from local storage, and MapService
 * reads the KMZ back. The route line must carry exactly the coordinate string the Tracker
 * produced, with its line style. Global.settings is set only for the save step and cleared in
 * tearDown.
 */
package hu.jalbenex.bringapont.map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ds.framework.Global;
import ds.framework.Settings;
import hu.jalbenex.bringapont.vos.TrackData;
import hu.jalbenex.bringapont.vos.TrackDataLists;
import hu.jalbenex.bringapont.vos.User;

/**
 * A ride recorded by Tracker, saved as the app saves it (TrackDataLists writes the KMZ through
 * TrackData.toKMZ), then read back as a route through MapService.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordedTrackRouteTest {

	@After
	public void tearDown() {
		Global.settings = null;
	}

	@Test
	public void savedTrackIsReadBackAsTheRoute() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		// Permission and the enabled GPS provider are set before start, so the shadowed
		// LocationManager delivers the simulated fixes to the tracker.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		final LocationManager lm = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

		final Tracker tracker = new Tracker();
		// With a null owner the tracker records without any screen to notify.
		tracker.setOwner(app, null);
		tracker.start();
		final double[][] points = { { 47.50, 19.05, 120 }, { 47.51, 19.07, 150 }, { 47.52, 19.06, 110 } };
		for (int i = 0; i < points.length; i++) {
			Location location = new Location(LocationManager.GPS_PROVIDER);
			location.setLatitude(points[i][0]);
			location.setLongitude(points[i][1]);
			location.setAltitude(points[i][2]);
			// The fixes are 60 s apart in both wall time and elapsed time, counted from the
			// tracker's start.
			location.setTime(tracker.getStartTime() + i * 60000);
			location.setElapsedRealtimeNanos(i * 60000000000L);
			shadowOf(lm).simulateLocation(location);
			// Idling the main looper delivers each fix before the next one is made.
			shadowOf(Looper.getMainLooper()).idle();
		}
		tracker.stop();
		// The coordinate string is taken before saving so it can be compared with the route read
		// back from the file.
		final String coordinates = tracker.getCoordsListString(tracker.locations);

		// Save, as the activity's addAndSaveTrackData does for a user who is not logged in
		Global.settings = new Settings(app);
		final User user = new User(app);
		user.getTrackDataLists().addAndSaveTrackData(tracker.getTrackData(), user);

		final String record = PreferenceManager.getDefaultSharedPreferences(app)
				.getString("track_data_unsaved", "");
		// The record is stored under track_data_unsaved as a ':'-separated string after a -!-
		// prefix. The prefix is cut off before splitting, so index 13 is the 14th field.
		final String[] fields = record.substring("-!-".length()).split(":");
		// bounding box: max lon, min lon, max lat, min lat
		assertEquals("19.07 19.05 47.52 47.5",
				fields[13] + " " + fields[14] + " " + fields[15] + " " + fields[16]);

		// the next start of the app finds it, with its KMZ file
		final TrackDataLists lists = new TrackDataLists(app);
		lists.loadSavedTrackDataLocal();
		// A new TrackDataLists reads only what the save left on the device, so exactly one track
		// is expected.
		assertEquals(1, lists.getAllTrackData().size());
		final TrackData saved = lists.getAllTrackData().get(0);
		assertEquals(3, saved.numberOfLocations);
		final String name = TrackData.getKmzTrackDirName(app) + "/" + saved.kmzFileName;

		// kmzFileName is stored without an extension, so .kmz is appended to it.
		final NavigationDataSet route = MapService.getNavigationDataSetFromFile(name + ".kmz", app, false);
		final Placemark line = route.getRoutePlacemark();
		assertEquals(coordinates, line.getCoordinates());
		// The route line is expected in color ffff0000, with a width printed to six decimals.
		assertEquals("ffff0000", line.getLineStyle().getColor());
		assertEquals("5.000000", line.getLineStyle().getWidth());
	}
}
