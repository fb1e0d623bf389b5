package ds.framework.io;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import ds.framework.Global;

/**
 * Asks the GPS and network providers for location updates and hands every fix to its listener on
 * the main thread. The latest fix is kept for getLocation().
 */
public class LocationChecker implements LocationListener {

	public interface OnLocationChangedListener {
		public void onLocationChanged(Location location);
	}

	/**
	 * The longest time getLocationForced() waits for a first fix, in ms.
	 */
	private static final long FORCED_TIMEOUT = 10000;

	/**
	 * GPS is listed first and getLocation() replaces a fix only with a strictly newer one, so when
	 * two last known fixes share a time, the GPS one is kept.
	 */
	private static final String[] PROVIDERS = new String[] {
		LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER
	};

	private final LocationManager mLocationManager;

	private OnLocationChangedListener mListener;

	/**
	 * Minimum time between updates in ms; the Settings default until set.
	 */
	private long mUpdateFrequency = Global.settings != null
			? Global.settings.locationUpdateFrequency : 20000;

	private boolean mStarted;

	/**
	 * The latest fix since creation; guarded by this, which getLocationForced waits on.
	 */
	private Location mLocation;

	public LocationChecker(Context context) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Takes effect on the next start().
	 */
	public void setUpdateFrequency(int ms) {
		mUpdateFrequency = ms;
	}

	public void setOnLocationChangedListener(OnLocationChangedListener listener) {
		mListener = listener;
	}

	/**
	 * Requests updates from the providers the device has; does nothing if already started.
	 */
	public synchronized void start() {
		if (mStarted) {
			return;
		}
		mStarted = true;
		for (String provider : PROVIDERS) {
			// requestLocationUpdates throws for a provider the device does not have, so absent
			// providers are skipped.
			if (mLocationManager.getAllProviders().contains(provider)) {
				// The minimum distance is 0, so updates are limited by time only. The main looper
				// makes callbacks run on the main thread whatever thread calls start().
				mLocationManager.requestLocationUpdates(provider, mUpdateFrequency, 0, this,
						Looper.getMainLooper());
			}
		}
	}

	public synchronized void stop() {
		if (!mStarted) {
			return;
		}
		mStarted = false;
		// Removes this listener from every provider in one call.
		mLocationManager.removeUpdates(this);
		// Ends a getLocationForced() waiting for a fix that will not come.
		notifyAll();
	}

	public boolean isGpsEnabled() {
		return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * Never blocks.
	 *
	 * @return the latest fix, else the newest last known location of the providers, else null
	 */
	public synchronized Location getLocation() {
		if (mLocation != null) {
			return mLocation;
		}
		Location best = null;
		for (String provider : PROVIDERS) {
			if (mLocationManager.getAllProviders().contains(provider)) {
				Location location = mLocationManager.getLastKnownLocation(provider);
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			}
		}
		return best;
	}

	/**
	 * Waits up to FORCED_TIMEOUT ms for a first fix if started and none has come yet, then
	 * returns getLocation(). Call it on a worker thread: fixes arrive on the main thread.
	 */
	public synchronized Location getLocationForced() {
		// The deadline is fixed once, so an early wakeup only shortens the next wait. For example,
		// woken after 3000 ms, left becomes 7000 rather than the full 10000 again.
		final long end = System.currentTimeMillis() + FORCED_TIMEOUT;
		long left = FORCED_TIMEOUT;
		while (mLocation == null && mStarted && left > 0) {
			try {
				// wait() releases the lock, which lets onLocationChanged on the main thread store
				// the fix and notify.
				wait(left);
			} catch (InterruptedException e) {
				// An interrupt ends the wait, and whatever getLocation() has is returned.
				break;
			}
			left = end - System.currentTimeMillis();
		}
		return getLocation();
	}

	@Override
	public void onLocationChanged(Location location) {
		// Only the store and the notify are locked. The listener runs outside the lock, so a slow
		// listener does not hold up threads waiting in getLocationForced().
		synchronized (this) {
			mLocation = location;
			notifyAll();
		}
		// Read once into a local, so the null check and the call see the same listener.
		final OnLocationChangedListener listener = mListener;
		if (listener != null) {
			listener.onLocationChanged(location);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
