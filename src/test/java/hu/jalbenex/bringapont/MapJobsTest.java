/*
 * Drives the map screen on a Robolectric device through simulated GPS fixes: own position and the
 * nearby point layers, tapping pins to open their dialogs, recording a ride, and saving and
 * checking in against BackendServer. Each test calls launch with GPS enabled, feeds fixes through
 * Launcher.fix, and waits with Launcher.runUntil until the layers, texts or stored records change.
 * Ride state is read from the track button's drawable and the distance, speed and time texts.
 * Records sent to the backend are counted before an action and read at that index afterwards.
 */
package hu.jalbenex.bringapont;

import static hu.jalbenex.bringapont.Launcher.ACCOMMODATIONS;
import static hu.jalbenex.bringapont.Launcher.BRINGAPONTS;
import static hu.jalbenex.bringapont.Launcher.HOSPITALITIES;
import static hu.jalbenex.bringapont.Launcher.SIGHTS;
import static hu.jalbenex.bringapont.Launcher.pins;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import hu.jalbenex.bringapont.map.TripMap;
import hu.jalbenex.bringapont.screen.BringapontDialog;
import hu.jalbenex.bringapont.screen.MapTrackFinishedDialog;
import hu.jalbenex.bringapont.screen.SightDialog;
import stubserver.BackendServer;

