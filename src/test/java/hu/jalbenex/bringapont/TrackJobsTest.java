package hu.jalbenex.bringapont;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ds.framework.screen.ScreenGroup;
import hu.jalbenex.bringapont.map.Tracker;
import hu.jalbenex.bringapont.screen.MapTrackScreen;
import hu.jalbenex.bringapont.vos.TrackData;
import stubserver.BackendServer;

/**
 * Jobs 24-27 of issue 12. A track is the seed user's server track, loaded at start for a user
 * logged in on an earlier run, or a ride saved in the app.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackJobsTest {

	/** Drops what the tests sent the backend stand-in, so later tests find its seed. */
	@After
	public void stopBackend() {
		BackendServer.stop();
	}

	private static void loggedInBefore(boolean social) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("logged_in_userid", "1").putString("saved_username", "Teszt Elek")
				.putBoolean("use_facebook", social).putBoolean("use_twitter", social).commit();
	}

	/** Opens the profile's tracks tab and the first track; returns the track's page. */
	private static View openTrack(MolBringapontActivity activity) throws Exception {
		return openTrack(activity, 0);
	}

	/** Opens the profile's tracks tab and the track of that row; returns the track's page. */
	private static View openTrack(MolBringapontActivity activity, int row) throws Exception {
		Launcher.tab(activity, R.id.main_menu_profile, 1);
		Launcher.runUntil(() -> activity.findViewById(R.id.lv_list) != null
				&& ((ListView) activity.findViewById(R.id.lv_list)).getChildCount() > row);
		ListView list = (ListView) activity.findViewById(R.id.lv_list);
		list.performItemClick(list.getChildAt(row), row, row);
		Launcher.runUntil(() -> activity.findViewById(R.id.tv_track_distance) != null
				&& activity.findViewById(R.id.tv_track_distance).isShown());
		return activity.getWindow().getDecorView();
	}

	/** Saves a ride of 666 m northwards in Budapest, as the map screen does. */
	private static void ride(MolBringapontActivity activity) {
		ArrayList<Location> route = new ArrayList<Location>();
		for (int i = 0; i < 4; i++) {
			Location at = new Location("gps");
			at.setLatitude(47.50 + i * 0.002);
			at.setLongitude(19.05);
			at.setTime(1338000000000L + i * 60000);
			route.add(at);
		}
		activity.addAndSaveTrackData(new TrackData(route, new Tracker().getCoordsListString(route), 1338000000000L,
				666, 0, 13.3f, 14f, "", "", 19.05, 19.05, 47.506, 47.50));
	}

	@Test
	public void aTracksPageAndTheTrackOnTheMap() throws Exception {
		loggedInBefore(false);
		MolBringapontActivity activity = Launcher.launch();
		View page = openTrack(activity);
		assertEquals("00:21:00", ((TextView) page.findViewById(R.id.tv_track_time)).getText().toString());
		assertTrue(((TextView) page.findViewById(R.id.tv_track_distance)).getText().toString().matches("5[.,]2"));
		page.findViewById(R.id.btn_map).performClick();
		Launcher.runUntil(() -> ((ScreenGroup) activity.getScreen()).getCurrent() instanceof MapTrackScreen
				&& activity.findViewById(R.id.container_map).isShown());
		// the map is fitted to the track's route on the Margaret Island
		View map = activity.getMapView();
		Launcher.runUntil(() -> {
			GeoPoint center = activity.getMapView().getProjection().fromPixels(map.getWidth() / 2, map.getHeight() / 2);
			return Math.abs(center.getLatitudeE6() - 47524500) < 2000 && Math.abs(center.getLongitudeE6() - 19049000) < 2000;
		});
	}

	@Test
	public void aRecordedRideOnTheMapIsNotLeftForTheOwnPosition() throws Exception {
		loggedInBefore(false);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Application.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		MolBringapontActivity activity = Launcher.launch();
		Launcher.settle();
		activity.findViewById(R.id.btn_track).performClick();
		Launcher.settle();
		for (int i = 0; i < 4; i++) {
			Launcher.fix(46.250 + i * 0.003, 20.150 + i * 0.001, 80, 5);
		}
		activity.findViewById(R.id.btn_track).performClick();
		Launcher.settle();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_save).performClick();
		Launcher.settle();
		// the own position, away from the ride; the ride is the row after the server track
		Launcher.fix(46.271, 20.132, 80, 0);
		openTrack(activity, 1).findViewById(R.id.btn_map).performClick();
		View map = activity.getMapView();
		BooleanSupplier onTheRide = () -> {
			GeoPoint center = activity.getMapView().getProjection().fromPixels(map.getWidth() / 2, map.getHeight() / 2);
			return center.getLatitudeE6() >= 46250000 && center.getLatitudeE6() <= 46259000
					&& center.getLongitudeE6() >= 20150000 && center.getLongitudeE6() <= 20153000;
		};
		Launcher.runUntil(onTheRide);
		// the map screen's loader has finished its county and city lists by now
		Launcher.settle();
		assertTrue(onTheRide.getAsBoolean());
	}

	@Test
	public void aRideIsPublishedAsATripAfterLoggingIn() throws Exception {
		MolBringapontActivity activity = Launcher.launch();
		ride(activity);
		int trips = BackendServer.kept("trips").size();
		openTrack(activity).findViewById(R.id.container_share_bringapont).performClick();
		View share = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		((TextView) share.findViewById(R.id.et_trip_name)).setText("Reggeli kör");
		share.findViewById(R.id.btn_share).performClick();
		// logged out: the login dialog comes first, then the ride is uploaded and published
		Launcher.logIn(ShadowDialog.getLatestDialog());
		Launcher.runUntil(() -> BackendServer.kept("trips").size() > trips);
		Map<String, Object> trip = BackendServer.kept("trips").get(trips);
		assertEquals("Reggeli kör", trip.get("tripname"));
		assertEquals("Teszt Elek", trip.get("username"));
		// the ride's own route, not that of the user's server track downloaded at the login
		assertTrue(String.valueOf(trip.get("route")).startsWith("19.05,47.5,"));
	}

	@Test
	public void anUploadedTrackIsPublishedWithWhatWasTyped() throws Exception {
		loggedInBefore(false);
		MolBringapontActivity activity = Launcher.launch();
		openTrack(activity).findViewById(R.id.container_share_bringapont).performClick();
		View share = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		int trips = BackendServer.kept("trips").size();
		((TextView) share.findViewById(R.id.et_trip_name)).setText("Szigeti kör");
		((TextView) share.findViewById(R.id.et_description)).setText("Meredek, de szép.");
		share.findViewById(R.id.btn_share).performClick();
		Launcher.runUntil(() -> BackendServer.kept("trips").size() > trips);
		assertEquals("Szigeti kör", BackendServer.kept("trips").get(trips).get("tripname"));
		assertEquals("Meredek, de szép.", BackendServer.kept("trips").get(trips).get("description"));
	}

	@Test
	public void aTrackIsSharedOnFacebookAndTwitter() throws Exception {
		loggedInBefore(true);
		MolBringapontActivity activity = Launcher.launch();
		openTrack(activity).findViewById(R.id.container_facebook_twitter).performClick();
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		((TextView) dialog.findViewById(R.id.et_comment)).setText("Szép idő volt.");
		dialog.findViewById(R.id.container_facebook_state).performClick();
		dialog.findViewById(R.id.container_twitter_state).performClick();
		dialog.findViewById(R.id.btn_share).performClick();
		Launcher.runUntil(() -> BackendServer.kept("feed").size() == 1);
		assertEquals("Szép idő volt.", BackendServer.kept("feed").get(0).get("message"));
		// the ride's sentence, once
		String description = (String) BackendServer.kept("feed").get(0).get("description");
		assertTrue(description.endsWith("átlagsebességgel.") && description.indexOf(" alatt") == description.lastIndexOf(" alatt"));
		// Twitter's sign-in page: the browser follows the authorize page to the app's callback
		Launcher.runUntil(() -> activity.findViewById(R.id.webview) != null
				&& shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl() != null);
		WebView web = (WebView) activity.findViewById(R.id.webview);
		shadowOf(web).getWebViewClient().onPageStarted(web, Launcher.redirect(shadowOf(web).getLastLoadedUrl()), null);
		Launcher.runUntil(() -> BackendServer.kept("statuses").size() == 1);
		assertTrue(String.valueOf(BackendServer.kept("statuses").get(0).get("text")).startsWith("Teszt Elek 00:21:00"));
		Launcher.runUntil(() -> activity.getTrackDataLists().getAllTrackData().get(0).sharedState == 3);

		// another ride's dialog starts with nothing chosen, as its icons show: Twitter alone posts there
		ride(activity);
		Launcher.back(activity);
		openTrack(activity, 1).findViewById(R.id.container_facebook_twitter).performClick();
		dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		dialog.findViewById(R.id.container_twitter_state).performClick();
		dialog.findViewById(R.id.btn_share).performClick();
		Launcher.runUntil(() -> BackendServer.kept("statuses").size() == 2);
		assertEquals(1, BackendServer.kept("feed").size());
	}
}
