package hu.jalbenex.bringapont;

import android.content.Intent;
import android.os.IBinder;
import android.os.ResultReceiver;

import ds.framework.app.IService;

import hu.jalbenex.bringapont.map.BringaPontDrawer;

/**
 * Keeps a BringaPontDrawer running while the map screen is away.
 */
public class BringaPontDrawerService extends IService {

	/**
	 * Set when a start intent arrives and cleared in onDestroy, so other code can reach the
	 * running instance.
	 */
	public static BringaPontDrawerService me;

	BringaPontDrawer mBringaPontDrawer;

	/**
	 * If the service has already been started, the new drawer starts at once; otherwise it starts
	 * on the next start intent.
	 */
	public void setBringaPontDrawer(BringaPontDrawer drawer) {
		mBringaPontDrawer = drawer;
		// me is this only once onStartCommand has run for this instance.
		if (me == this) {
			startDrawer();
		}
	}

	public BringaPontDrawer getBringaPontDrawer() {
		return mBringaPontDrawer;
	}

	public static BringaPontDrawerService getServiceInstance() {
		return me;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Set before the caller is notified through the "return" receiver, which looks the
			// running instance up.
			me = this;
			ResultReceiver r = intent.getParcelableExtra("return");
			r.send(0, null);

			startDrawer();
		}
		// A service killed by the system is not recreated until it is started again.
		return START_NOT_STICKY;
	}

	/**
	 * A drawer whose owner has not given it a context yet has no LocationChecker and can't start.
	 */
	private void startDrawer() {
		if (mBringaPontDrawer != null && !mBringaPontDrawer.isWorking()
				&& mBringaPontDrawer.mLocationChecker != null) {
			mBringaPontDrawer.start();
		}
	}

	@Override
	public void onDestroy() {
		if (mBringaPontDrawer != null && mBringaPontDrawer.isWorking()) {
			mBringaPontDrawer.stop();
		}
		// Cleared only after the drawer has stopped.
		me = null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound.
		return null;
	}
}
