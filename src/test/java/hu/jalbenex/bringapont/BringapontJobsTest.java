/*
 * Drives the bike-point jobs through the whole app on a Robolectric device: from the menu's county
 * list, and from the map's search panel by county and city or by GPS radius and service. Each test
 * starts the app with Launcher.launch, stores the activity in mActivity, then clicks views and
 * waits with Launcher.runUntil until the expected texts show. The private helpers all read
 * mActivity, so each test must launch before using them. Waiting goes through await and the pins
 * lookup, which give up after Launcher's 20 second limit.
 */
package hu.jalbenex.bringapont;

import static hu.jalbenex.bringapont.Launcher.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.Overlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import hu.jalbenex.bringapont.map.BringapontListOverlay;

/**
 * The bike points: by county from the menu, and found by the map's search panel.
 */
@RunWith(RobolectricTestRunner.class)
public class BringapontJobsTest {

	/**
	 * Set by each test's Launcher.launch call; every helper below reads it, so none may run before
	 * that.
	 */
	private MolBringapontActivity mActivity;

	/** Runs the app until a shown text view has the text. */
	private TextView await(final String text) throws Exception {
		// Polls until the text shows, failing with "timed out" after 20 s, then looks it up again,
		// because runUntil returns nothing.
		Launcher.runUntil(() -> find(mActivity.getWindow().getDecorView(), text) != null);
		return find(mActivity.getWindow().getDecorView(), text);
	}

	/** Clicks the list row holding the view. */
	private static void clickRow(View v) {
		while (!(v.getParent() instanceof ListView)) v = (View) v.getParent();
		// The loop stops at the list's direct child, the row itself, so a text deep inside a row
		// still clicks the right position; the view must sit inside a ListView.
		ListView list = (ListView) v.getParent();
		int position = list.getPositionForView(v);
		list.performItemClick(v, position, list.getItemIdAtPosition(position));
	}

	/**
	 * The first bike-point overlay on the map, or null when the map holds none; the tests read
	 * null as the map being closed.
	 */
	private BringapontListOverlay pins() {
		for (Overlay overlay : mActivity.getMapView().getOverlays()) {
			if (overlay instanceof BringapontListOverlay) return (BringapontListOverlay) overlay;
		}
		return null;
	}

	/** Picks the entry, as a user would in the spinner's list. */
	private static void pick(Spinner spinner, String entry) {
		// Every matching entry is selected in turn, so with duplicates the last one wins, and an
		// unknown entry leaves the selection as it was.
		for (int i = 0; i < spinner.getCount(); i++) {
			if (entry.equals(spinner.getItemAtPosition(i))) spinner.setSelection(i);
		}
	}

	/**
	 * The geo point under the map's middle pixel, in E6 units, that is degrees times a million.
	 */
	private GeoPoint centre() {
		return mActivity.getMapView().getProjection().fromPixels(mActivity.getMapView().getWidth() / 2, mActivity.getMapView().getHeight() / 2);
	}

	private View view(int id) {
		return mActivity.findViewById(id);
	}

	@Test
	public void countyListToPointToMapAndRelatedTrip() throws Exception {
		// The county list is reached from the options menu, and its rows appear only once the data
		// is loaded, hence await.
		mActivity = Launcher.launch();
		shadowOf(mActivity).clickMenuItem(R.id.main_menu_bringap);
		clickRow(await("Veszprém"));
		await("Töltőállomás Veszprém");
		// A Budapest point must be missing, which shows the list was filtered to the county.
		assertNull(find(mActivity.getWindow().getDecorView(), "Töltőállomás Váci út"));
		clickRow(await("Töltőállomás Balatonfüred"));

		await("+36 87 444 104");
		// The opening hours are read directly, as the field is known by id rather than by text.
		assertEquals("H-P 6-22 Sz 6-22 V 8-20", ((TextView) mActivity.findViewById(R.id.tv_open_at)).getText().toString());
		await("Bolt");
		await("bringaPONT");
		// The point's services show only the ones it has, so a service it lacks must be absent.
		assertNull(find(mActivity.getWindow().getDecorView(), "Autómosó"));
		// with the test's text metrics the details leave the related trips' list no height, so its
		// row is made by the adapter
		ListView trips = (ListView) mActivity.findViewById(R.id.lv_list);
		assertEquals(1, trips.getAdapter().getCount());
		View trip = trips.getAdapter().getView(0, null, trips);
		assertEquals("Füredtől Tihany körül", ((TextView) trip.findViewById(R.id.tv_title)).getText().toString());

		mActivity.findViewById(R.id.btn_map).performClick();
		// Opening the map adds the overlay asynchronously, so its appearance is the signal that
		// the map is ready.
		Launcher.runUntil(() -> pins() != null);
		assertEquals(View.VISIBLE, mActivity.findViewById(R.id.container_map).getVisibility());
		assertEquals(1, pins().size());
		GeoPoint centre = mActivity.getMapView().getProjection().fromPixels(mActivity.getMapView().getWidth() / 2, mActivity.getMapView().getHeight() / 2);
		// The map centres on the chosen point within 0.01 degrees; 46956000 E6 divided by 1E6
		// gives 46.956.
		assertEquals(46.956, centre.getLatitudeE6() / 1E6, 0.01);
		assertEquals(17.887, centre.getLongitudeE6() / 1E6, 0.01);

		Launcher.back(mActivity);
		// BACK from the map must both remove the pins and hide the map container, leaving the
		// detail screen with its trip row.
		assertNull(pins());
		assertEquals(View.GONE, mActivity.findViewById(R.id.container_map).getVisibility());
		// The row built by the adapter is clicked directly, since the list laid out none of its
		// own.
		trip.performClick();
		Launcher.runUntil(() -> mActivity.findViewById(R.id.btn_start) != null && mActivity.findViewById(R.id.btn_start).isShown());
		assertEquals("Füredtől Tihany körül", ((TextView) mActivity.findViewById(R.id.tv_title)).getText().toString());
	}

