/*
 * Keeps a Tracker running in the background as a foreground service. Each start command that
 * carries an intent registers this instance in the static me field, signals the caller's
 * ResultReceiver and starts any tracker already set. It then shows an ongoing notification and
 * takes a partial wake lock. A tracker handed in later through setTracker starts at once if this
 * instance is the registered one. onDestroy undoes each of these steps, and onBind returns null,
 * so clients cannot bind to it.
 */
package hu.jalbenex.bringapont;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.ResultReceiver;

import ds.framework.Global;
import ds.framework.app.IService;

import hu.jalbenex.bringapont.map.Tracker;

public class TrackerService extends IService {
	private static final String TAG = "TrackerService";

	/**
	 * Static handle to the running instance, read through getServiceInstance. It is set in start
	 * only when an intent is present, and cleared in onDestroy.
	 */
	public static TrackerService me;

	Tracker mTracker;

	public TrackerService() {
	}
	
	/**
	 * Starts the tracker only once this instance is registered; before that, the next start with
	 * an intent starts it instead.
	 */
	public void setTracker(Tracker tracker) {
		mTracker = tracker;
		if (me == this) {
			mTracker.start();
		}
	}

	public Tracker getTracker() {
		return mTracker;
	}

	public static TrackerService getServiceInstance() {
		return me;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		start(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		start(intent);
		// START_STICKY asks the system to recreate the service after it is killed. A recreate may
		// pass a null intent, which skips registration and the receiver but still shows the
		// notification and takes the wake lock.
		return START_STICKY;
	}

	private void start(Intent intent) {
		// Without loaded settings the start is ignored entirely: no registration, no notification
		// and no wake lock.
		if (Global.settings == null) {
			return;
		}

		if (intent != null) {
			// Set before the caller's receiver runs, as it looks the running instance up.
			me = this;
			// A missing "return" extra leaves r null, and the exception from send is caught and
			// printed, so the tracker below still starts.
			ResultReceiver r = intent.getParcelableExtra("return");
			try {
				r.send(0, null);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			if (mTracker != null) {
				mTracker.start();
			}
		}

		showNotification(true);
		acquireWakeLock();
	}

	@Override
	public void onDestroy() {
		// A service stopped before it got a tracker, or restarted without one, has none to stop.
		if (mTracker != null) {
			mTracker.stop();
		}
		me = null;

		showNotification(false);
		releaseWakeLock();
	}
	

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void showNotification(boolean withNotification) {
		if (withNotification) {
			Notification notification = new Notification(R.drawable.icon,
					getText(R.string.notif_tracking_in_progress),
					System.currentTimeMillis());

			// Tapping the notification reopens the app, reusing an existing instance because of
			// CLEAR_TOP.
			Intent notificationIntent = new Intent(this, MolBringapontActivity.class);
			notificationIntent.addFlags(
					Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					notificationIntent, 0);

			notification.setLatestEventInfo(this,
					getText(R.string.app_name),
					getText(R.string.notif_tracking_in_progress), contentIntent);
			
			// Runs as a foreground service with this notification.
			startForegroundService(notification);
		} else {
			stopForegroundService();
		}
	}
	
	protected void stopForegroundService() {
		stopForeground(true);
	}
	
	protected void startForegroundService(Notification notification) {
		// The notification id is 1, and stopForeground(true) later removes this notification as
		// well.
		startForeground(1, notification);
	}

	/**
	 * Created on the first acquire and set back to null after release, so a later start creates a
	 * fresh lock.
	 */
	private PowerManager.WakeLock wakeLock;
	
	private void acquireWakeLock() {
		// Any RuntimeException while getting or acquiring the lock is swallowed, so tracking goes
		// on without the lock.
		try {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			if (pm != null) {
				if (wakeLock == null) {
					wakeLock = pm
							.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TrackerService");
					if (wakeLock == null) {
						return;
					}
				}
		
				// Acquiring only when the lock is not held keeps repeated start commands from
				// stacking acquisitions that a single release would not undo.
				if (!wakeLock.isHeld()) {
					wakeLock.acquire();
					wakeLock.isHeld();
				}
			}
		}
		catch (RuntimeException e) {
			
		}
	}

	private void releaseWakeLock() {
		// Releases only a lock that is held, because releasing one that is not held throws.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;
		}
	}
}
