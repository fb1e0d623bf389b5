/*
 * Drives a Tracker with simulated LocationManager fixes and records each owner callback as a word
 * in mCalls, so the whole sequence of notifications compares as one string. The owner's Handler
 * runs on the main looper, so callbacks arrive only when the looper is idled, which fix does after
 * each location. The tests cover a ride's statistics and its TrackData, pausing and resuming,
 * running without an owner, a reset, and starting with GPS off. They also cover a TrackerService
 * destroyed before it was given a tracker.
 */
package hu.jalbenex.bringapont.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import ds.framework.Global;
import ds.framework.Settings;
import hu.jalbenex.bringapont.R;
import hu.jalbenex.bringapont.TrackerService;
import hu.jalbenex.bringapont.vos.TrackData;

/**
 * A ride recorded by Tracker from fixes the LocationManager hands its LocationChecker, and what the
 * tracker tells its owner (the map screen) on the owner's Handler.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerTest {

	/**
	 * Each callback appends a word and a space, e.g. "changed start changed ".
	 */
	private final StringBuilder mCalls = new StringBuilder();

	private final Tracker.TrackerOwnerInterface mOwner = new Tracker.TrackerOwnerInterface() {
		// Work posted to this Handler runs only when the test idles the main looper.
		private final Handler mHandler = new Handler(Looper.getMainLooper());
		public Handler getHandlerForTracker() { return mHandler; }
		public void onTrackerInformationChanged() { mCalls.append("changed "); }
		public void startTracking() { mCalls.append("start "); }
		public void stopTracking(boolean disconnected) { mCalls.append("stop:" + disconnected + " "); }
		public void showTrackError(int resId) { mCalls.append("error:" + resId + " "); }
	};

	private Application mApp;
	private LocationManager mLocationManager;
	private final Tracker mTracker = new Tracker();

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		mLocationManager = (LocationManager) mApp.getSystemService(Application.LOCATION_SERVICE);
		shadowOf(mLocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(mLocationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// Both providers are enabled, so the tests can show that fixes from the network provider
		// are not counted.
		mTracker.setOwner(mApp, mOwner);
	}

	/** A fix secs after the tracker's start, spaced past the 3 s update frequency. */
	private void fix(String provider, double lat, double lon, double alt, float speed, long secs) {
		Location location = new Location(provider);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAltitude(alt);
		location.setSpeed(speed);
		// Every fix carries the same 5 m accuracy.
		location.setAccuracy(5);
		location.setTime(mTracker.getStartTime() + secs * 1000);
		// Elapsed realtime follows secs as well, so both clocks agree on how far apart the fixes
		// are.
		location.setElapsedRealtimeNanos(secs * 1000000000L);
		shadowOf(mLocationManager).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void gpsFixesGiveDistanceSpeedsAltitudeAndTrackData() {
		final long before = System.currentTimeMillis();
		mTracker.start();
		assertTrue(mTracker.isWorking());
		final long start = mTracker.getStartTime();
		// The start time is the wall clock at start, so it must fall between the readings taken
		// before and after.
		assertTrue(start >= before && start <= System.currentTimeMillis());

		// 0.01 degrees of latitude at 47.5 N is 1111.8 m
		fix(LocationManager.GPS_PROVIDER, 47.50, 19.05, 120, 5, 0);
		// A network fix far away and faster. locations later stays at 3 and maxSpeed at 28.8, so
		// this fix is not counted.
		fix(LocationManager.NETWORK_PROVIDER, 47.90, 19.50, 500, 30, 60);
		fix(LocationManager.GPS_PROVIDER, 47.51, 19.05, 150, 8, 180);
		fix(LocationManager.GPS_PROVIDER, 47.52, 19.05, 110, 6, 360);

		// start gives "changed start", then each of the three GPS fixes gives one changed; the
		// network fix adds nothing.
		assertEquals("changed start changed changed changed ", mCalls.toString());
		assertEquals(3, mTracker.locations.size());
		// Two 0.01-degree steps of latitude: 2 × 1111.8 = 2223.6 m, within 2 m.
		assertEquals(2223.6, mTracker.distance, 2);
		// 2.2236 km in 6 minutes
		assertEquals(22.24, mTracker.avgSpeed, 0.05);
		// maxSpeed is in km/h: the top GPS speed, 8 m/s × 3.6 = 28.8.
		assertEquals(28.8, mTracker.maxSpeed, 0.001);
		// 40 matches 150 − 110 between the kept altitudes of 120, 150 and 110.
		assertEquals(40, mTracker.altitudeDiff);
		// Points are written lon,lat,alt and joined by spaces, with altitudes printed as doubles.
		assertEquals("19.05,47.5,120.0 19.05,47.51,150.0 19.05,47.52,110.0",
				mTracker.getCoordsListString(mTracker.locations));

		TrackData track = mTracker.getTrackData();
		assertEquals(3, track.numberOfLocations);
		assertEquals(start, track.startTime);
		// 360000 ms are the 6 minutes between the first fix and the last.
		assertEquals(360000, track.getTrackTime());
		assertEquals(mTracker.distance, track.distance, 0);
		assertEquals(mTracker.avgSpeed, track.avgSpeed, 0);
		assertEquals(28.8, track.maxSpeed, 0.001);
		assertEquals(40, track.altitudeDiff, 0);
		// The track has not been saved, so it has no KMZ file name yet.
		assertEquals(null, track.kmzFileName);
	}

	@Test
	public void pausedRideResumesWithoutThePauseAndANewOneStartsAfresh() {
		mTracker.start();
		final long start = mTracker.getStartTime();
		fix(LocationManager.GPS_PROVIDER, 47.50, 19.05, 100, 5, 0);
		fix(LocationManager.GPS_PROVIDER, 47.51, 19.05, 100, 5, 360);

		mTracker.stop();
		assertFalse(mTracker.isWorking());
		// This fix comes after stop and is dropped: locations stays at 2 and no changed call
		// follows.
		fix(LocationManager.GPS_PROVIDER, 47.60, 19.05, 100, 5, 400);
		// The stop is reported with disconnected false.
		assertEquals("changed start changed changed stop:false ", mCalls.toString());
		assertEquals(2, mTracker.locations.size());

		// Continue after a 10-minute stop: the clock goes on from where it stopped
		mTracker.setPause(true, System.currentTimeMillis() - 600000);
		mTracker.start();
		mTracker.start(); // TrackerService starts it a second time through setTracker
		shadowOf(Looper.getMainLooper()).idle();
		final long resumed = mTracker.getStartTime();
		final long moved = resumed - start;
		// The start time has moved forward by the 10-minute pause, with 10 s of slack for the
		// test's own run time. The second start call did not move it again.
		assertTrue(String.valueOf(moved), moved >= 600000 && moved < 610000);
		assertEquals(2, mTracker.locations.size());

		// the screen leaves: the ride goes on without an owner
		mTracker.setOwner(null, null);
		// The fix time counts from the moved start, so the ride still lasts 6 minutes: one more
		// 1111.8 m step gives 2223.6 m and an average of 22.24 km/h.
		fix(LocationManager.GPS_PROVIDER, 47.52, 19.05, 100, 5, 360);
		assertEquals(3, mTracker.locations.size());
		assertEquals(2223.6, mTracker.distance, 2);
		assertEquals(22.24, mTracker.avgSpeed, 0.05);
		// The two start calls of the resume report one start, and the fix made without an owner
		// reports nothing.
		assertEquals("changed start changed changed stop:false start ", mCalls.toString());

		// Cancel, then start: a new ride
		mTracker.setOwner(mApp, mOwner);
		mTracker.stop();
		// reset followed by setPause(false, 0) brings the start time back to 0, so the next start
		// takes a new wall-clock time.
		mTracker.reset();
		mTracker.setPause(false, 0);
		assertEquals(0, mTracker.getStartTime());
		shadowOf(Looper.getMainLooper()).idle();
		// The cancel reaches the owner as a stop with disconnected false, followed by changed.
		assertTrue(mCalls.toString().endsWith("stop:false changed "));
		final long before = System.currentTimeMillis();
		mTracker.start();
		// The new start comes from the current clock, so it is earlier than the resumed start,
		// which the pause had pushed 10 minutes ahead.
		assertTrue(mTracker.getStartTime() >= before && mTracker.getStartTime() < resumed);
		assertTrue(mTracker.locations.isEmpty());
		fix(LocationManager.GPS_PROVIDER, 46.90, 17.90, 200, 3, 0);
		// A single fix gives no distance and no altitude change, and maxSpeed is 3 m/s × 3.6 =
		// 10.8 km/h.
		assertEquals(0, mTracker.distance, 0);
		assertEquals(0, mTracker.altitudeDiff);
		assertEquals(10.8, mTracker.maxSpeed, 0.001);
		assertEquals("17.9,46.9,200.0", mTracker.getCoordsListString(mTracker.locations));
	}

	@Test
	public void startWithGpsOffAsksToEnableIt() {
		shadowOf(mLocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// With GPS off, start still reports changed and start, then sends the owner the
		// error_enable_gps string id.
		mTracker.start();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("changed start error:" + R.string.error_enable_gps + " ", mCalls.toString());
	}

	@Test
	public void aServiceStoppedBeforeItGotItsTrackerLeavesTheForegroundAndTheWakeLock() {
		// started, and stopped before the screen hands it the tracker
		Global.settings = new Settings(mApp);
		// The service is created and started without a tracker ever being handed to it, and it
		// takes a wake lock at start.
		ServiceController<TrackerService> service = Robolectric.buildService(TrackerService.class).create().startCommand(0, 1);
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		service.destroy();
		Global.settings = null;
		// destroy alone must leave the foreground state, release the wake lock and clear the
		// static service instance.
		assertTrue(shadowOf(service.get()).isForegroundStopped());
		assertFalse(lock.isHeld());
		assertEquals(null, TrackerService.getServiceInstance());
	}
}