/**
 * The map screen's jobs: own position and the points nearby, their pins and dialogs, recording,
 * saving and uploading a ride, and a Foursquare check-in near a bike point.
 */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {

	/**
	 * Set by launch; the text, trackButton, ride and pause helpers all read it.
	 */
	private MolBringapontActivity mActivity;

	/** Drops what the tests sent the backend stand-in, so later tests find its seed. */
	@After
	public void stopBackend() {
		// Launcher.launch already stops the backend before starting, but Launcher.start keeps it
		// as it is, so the stored tracks and check-ins are dropped here.
		BackendServer.stop();
	}

	/** Starts the app with GPS on and lets its map services settle. */
	private void launch() throws Exception {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Application.LOCATION_SERVICE);
		// GPS must be on before the app starts, so its location checkers find the provider
		// enabled.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		mActivity = Launcher.launch();
		Launcher.settle();
	}

	/** Taps just above the point, on the pin standing on it. */
	private void tap(double lat, double lng) throws Exception {
		TripMap map = mActivity.getMapView();
		// Degrees are turned into E6 by rounding, for example 47.662 becomes 47662000, then into
		// the map's pixel for that point.
		android.graphics.Point at = map.getProjection().toPixels(new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lng * 1E6)), null);
		long now = SystemClock.uptimeMillis();
		// The touch lands 10 px above the point, because the pin's body stands on it, and the down
		// and up 50 ms apart at one spot make a tap rather than a drag.
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y - 10, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at.x, at.y - 10, 0));
		Launcher.settle();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private String text(int id) {
		return ((TextView) mActivity.findViewById(id)).getText().toString();
	}

	private int trackButton() {
		// The resource the button's drawable was made from tells the state: track_pause_btn while
		// recording, track_start_btn when stopped.
		return shadowOf(((ImageView) mActivity.findViewById(R.id.btn_track)).getDrawable()).getCreatedFromResId();
	}

	/** Starts recording and rides north in Buda, 556 m between fixes, up 10 m at 28.8 km/h on the second. */
	private void ride(int fixes) throws Exception {
		// Recording starts before the first fix, so every fix counts toward the ride.
		mActivity.findViewById(R.id.btn_track).performClick();
		Launcher.settle();
		for (int i = 0; i < fixes; i++) {
			// 0.005 degrees of latitude is about 556 m, the second fix's 8 m/s is 28.8 km/h, and
			// its 110 m is 10 m above the others.
			Launcher.fix(47.500 + i * 0.005, 19.040, i == 1 ? 110 : 100, i == 1 ? 8 : 5);
		}
	}

	/** Pauses recording; a ride of three or more fixes asks what to do with it. */
	private Dialog pause() throws Exception {
		// The latest dialog may be an earlier one or null when no dialog opens, so callers check
		// its type.
		mActivity.findViewById(R.id.btn_track).performClick();
		Launcher.settle();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void ownPositionAndTheNearbyPointsTheSettingsShow() throws Exception {
		launch();
		// Sights and hospitality places are shown only when the user's settings enable them;
		// accommodations stay off and must have no pins.
		mActivity.getAppUser().showSight(true);
		mActivity.getAppUser().showHospitality(true);

		// Szentendre: a church, a guest house and a bike point within 1 km
		Launcher.fix(47.6685, 19.0755, 100, 0);
		// The layers fill asynchronously after the fix, so both counts are awaited.
		Launcher.runUntil(() -> pins(mActivity, SIGHTS) == 1 && pins(mActivity, BRINGAPONTS) == 1);
		TripMap map = mActivity.getMapView();
		GeoPoint centre = map.getProjection().fromPixels(map.getWidth() / 2, map.getHeight() / 2);
		// The map follows the own position to within 0.0001 degrees.
		assertEquals(47.6685, centre.getLatitudeE6() / 1E6, 0.0001);
		assertEquals(19.0755, centre.getLongitudeE6() / 1E6, 0.0001);
		assertEquals(0, pins(mActivity, ACCOMMODATIONS));
		assertEquals(0, pins(mActivity, HOSPITALITIES));

		// Margitsziget: a water tower and a bistro, no bike point within 1 km
		Launcher.fix(47.5262, 19.0472, 100, 0);
		// Moving away must clear the bike-point layer while the hospitality layer gains its
		// bistro.
		Launcher.runUntil(() -> pins(mActivity, HOSPITALITIES) == 1 && pins(mActivity, BRINGAPONTS) == 0);
		assertEquals(1, pins(mActivity, SIGHTS));
		assertEquals(0, pins(mActivity, ACCOMMODATIONS));
	}

	@Test
	public void aBikePointsPinOpensItsDialog() throws Exception {
		launch();
		Launcher.fix(47.6685, 19.0755, 100, 0);
		Launcher.runUntil(() -> pins(mActivity, BRINGAPONTS) == 1);
		// The bike point's own coordinates, not the own position's, so the pin tapped is the
		// point's.
		tap(47.662, 19.072);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof BringapontDialog);
		assertEquals("Töltőállomás Szentendre", text(dialog, R.id.tv_title));
		assertEquals("H-P 6-21:30 Sz 7-21:30", text(dialog, R.id.tv_open_at));
		assertEquals("+36 26 444 103", text(dialog, R.id.tv_phone));
		// The Foursquare button shows for a bike point, and the check-in test starts from it.
		assertTrue(dialog.findViewById(R.id.btn_foursquare).isShown());
	}

	@Test
	public void theBikePointsAtTheLastKnownPositionShowWithoutAFix() throws Exception {
		// the phone last knew its place in Szentendre, before the app started
		Location last = new Location(LocationManager.GPS_PROVIDER);
		last.setLatitude(47.6685);
		last.setLongitude(19.0755);
		last.setTime(System.currentTimeMillis());
		// The last known location is set before launch, so the app must place the points from it
		// without any fix.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Application.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, last);
		launch();
		Launcher.runUntil(() -> pins(mActivity, BRINGAPONTS) == 1);
	}

	@Test
	public void aSightsPinOpensItsDialogAndDetails() throws Exception {
		launch();
		mActivity.getAppUser().showSight(true);
		Launcher.fix(47.6685, 19.0755, 100, 0);
		Launcher.runUntil(() -> pins(mActivity, SIGHTS) == 1);
		tap(47.6695, 19.077);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof SightDialog);
		assertEquals("Blagovesztyenszka-templom", text(dialog, R.id.tv_title));
		assertEquals("Szentendre", text(dialog, R.id.tv_description));
		// The summary's button switches the dialog to its details, and BACK returns to the summary
		// instead of closing it.
		dialog.findViewById(R.id.btn_to_sight_data).performClick();
		Launcher.runUntil(() -> dialog.findViewById(R.id.tv_church_phone) != null && dialog.findViewById(R.id.tv_church_phone).isShown());
		assertEquals("+36 26 310 554", text(dialog, R.id.tv_church_phone));
		dialog.onBackPressed();
		assertTrue(dialog.findViewById(R.id.btn_to_sight_data).isShown());
	}

	@Test
	public void recordARidePauseContinueAndStop() throws Exception {
		launch();
		ride(3);
		assertEquals(R.drawable.track_pause_btn, trackButton());
		// Three fixes make two steps of 556 m, 1112 m in all, shown as 1.1 km.
		assertEquals("1.1", text(R.id.tv_track_distance));
		assertEquals("28.8", text(R.id.tv_track_max_speed));
		assertEquals("10", text(R.id.tv_track_altitude_diff));
		// The timer advances on its own, so it is awaited rather than read once.
		Launcher.runUntil(() -> !"00:00:00".equals(text(R.id.tv_track_time)));

		Dialog finished = pause();
		// Three fixes are enough for the dialog that offers to continue, save or cancel.
		assertTrue(finished instanceof MapTrackFinishedDialog);
		assertEquals(R.drawable.track_start_btn, trackButton());
		finished.findViewById(R.id.btn_continue).performClick();
		Launcher.settle();
		assertEquals(R.drawable.track_pause_btn, trackButton());
		Launcher.fix(47.515, 19.040, 104, 6);
		// The fix at 47.515 adds one more 556 m step: 1112 plus 556 is 1668 m, shown as 1.7.
		assertEquals("1.7", text(R.id.tv_track_distance));

		// Cancelling must reset the time, distance and maximum speed.
		pause().findViewById(R.id.btn_cancel).performClick();
		Launcher.settle();
		assertEquals(R.drawable.track_start_btn, trackButton());
		assertEquals("00:00:00", text(R.id.tv_track_time));
		assertEquals("0.0", text(R.id.tv_track_distance));
		assertEquals("0.0", text(R.id.tv_track_max_speed));
	}

	@Test
	public void aRideOfTooFewPositionsIsDiscarded() throws Exception {
		launch();
		ride(2);
		// Two fixes are one short of the three a ride needs, so no finished dialog opens and a
		// toast explains why.
		assertFalse(pause() instanceof MapTrackFinishedDialog);
		assertEquals(mActivity.getString(R.string.error_not_enough_track_location), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.track_start_btn, trackButton());
		assertEquals("00:00:00", text(R.id.tv_track_time));
		assertEquals("0.0", text(R.id.tv_track_distance));
	}

	@Test
	public void saveARideLoggingInFirstAndUploadIt() throws Exception {
		launch();
		ride(3);
		// Counted first, so the new track is found at this index afterwards.
		int tracks = BackendServer.kept("tracks").size();
		pause().findViewById(R.id.btn_save).performClick();
		Launcher.settle();
		// Saving while logged out opens the login dialog, and the upload follows the login.
		Launcher.logIn(ShadowDialog.getLatestDialog());
		Launcher.runUntil(() -> BackendServer.kept("tracks").size() > tracks);
		Map<String, Object> track = BackendServer.kept("tracks").get(tracks);
		assertEquals("1", track.get("userid"));
		// The two 556 m steps, 1112 m, within a metre.
		assertEquals(1112, Float.parseFloat((String) track.get("distancetraveled")), 1);
		assertEquals("10", track.get("heightdifference"));
		assertTrue(mActivity.getAppUser().isLogged());
		assertEquals("00:00:00", text(R.id.tv_track_time));
		assertEquals("0.0", text(R.id.tv_track_distance));
	}

	@Test
	public void foursquareVenuesNearABikePointAndACheckIn() throws Exception {
		launch();
		Launcher.fix(47.6685, 19.0755, 100, 0);
		Launcher.runUntil(() -> pins(mActivity, BRINGAPONTS) == 1);
		tap(47.662, 19.072);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_foursquare).performClick();
		Launcher.settle();

		WebView web = (WebView) mActivity.findViewById(R.id.webview);
		// The sign-in page's redirect address is handed to the web view's client as a started
		// page, as a browser would follow it, and the app takes the venue list from there.
		shadowOf(web).getWebViewClient().onPageStarted(web, Launcher.redirect(shadowOf(web).getLastLoadedUrl()), null);
		Launcher.runUntil(() -> mActivity.findViewById(R.id.lv_list) != null && ((ListView) mActivity.findViewById(R.id.lv_list)).getChildCount() > 0);
		ListView list = (ListView) mActivity.findViewById(R.id.lv_list);
		View row = list.getChildAt(0);
		assertEquals(1, list.getCount());
		assertEquals("Szentendre, Fő tér", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
		assertEquals("S", ((TextView) row.findViewById(R.id.tv_header)).getText().toString());

		// Counted first, so the new check-in is read at this index.
		int checkins = BackendServer.kept("checkins").size();
		row.performClick();
		Launcher.settle();
		// Tapping a venue asks for confirmation, and the positive button sends the check-in.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Launcher.runUntil(() -> BackendServer.kept("checkins").size() > checkins);
		Map<String, Object> checkin = BackendServer.kept("checkins").get(checkins);
		assertEquals("4f7a1c00e4b0a1b2c3d40006", ((Map<?, ?>) checkin.get("venue")).get("id"));
		assertEquals(mActivity.getString(R.string.x_foursquare_checkin_default_user_message), checkin.get("shout"));
		// The check-in carries the own fix, not the bike point's coordinates that were tapped.
		assertEquals("47.6685,19.0755", checkin.get("ll"));
	}
}
