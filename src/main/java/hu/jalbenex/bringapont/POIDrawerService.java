package hu.jalbenex.bringapont;

import android.content.Intent;
import android.os.IBinder;
import android.os.ResultReceiver;

import ds.framework.app.IService;

import hu.jalbenex.bringapont.map.POIDrawer;

/**
 * Keeps a POIDrawer running while the map screen is away.
 */
public class POIDrawerService extends IService {

	/**
	 * Set when a start intent arrives and cleared in onDestroy, so other code can reach the
	 * running instance.
	 */
	public static POIDrawerService me;

	POIDrawer mPOIDrawer;

	/**
	 * If the service has already been started, the new drawer starts at once; otherwise it starts
	 * on the next start intent.
	 */
	public void setPOIDrawer(POIDrawer drawer) {
		// Starts at once only if this instance has had a start intent and has not been destroyed
		// since.
		mPOIDrawer = drawer;
		if (me == this) {
			startDrawer();
		}
	}

	public POIDrawer getPOIDrawer() {
		return mPOIDrawer;
	}

	public static POIDrawerService getServiceInstance() {
		return me;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Set before the caller is notified through the "return" receiver, which looks the
			// running instance up.
			me = this;
			// A start intent must carry a ResultReceiver under "return"; without it the send below
			// fails.
			ResultReceiver r = intent.getParcelableExtra("return");
			r.send(0, null);

			startDrawer();
		}
		// The system does not restart a killed service, so the drawer only runs again after a new
		// start intent.
		return START_NOT_STICKY;
	}

	/**
	 * A drawer whose owner has not given it a context yet has no LocationChecker and can't start.
	 */
	private void startDrawer() {
		// The isWorking check keeps a drawer started by setPOIDrawer from being started again by a
		// later intent.
		if (mPOIDrawer != null && !mPOIDrawer.isWorking() && mPOIDrawer.mLocationChecker != null) {
			mPOIDrawer.start();
		}
	}

	@Override
	public void onDestroy() {
		if (mPOIDrawer != null && mPOIDrawer.isWorking()) {
			mPOIDrawer.stop();
		}
		// Cleared so that setPOIDrawer on a destroyed instance no longer starts the drawer.
		me = null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
