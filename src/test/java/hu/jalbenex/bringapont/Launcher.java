package hu.jalbenex.bringapont;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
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

	private static final HashMap<String, ServiceController<? extends Service>> sServices = new HashMap<>();

	@Test
	public void show() throws Exception {
		MolBringapontActivity activity = launch();
		View root = activity.getWindow().getDecorView();
		printTexts(root);
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream(new File("target", "launcher.png"))) {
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
		BackendServer.stop();
		return start();
	}

	/**
	 * {@link #launch()} with the backend as it is.
	 */
	public static MolBringapontActivity start() throws Exception {
		BackendServer.start();
		Global.settings = null;
		Global.db = null;
		Global.connectionChecker = null;
		Global.locationChecker = null;
		Global.setInitialized(false);
		TrackerService.me = null;
		POIDrawerService.me = null;
		BringaPontDrawerService.me = null;
		sServices.clear();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions);
		final MolBringapontActivity activity = Robolectric.buildActivity(MolBringapontActivity.class).setup().get();
		runUntil(() -> Global.isInitialized() && ((ScreenGroup) activity.getScreen()).getCurrent().isShown());
		return activity;
	}

	/**
	 * Runs the main looper, and the services the app starts or stops, until the condition holds.
	 */
	public static void runUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			runServices();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@SuppressWarnings("unchecked")
	private static void runServices() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			try {
				Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
				ServiceController<? extends Service> service = sServices.get(cls.getName());
				if (service == null) {
					service = Robolectric.buildService(cls, intent).create();
					sServices.put(cls.getName(), service);
				}
				service.withIntent(intent).startCommand(0, 1);
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
		}
		while ((intent = shadowOf(app).getNextStoppedService()) != null) {
			ServiceController<? extends Service> service = sServices.remove(intent.getComponent().getClassName());
			if (service != null) {
				service.destroy();
			}
		}
	}

	private static void printTexts(View view) {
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
