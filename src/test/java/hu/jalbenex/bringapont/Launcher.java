package hu.jalbenex.bringapont;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import ds.framework.Global;
import ds.framework.screen.ScreenGroup;
import ds.framework.widget.TabButtonContainer;
import stubserver.BackendServer;

/**
 * Starts the app as a device would, with the backend stand-in serving, shows its first screen,
 * prints the texts on it and writes a screenshot to target/launcher.png.
 * Run: mvn -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
 * The job tests start the app through {@link #launch()} and drive it with {@link #runUntil}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	/**
	 * One controller per service class name, so a repeated start reuses it and only delivers a new
	 * command, as Android does. Stopping removes the entry.
	 */
	private static final HashMap<String, ServiceController<? extends Service>> sServices = new HashMap<>();
	/**
	 * Counts fixes for their elapsed-time stamps; it is never reset, so the stamps keep rising
	 * across tests.
	 */
	private static long sFixes;

	@Test
	public void show() throws Exception {
		MolBringapontActivity activity = launch();
		View root = activity.getWindow().getDecorView();
		printTexts(root);
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream(new File("target", "launcher.png"))) {
			// PNG is lossless, so the quality of 100 is ignored.
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/launcher.png");
	}

	/**
	 * The host's part: installs (grants the manifest's permissions), starts the backend from its
	 * seed data, launches the app and runs it until its first screen is shown after the splash and
	 * the first sync.
	 */
	public static MolBringapontActivity launch() throws Exception {
		// Stopping first makes the backend restart from its seed data and drop what earlier tests
		// sent.
		BackendServer.stop();
		return start();
	}

	/**
	 * {@link #launch()} with the backend as it is.
	 */
	public static MolBringapontActivity start() throws Exception {
		BackendServer.start();
		// App-wide statics outlive an activity in one JVM. They are cleared so a second launch in
		// the same test initialises again.
		Global.settings = null;
		Global.db = null;
		Global.connectionChecker = null;
		Global.locationChecker = null;
		Global.setInitialized(false);
		TrackerService.me = null;
		POIDrawerService.me = null;
		BringaPontDrawerService.me = null;
		// Services from the previous launch are forgotten without being destroyed.
		sServices.clear();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions);
		final MolBringapontActivity activity = Robolectric.buildActivity(MolBringapontActivity.class).setup().get();
		// Setup alone returns during the splash. The app is ready only once initialised and its
		// current screen is shown.
		runUntil(() -> Global.isInitialized() && ((ScreenGroup) activity.getScreen()).getCurrent().isShown());
		return activity;
	}

	/**
	 * Runs the main looper, and the services the app starts or stops, until the condition holds.
	 */
	public static void runUntil(BooleanSupplier condition) throws InterruptedException {
		// 20 s of wall time; after that the test fails with "timed out".
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// Advances the main looper 50 ms of fake time, then hands new service starts and stops
			// to their controllers.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			runServices();
			// A short real sleep lets background threads, such as network calls to the backend,
			// make progress.
			Thread.sleep(10);
		}
		// A final idle runs what the last step posted, so runUntil(() -> true) simply drains the
		// looper once.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A GPS fix, spaced past the 3 s update frequency of the app's location checkers. */
	public static void fix(double lat, double lng, double alt, float speed) throws Exception {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Application.LOCATION_SERVICE);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setAltitude(alt);
		location.setSpeed(speed);
		// 5 m accuracy keeps the fix precise.
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		// Each fix is stamped 10 s after the previous one (the third at 30 s), so none falls
		// inside the 3 s update interval.
		location.setElapsedRealtimeNanos(++sFixes * 10000000000L);
		shadowOf(lm).simulateLocation(location);
		settle();
	}

	/** Runs the app and its services for a moment. */
	public static void settle() throws Exception {
		long end = System.currentTimeMillis() + 300;
		runUntil(() -> System.currentTimeMillis() > end);
	}

	/** The point layers in TripMap's overlay order. */
	public static final int ACCOMMODATIONS = 2, HOSPITALITIES = 3, SIGHTS = 4, BRINGAPONTS = 5;

	/** The number of points on a layer of the shared map. */
	public static int pins(MolBringapontActivity activity, int layer) {
		// The cast fails if the layer at that index is not an ItemizedOverlay.
		return ((ItemizedOverlay<?>) activity.getMapView().getOverlays().get(layer)).size();
	}

	/** BACK, as the user presses it. */
	public static void back(MolBringapontActivity activity) throws Exception {
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		runUntil(() -> true);
	}

	/** The shown view of that id under root, or null. */
	public static View shown(View root, int id) {
		// isShown also checks the ancestors, so a hidden subtree is skipped as a whole.
		if (!root.isShown()) {
			return null;
		}
		if (root.getId() == id) {
			return root;
		}
		// The loop condition lets leaf views fall through to null.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = shown(((ViewGroup) root).getChildAt(i), id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The text of the shown view of that id under root. */
	public static String text(View root, int id) {
		// Throws if no shown view has that id.
		return ((TextView) shown(root, id)).getText().toString();
	}

	/** The shown text view with the text under root, or null. */
	public static TextView find(View root, String text) {
		if (!root.isShown()) {
			return null;
		}
		// Matches the whole text exactly, not a part of it.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return (TextView) root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			TextView found = find(((ViewGroup) root).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** A section from the menu, then its tab of that index; returns the window's root. */
	public static View tab(MolBringapontActivity activity, int menuItem, int tab) throws Exception {
		View root = activity.getWindow().getDecorView();
		shadowOf(activity).clickMenuItem(menuItem);
		runUntil(() -> shown(root, R.id.tab_button_container) != null);
		((TabButtonContainer) shown(root, R.id.tab_button_container)).getButtonAt(tab).performClick();
		return root;
	}

	/** Logs in as the seed's first user in the open login dialog and waits for it to close. */
	public static void logIn(Dialog dialog) throws Exception {
		((TextView) dialog.findViewById(R.id.et_email)).setText("teszt@example.com");
		((TextView) dialog.findViewById(R.id.et_password)).setText("titok123");
		dialog.findViewById(R.id.btn_login).performClick();
		runUntil(() -> !dialog.isShowing());
	}

	/** What the browser does with a sign-in page: the address the page redirects to. */
	public static String redirect(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Without following redirects, the Location header stays readable; it is null if the page
		// does not redirect.
		connection.setInstanceFollowRedirects(false);
		return connection.getHeaderField("Location");
	}

	@SuppressWarnings("unchecked")
	private static void runServices() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		// Drains every start request queued since the last pass; a service is created only on its
		// first start.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			try {
				Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
				ServiceController<? extends Service> service = sServices.get(cls.getName());
				if (service == null) {
					service = Robolectric.buildService(cls, intent).create();
					sServices.put(cls.getName(), service);
				}
				// Delivers the intent with flags 0 and start id 1.
				service.withIntent(intent).startCommand(0, 1);
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
		}
		while ((intent = shadowOf(app).getNextStoppedService()) != null) {
			// A stop for a service this class never started is ignored.
			ServiceController<? extends Service> service = sServices.remove(intent.getComponent().getClassName());
			if (service != null) {
				service.destroy();
			}
		}
	}

	private static void printTexts(View view) {
		// INVISIBLE and GONE views are skipped together with their children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
