package hu.jalbenex.bringapont.map;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;

import ds.framework.io.LocationChecker;

import hu.jalbenex.bringapont.R;
import hu.jalbenex.bringapont.vos.TrackData;

import java.util.ArrayList;

/**
 * Records a ride from GPS fixes: the locations, distance in metres, speeds in km/h, altitude
 * difference and bounding box. It lives on in TrackerService while the screen is away, and
 * notifies the owner on its Handler thread. setOwner with a non-null context must be called before
 * start.
 */
public class Tracker implements LocationChecker.OnLocationChangedListener {

	public interface TrackerOwnerInterface {
		public Handler getHandlerForTracker();

		public void onTrackerInformationChanged();
		public void startTracking();
		public void stopTracking(boolean disconnected);
		public void showTrackError(int resId);
	}

	public String sender;
	public String sentDate;

	/**
	 * Highest minus lowest altitude, in metres.
	 */
	public int altitudeDiff;
	/**
	 * Distance over the time since the start, pauses left out, in km/h.
	 */
	public float avgSpeed;
	public float maxSpeed;
	/**
	 * In metres.
	 */
	public float distance;

	public ArrayList<Location> locations = new ArrayList<Location>();

	/**
	 * Valid only once locations is non-empty; the first fix sets all six fields.
	 */
	private double mMinAltitude;
	private double mMaxAltitude;
	private double mMinLon;
	private double mMaxLon;
	private double mMinLat;
	private double mMaxLat;

	/**
	 * UTC ms; 0 while there is no track. A resumed track has it moved forward by the pause.
	 */
	private long mStartTime;

	private boolean mPaused;
	private long mPauseStart;

	private boolean mWorking;

	private TrackerOwnerInterface mOwner;

	/**
	 * Guards mOwner; every owner callback runs while holding it, so a cleared owner is never called.
	 */
	private final Object semaphore = new Object();

	private LocationChecker mLocationChecker;

	/**
	 * The LocationChecker is created only once; later calls just swap the owner, and a null
	 * context leaves the checker as it was.
	 */
	public void setOwner(Context context, TrackerOwnerInterface owner) {
		synchronized (semaphore) {
			mOwner = owner;
			// Creating the checker under the same lock keeps two concurrent calls from each
			// creating one.
			if (context != null && mLocationChecker == null) {
				mLocationChecker = new LocationChecker(context);
			}
		}
	}

	public boolean isWorking() {
		return mWorking;
	}

	/**
	 * Starts a new track, or resumes a paused one; does nothing while working.
	 */
	public void start() {
		if (mWorking) {
			return;
		}
		mWorking = true;

		// A track that was reset has start time 0 and starts anew even when paused. Example:
		// started at 1000, paused at 5000, resumed at 8000 gives start time 4000, so the 3000 ms
		// pause is left out.
		if (mPaused && mStartTime != 0) {
			mStartTime += System.currentTimeMillis() - mPauseStart;
		} else {
			// reset comes first because it zeroes mStartTime.
			reset();
			mStartTime = System.currentTimeMillis();
		}
		mPaused = false;

		// Asks for a fix every 3000 ms.
		mLocationChecker.setUpdateFrequency(3000);
		mLocationChecker.setOnLocationChangedListener(this);
		mLocationChecker.start();

		// Read now and captured, so the posted runnable does not touch the checker.
		final boolean gpsEnabled = mLocationChecker.isGpsEnabled();
		post(new Runnable() {
			public void run() {
				// The owner is checked again because it may have been cleared between post and
				// run.
				synchronized (semaphore) {
					if (mOwner != null) {
						mOwner.startTracking();
						if (!gpsEnabled) {
							mOwner.showTrackError(R.string.error_enable_gps);
						}
					}
				}
			}
		});
	}

	/**
	 * The recorded track is kept until reset().
	 */
	public void stop() {
		if (!mWorking) {
			return;
		}
		mWorking = false;

		mLocationChecker.stop();

		post(new Runnable() {
			public void run() {
				synchronized (semaphore) {
					if (mOwner != null) {
						mOwner.stopTracking(false);
					}
				}
			}
		});
	}

