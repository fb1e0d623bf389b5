package ds.framework;

import android.Manifest;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;
import android.widget.Toast;

import ds.framework.app.ScreenActivity;
import ds.framework.db.Db;
import ds.framework.io.ConnectionChecker;
import ds.framework.io.LocationChecker;

/**
 * <p>
 * - provides a central point of access for the current Activity
 * - provides a central point of access for the database
 * - provides a port to global settings
 * <p>
 *
 */
public class Global {
	/** The global settings */
	public static Settings settings;
	
	/** The data base */
	public static Db db;
	
	/** The location checker */
	public static LocationChecker locationChecker;
	
	/**
	 * Only created by setActivity when network state permission is granted, so it may stay null.
	 */
	public static ConnectionChecker connectionChecker;
	
	/** the current activity */
	protected static ScreenActivity mActivity;
	
	/**
	 * Only changed through setInitialized; initialize() does not set it.
	 */
	private static boolean sInitialized = false;
	
	/**
	 * A storage for information about the screen and the display
	 */
	public static float[] sScreenInfo = new float[]{0,0,0};
	
	
	/**
	 * Must be called before any other method here that reads mActivity, since they dereference it
	 * without a null check.
	 */
	public static void setActivity(ScreenActivity activity) {
		mActivity = activity;
		
		if (mActivity.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) ==
				PackageManager.PERMISSION_GRANTED && connectionChecker == null) {
			connectionChecker = new ConnectionChecker(mActivity);
		}
		// Either location permission creates the LocationChecker, once.
		if ((mActivity.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
				PackageManager.PERMISSION_GRANTED ||
				mActivity.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
						PackageManager.PERMISSION_GRANTED) &&
						locationChecker == null) {
			locationChecker = new LocationChecker(mActivity);
		}
	}
	
	
	/**
	 * MUST be called once to initialize
	 */
	public static void initialize(Db baseDb) {
		try {
			/*
			 * Set the new data base:
			 */
			db = baseDb;
		}
		catch (Exception e) {
		}
		
	}
	
	/*
	 * Returns the current activity
	 */
	public static ScreenActivity getCurrentActivity() {
		return mActivity;
	}
	
	
	/*
	 * Stops the checkers, closes the data base and releases the current activity
	 */
	public static void stop() {
		/** the connection checker is a broadcast receiver */
		if(connectionChecker != null)
			connectionChecker.unregisterReceiver();
		// A null checker means the permission was never granted, so there is nothing to stop.
		if (locationChecker != null) {
			locationChecker.stop();
		}
		if (db != null) {
			// Locks on the db instance so the close does not run concurrently with other code
			// synchronized on it.
			synchronized (db) {
				try {
					db.close();
				}
				catch (Exception e) {
				}
			}
		}
		
		// After stop, error(), restart() and the screen getters would throw until setActivity is
		// called again.
		mActivity = null;
	}
	
	public static void error(int resId) {
		error(mActivity.getString(resId));
	}
	
	public static void error(String msg) {
		try {
			Toast.makeText(mActivity, msg, Toast.LENGTH_LONG).show();
		} catch (Exception e) {
		}
	}
    	
    public static void restart() {
    	mActivity.restart();
    }
    
    
    /**
     * 
     * @return dip multiplier. Multiply it with dip size to get pixel size
     */
    public static float getDipMultiplier() {
    	// Zero marks an unfilled entry, so the metrics are read from the display once and then
    	// cached until clearScreenInfo.
    	if (sScreenInfo[2] == 0) {
	    	DisplayMetrics dm = new DisplayMetrics();
	    	mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
	    	sScreenInfo[2] = dm.density;
    	}
    	return sScreenInfo[2];
    }
    
    public static float getScreenWidth() {
    	if (sScreenInfo[0] == 0)
    		sScreenInfo[0] = mActivity.getWindowManager().getDefaultDisplay().getWidth();
    	return sScreenInfo[0];
    }
    
    public static float getScreenHeight() {
    	if (sScreenInfo[1] == 0)
    		sScreenInfo[1] = mActivity.getWindowManager().getDefaultDisplay().getHeight();
    	return sScreenInfo[1];
    }
    
    public static void clearScreenInfo() {
    	// Replacing the array forces width, height and density to be read again, e.g. after a
    	// rotation.
    	sScreenInfo = new float[]{0,0,0};
    }
    
    public static boolean isInitialized() {
		return sInitialized;
	}
    
    public static void setInitialized(boolean sInitialized) {
		Global.sInitialized = sInitialized;
	}
}
