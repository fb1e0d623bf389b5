/*
 * Checks how a user's rides are stored on the phone, uploaded to the backend and read back after a
 * login or a fresh start. Each test runs against a freshly started BackendServer and a Robolectric
 * Activity, which are wired into the Global settings and connection checker that the User and
 * TrackDataLists code reads. The first test follows one ride through saving, uploading, logging
 * out, logging in again and restoring from preferences. The second shows that a server track whose
 * KMZ download fails is still kept and restored.
 */
package hu.jalbenex.bringapont.vos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.location.Location;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ds.framework.Global;
import ds.framework.Settings;
import ds.framework.io.ConnectionChecker;
import hu.jalbenex.bringapont.Launcher;
import hu.jalbenex.bringapont.vos.User.OnUserTaskListener;
import hu.jalbenex.bringapont.zip.ZipClass;
import stubserver.BackendServer;

/**
 * A recorded ride kept on the phone, uploaded for a logged-in user and loaded back from the server.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackDataListsTest {

	/**
	 * Space-separated longitude,latitude,altitude triples; the later test expects this exact text
	 * between the coordinates tags of the KML that comes back from the server.
	 */
	private static final String ROUTE = "19.044,47.5145,104.0 19.0465,47.519,105.0 19.048,47.523,107.0";

	private Activity mActivity;
	private boolean mLoggedIn;

	@Before
	public void setUp() throws Exception {
		// Stopping first means start() always runs on a stopped server, even if an earlier test
		// left it running.
		BackendServer.stop();
		BackendServer.start();
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		// The code under test reads these globals; tearDown sets them back to null so no test sees
		// another test's Activity.
		Global.settings = new Settings(mActivity);
		Global.connectionChecker = new ConnectionChecker(mActivity);
	}

	@After
	public void tearDown() {
		BackendServer.stop();
		Global.settings = null;
		Global.connectionChecker = null;
	}

	private void login(User user) throws InterruptedException {
		// Reset before the call, so the wait below cannot end on the flag left by an earlier
		// login.
		mLoggedIn = false;
		user.email = "teszt@example.com";
		user.password = "titok123";
		user.startLogin(mActivity, new OnUserTaskListener() {
			@Override
			public void onUserTaskError(String message) {
			}

			@Override
			public void onUserTaskSuccess() {
				mLoggedIn = true;
			}
		});
		// Only the success callback ends this wait; the error callback leaves the flag false.
		Launcher.runUntil(() -> mLoggedIn);
	}

	/** A ride as the tracker hands it over: two minutes over three fixes. */
	private static TrackData ride(float distance) {
		ArrayList<Location> route = new ArrayList<Location>();
		for (int i = 0; i < 3; i++) {
			Location l = new Location("gps");
			// Fix times 0, 60000 and 120000 ms after the start give the 120 s elapsed time
			// asserted later.
			l.setTime(1338540000000L + i * 60000);
			l.setSpeed(4 + i);
			route.add(l);
		}
		// The last four numbers are the largest and smallest longitudes and latitudes in ROUTE:
		// 19.048, 19.044, 47.523 and 47.5145.
		return new TrackData(route, ROUTE, 1338540000000L, distance, 3, 15.5f, 21.5f, "", "",
				19.048, 19.044, 47.523, 47.5145);
	}

	private static List<Integer> ids(List<TrackData> tracks) {
		List<Integer> ids = new ArrayList<Integer>();
		for (TrackData td : tracks) ids.add(td.id);
		return ids;
	}

	@Test
	public void aRideIsSavedAndUploadedWhenLoggedInAndLoadedBackAfterTheNextLogin() throws Exception {
		SharedPreferences prefs = Global.settings.getPreferences();
		User user = new User(mActivity);
		TrackDataLists lists = user.getTrackDataLists();
		login(user);
		// After login, the list holds the track with id 1 that the server already has for this
		// user.
		assertEquals(List.of(1), ids(lists.getAllTrackData()));

		final TrackData ride = ride(1234.5f);
		lists.addAndSaveTrackData(ride, user);
		// kept on the phone at once, uploaded in the background
		assertFalse(prefs.getString("track_data_unsaved", "").isEmpty());
		// Waits for both the uploaded flag and the emptied unsaved-track preference, since either
		// can be set first.
		Launcher.runUntil(() -> ride.uploaded && prefs.getString("track_data_unsaved", "").isEmpty());
		List<Map<String, Object>> tracks = BackendServer.kept("tracks");
		Map<String, Object> sent = tracks.get(tracks.size() - 1);
		assertEquals(String.valueOf(ride.id), String.valueOf(sent.get("id")));
		assertEquals("1", sent.get("userid"));
		assertEquals("1234.5", sent.get("distancetraveled"));
		assertEquals("120", sent.get("elapsedtime"));
		assertEquals(sent.get("kmzurl"), ride.kmzPath);

		// logged out, a new ride stays on the phone only
		user.doLogout(mActivity);
		// Logging out clears the in-memory list.
		assertTrue(lists.getAllTrackData().isEmpty());
		TrackData local = ride(99);
		lists.addAndSaveTrackData(local, user);

		login(user);
		// The order is the server's track, the uploaded ride, and then the local ride, whose id
		// stays 0 because it never reached the server.
		assertEquals(List.of(1, ride.id, 0), ids(lists.getAllTrackData()));
		assertFalse(local.uploaded);
		// Still two tracks on the server, so logging in again did not upload the ride saved while
		// logged out.
		assertEquals(2, BackendServer.kept("tracks").size());
		// the ride's KMZ came back from the server with its route
		String kml = new String(ZipClass.unzip(TrackData.getKmzTrackDirName(mActivity) + "/" + lists.getAllTrackData().get(1).kmzFileName + ".kmz",
				mActivity, false), "UTF-8");
		assertTrue(kml, kml.contains("<coordinates>" + ROUTE + "</coordinates>"));

		// the next start finds all three in the preferences
		User restarted = new User(mActivity);
		// A new User does not restore its tracks by itself; this call reads them from the
		// preferences.
		restarted.getTrackDataLists().loadSavedTrackDataLocal();
		List<TrackData> restored = restarted.getTrackDataLists().getAllTrackData();
		assertEquals(List.of(1, ride.id, 0), ids(restored));
		assertEquals(ride.kmzPath, restored.get(1).kmzPath);
		assertTrue(restored.get(1).uploaded);
		assertEquals(1234.5f, restored.get(1).distance, 0);
		// 120000 ms is the span between the first and last fix times.
		assertEquals(120000, restored.get(1).getTrackTime());
	}

	@Test
	public void aServerTrackWhoseKmzCannotBeDownloadedIsKeptAndLoadsAgain() throws Exception {
		User user = new User(mActivity);
		TrackDataLists lists = user.getTrackDataLists();
		// the server has no KMZ at the track's address, and no elapsed time for it
		TrackData track = new TrackData(new JSONObject().put("id", 7).put("distancetraveled", "800").put("elapsedtime", "0")
				.put("heightdifference", "0").put("averagespeed", "0").put("upspeed", "0")
				.put("kmzurl", "http://tracks.example/media/tracks/track_7.kmz"));
		// An elapsed time of "0" from the server gives a track time of 0.
		assertEquals(0, track.getTrackTime());
		lists.addAndSaveTrackData(track, user);
		// the server's error page is not kept as the track's KMZ
		assertFalse(new File(TrackData.getKmzTrackDirName(mActivity), "1.kmz").exists());

		User restarted = new User(mActivity);
		restarted.getTrackDataLists().loadSavedTrackDataLocal();
		// The track is stored and restored even though its KMZ was never downloaded.
		assertEquals(List.of(7), ids(restarted.getTrackDataLists().getAllTrackData()));
	}
}