	/**
	 * With pause true, the next start() resumes this track and leaves out the time from stopTime;
	 * with false it starts a new one.
	 */
	public void setPause(boolean pause, long stopTime) {
		// Only marks the state; stop() and start() still have to be called around it.
		mPaused = pause;
		mPauseStart = stopTime;
	}

	/**
	 * Drops the recorded track; the owner is told, so it shows the empty track.
	 */
	public void reset() {
		// A new list rather than clear(), so a list taken earlier from locations is not emptied.
		locations = new ArrayList<Location>();
		distance = 0;
		avgSpeed = 0;
		maxSpeed = 0;
		altitudeDiff = 0;
		mStartTime = 0;
		notifyChanged();
	}

	public long getStartTime() {
		return mStartTime;
	}

	/**
	 * Only GPS fixes are recorded.
	 */
	public void onLocationChanged(Location location) {
		// Network fixes are ignored, as are fixes arriving after stop().
		if (!mWorking || !LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
			return;
		}

		if (locations.isEmpty()) {
			mMinAltitude = mMaxAltitude = location.getAltitude();
			mMinLon = mMaxLon = location.getLongitude();
			mMinLat = mMaxLat = location.getLatitude();
		} else {
			// distanceTo gives metres from the previous fix.
			distance += locations.get(locations.size() - 1).distanceTo(location);
		}
		locations.add(location);

		mMinAltitude = Math.min(mMinAltitude, location.getAltitude());
		mMaxAltitude = Math.max(mMaxAltitude, location.getAltitude());
		// For example, a minimum of 102.4 and a maximum of 148.9 give 46.5, which rounds to 47.
		altitudeDiff = (int) Math.round(mMaxAltitude - mMinAltitude);

		mMinLon = Math.min(mMinLon, location.getLongitude());
		mMaxLon = Math.max(mMaxLon, location.getLongitude());
		mMinLat = Math.min(mMinLat, location.getLatitude());
		mMaxLat = Math.max(mMaxLat, location.getLatitude());

		// getSpeed is in m/s and 3.6 converts it to km/h, so 5 m/s gives 18 km/h. A fix without
		// speed reports 0.
		maxSpeed = Math.max(maxSpeed, location.getSpeed() * 3.6f);

		// Both times are UTC ms. A time of 0 or less keeps the previous average and avoids
		// dividing by zero.
		final long time = location.getTime() - mStartTime;
		if (time > 0) {
			// For example, 6000 m in 1800000 ms is 6 km over 0.5 h, which gives 12 km/h.
			avgSpeed = (distance / 1000.0f) / (time / 3600000.0f);
		}

		notifyChanged();
	}

	private void notifyChanged() {
		post(new Runnable() {
			public void run() {
				synchronized (semaphore) {
					if (mOwner != null) {
						mOwner.onTrackerInformationChanged();
					}
				}
			}
		});
	}

	/**
	 * KML coordinates: "lon,lat,alt" points separated by single spaces.
	 */
	public String getCoordsListString(ArrayList<Location> locations) {
		StringBuilder sb = new StringBuilder();
		for (Location location : locations) {
			// Spaces go only between points, with none leading or trailing.
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(location.getLongitude()).append(',').append(location.getLatitude())
					.append(',').append(location.getAltitude());
		}
		return sb.toString();
	}

	/**
	 * A new TrackData of the recorded track; it has no KMZ file yet.
	 */
	public TrackData getTrackData() {
		return new TrackData(locations, getCoordsListString(locations),
				mStartTime, distance, altitudeDiff, avgSpeed, maxSpeed, sender, sentDate, mMaxLon,
				mMinLon, mMaxLat, mMinLat);
	}

	/**
	 * Dropped silently when no owner is set.
	 */
	private void post(Runnable r) {
		synchronized (semaphore) {
			if (mOwner != null) {
				// Posted while holding the lock, so the owner cannot be cleared midway.
				mOwner.getHandlerForTracker().post(r);
			}
		}
	}
}