	@Test
	public void searchByCountyAndCityThenByRadiusAndService() throws Exception {
		mActivity = Launcher.launch();
		LocationManager locations = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
		// GPS must be enabled before the fix is simulated, or the app would not take the location.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(47.56); // at Szentendrei út, 3.5 km from Váci út, 11 km from Szentendre
		here.setLongitude(19.04);
		here.setTime(System.currentTimeMillis());
		shadowOf(locations).simulateLocation(here);

		// The county spinner fills only after the sync, and three entries is the seed's count of
		// counties.
		Launcher.runUntil(() -> ((Spinner) view(R.id.sp_county)).getCount() == 3);
		pick((Spinner) view(R.id.sp_county), "Veszprém");
		// Choosing a county refills the city spinner, and its first city changing to Balatonfüred
		// shows the refill is done.
		Launcher.runUntil(() -> "Balatonfüred".equals(((Spinner) view(R.id.sp_city)).getItemAtPosition(0)));
		pick((Spinner) view(R.id.sp_city), "Veszprém");
		// With a condition that is already true, runUntil only idles the main looper once, letting
		// the city's selection listener run before the search.
		Launcher.runUntil(() -> true);
		view(R.id.btn_search).performClick();
		clickRow(await("Töltőállomás Veszprém"));
		// The city filter leaves out the other city's point in the same county.
		assertNull(find(mActivity.getWindow().getDecorView(), "Töltőállomás Balatonfüred"));
		await("+36 88 444 105");
		view(R.id.btn_map).performClick();
		Launcher.runUntil(() -> pins() != null);
		assertEquals(1, pins().size());
		Launcher.back(mActivity);
		// Three presses of BACK close the map, the point and the result list, returning to the map
		// screen with its panel.
		Launcher.back(mActivity);
		Launcher.back(mActivity);
		Launcher.runUntil(() -> view(R.id.btn_track) != null && view(R.id.btn_track).isShown());
		// back on the map, the own position is shown again
		Launcher.runUntil(() -> Math.abs(centre().getLatitudeE6() - 47560000) < 1000 && Math.abs(centre().getLongitudeE6() - 19040000) < 1000);

		// Checking the box switches the search from county and city to a radius around the
		// position.
		view(R.id.chk_gps).performClick();
		((SeekBar) view(R.id.sk_gps)).setProgress(4800);
		view(R.id.btn_services).performClick();
		await("Bolt");
		((View) find(view(R.id.container_service_icons), "Bolt").getParent()).findViewById(R.id.iv_icon).performClick();
		view(R.id.btn_search).performClick();
		// The result header shows the radius: progress 4800 plus 200 gives 5000 m.
		await(mActivity.getString(R.string.s_result_distance_from_position, 5000));
		await("Töltőállomás Váci út");
		// Szentendrei út lies at the position, so the radius alone would keep it; it must still be
		// missing, while Szentendre at 11 km is beyond 5000 m.
		assertNull(find(mActivity.getWindow().getDecorView(), "Töltőállomás Szentendrei út"));
		assertNull(find(mActivity.getWindow().getDecorView(), "Töltőállomás Szentendre"));

		// back on the panel, the box, the enabled parts and the next search agree on GPS
		Launcher.back(mActivity);
		Launcher.runUntil(() -> view(R.id.btn_track) != null && view(R.id.btn_track).isShown());
		// After BACK, GPS mode must still hold: the box checked, county selection disabled and the
		// radius bar enabled.
		assertTrue(((CheckBox) view(R.id.chk_gps)).isChecked() && !view(R.id.sp_county).isEnabled() && view(R.id.sk_gps).isEnabled());
		// The same 200 m offset as the header; for example progress 4800 gives 5000.
		int radius = 200 + ((SeekBar) view(R.id.sk_gps)).getProgress();
		view(R.id.btn_search).performClick();
		await(mActivity.getString(R.string.s_result_distance_from_position, radius));
	}

	@Test
	public void radiusSearchWithoutPositionIsRefused() throws Exception {
		mActivity = Launcher.launch();
		// a ride started before the first fix
		view(R.id.btn_track).performClick();
		// Recording counts as started once the tracker service exists and has a non-zero start
		// time, which happens without any fix.
		Launcher.runUntil(() -> TrackerService.getServiceInstance() != null && TrackerService.getServiceInstance().getTracker().getStartTime() != 0);
		view(R.id.chk_gps).performClick();
		view(R.id.btn_search).performClick();
		// One idle lets the refusal's toast be posted before it is read.
		Launcher.runUntil(() -> true);
		assertEquals("Your GPS position is not known yet.", ShadowToast.getTextOfLatestToast());
		// The refused search must leave the map screen and the running ride untouched.
		assertTrue(view(R.id.btn_track).isShown());
		assertTrue(TrackerService.getServiceInstance().getTracker().getStartTime() != 0);
	}
}
