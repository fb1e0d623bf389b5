package ds.framework.io;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ds.framework.Global;
import ds.framework.app.ScreenActivity;
import ds.framework.common.Common;

/**
 * Tells whether a network connection is up, and reports connectivity changes to one listener
 * while its receiver is registered.
 */
public class ConnectionChecker {

	public interface ConnectionChangedListener {
		public void onConnectionChanged(boolean connected);
	}

	private final Context mContext;
	private ConnectionChangedListener mListener;
	private boolean mRegistered = false;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mListener != null) {
				// check(false), so a change broadcast doesn't also call onNoConnection; the
				// listener decides what to do.
				mListener.onConnectionChanged(check(false));
			}
		}
	};

	public ConnectionChecker(Context context) {
		// The checker is kept in Global across activities, so it holds the application context.
		mContext = context.getApplicationContext();
	}

	public void registerReceiver(ConnectionChangedListener listener) {
		// A second call only swaps the listener; the receiver stays registered once.
		mListener = listener;
		// mRegistered prevents a double registration; unregistering a receiver that isn't
		// registered throws IllegalArgumentException.
		if (!mRegistered) {
			mContext.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			mRegistered = true;
		}
	}

	/** Does nothing when the receiver is not registered. */
	public void unregisterReceiver() {
		if (mRegistered) {
			mContext.unregisterReceiver(mReceiver);
			mRegistered = false;
		}
		mListener = null;
	}

	/**
	 * Same as check(true).
	 */
	public boolean check() {
		return check(true);
	}

	/**
	 * May be called from any thread.
	 * 
	 * @param notify
	 *            when true and there is no connection, the current screen's onNoConnection() is
	 *            called on the UI thread
	 * @return true if a network connection is up
	 */
	public boolean check(boolean notify) {
		final ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo info = cm.getActiveNetworkInfo();
		// There is no active network info without a network; a network that is still connecting
		// counts as down.
		final boolean connected = info != null && info.isConnected();

		if (!connected && notify) {
			// Posted, so it reaches the UI thread when check runs on a worker; the current screen
			// is looked up when the runnable runs, not now.
			Common.postFromThread(new Runnable() {
				@Override
				public void run() {
					final ScreenActivity activity = Global.getCurrentActivity();
					if (activity != null && activity.getScreen() != null) {
						activity.getScreen().onNoConnection();
					}
				}
			});
		}

		return connected;
	}
}
