/*
 * Constants shared by the framework: photo size limits, a cache size, splash timing, a settings
 * activity id and an intent extra key.
 */
package ds.framework;

public class Defines {
	/** The max size for photos */
	public static final int MAX_PHOTO_WIDTH = 800;
	public static final int MAX_PHOTO_HEIGHT = 600;
	public static final int JSON_ENTRY_CACHE_SIZE = 50;
	public static final int SPLASHSCREEN_SHOWTIME = 400;
	
	public static final int ACTIVITY_ID_SETTINGS = 98765;
	/**
	 * AbsScreenActivity puts this extra as true on the relaunch intent after restart().
	 */
	public static final String EXTRA_NO_SPLASH = "no_splash";
}
