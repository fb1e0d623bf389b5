package hu.jalbenex.bringapont;

import static hu.jalbenex.bringapont.Launcher.BRINGAPONTS;
import static hu.jalbenex.bringapont.Launcher.SIGHTS;
import static hu.jalbenex.bringapont.Launcher.pins;
import static hu.jalbenex.bringapont.Launcher.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ds.framework.Global;
import ds.framework.screen.ScreenGroup;
import hu.jalbenex.bringapont.screen.MapTrackScreen;
import hu.jalbenex.bringapont.screen.SightMapScreen;
import hu.jalbenex.bringapont.screen.TripMapScreen;
import hu.jalbenex.bringapont.vos.TrackData;
import stubserver.BackendServer;

/**
 * The trip menu's jobs, driven from the running app against the backend stand-in's seed. Trips 1
 * ("Margitszigeti kör", városi, rated 5) and 3 ("Budapest–Szentendre a Duna mentén", országúti,
 * unrated) lie in region 1, the first of the list; trip 1 passes the Margitszigeti víztorony and
 * the Váci út bike point.
 */
@RunWith(RobolectricTestRunner.class)
public class TripJobsTest {

	private static final String MARGIT = "Margitszigeti kör";
	private static final String TOWER = "Margitszigeti víztorony";
	private static final String COMMENT = "Szép út, a zenélő kút is megérte.";

	private MolBringapontActivity mActivity;

	@Before
	public void setUp() throws Exception {
		mActivity = Launcher.launch();
	}

	/** Drops what the tests sent the backend stand-in, so later tests find its seed. */
	@After
	public void stopBackend() {
		BackendServer.stop();
	}

	@Test
	public void tripsOfARegionByNameRatingAndTypeLeadToATrip() throws Exception {
		shadowOf(mActivity).clickMenuItem(R.id.main_menu_trip);
		assertEquals("Central Hungary", row(R.id.lv_list, 0, R.id.tv_title));
		click(R.id.lv_list, 0);
		assertEquals("B Budapest–Szentendre a Duna mentén", row(R.id.lv_list, 0, R.id.tv_header) + " " + row(R.id.lv_list, 0, R.id.tv_title));
		assertEquals("M " + MARGIT, row(R.id.lv_list, 1, R.id.tv_header) + " " + row(R.id.lv_list, 1, R.id.tv_title));
		assertEquals("Central Hungary", text(view(R.id.tv_title), 0));
		tab(1);
		assertEquals(MARGIT, row(R.id.lv_list, 0, R.id.tv_title));
		// with keys, the focus moved on to the list stays there when the tabs are laid out again
		assertTrue(view(R.id.lv_list).requestFocus());
		view(R.id.tab_button_container).requestLayout();
		Launcher.runUntil(() -> true);
		assertTrue(view(R.id.lv_list).hasFocus());
		tab(2);
		assertEquals("ORSZÁGÚTI VÁROSI", row(R.id.lv_list, 0, R.id.tv_header) + " " + row(R.id.lv_list, 1, R.id.tv_header));
		click(R.id.lv_list, 1);
		assertEquals(MARGIT, text(view(R.id.tv_title), 0));
	}

	@Test
	public void aTripsPageShowsDetailsWeatherCommentsRelatedPointsAndDownloadsItsRoute() throws Exception {
		openMargit();
		assertEquals("városi 01:00:00", text(view(R.id.tv_trip_type), 0) + " " + text(view(R.id.tv_trip_time), 0));
		assertEquals("Reggel szinte üres, nagyon élveztem.", row(R.id.lv_comments, 0, R.id.tv_content));
		assertEquals(TOWER, row(R.id.lv_connected_sights, 0, R.id.tv_title));
		assertEquals("Töltőállomás Váci út", row(R.id.lv_connected_fuel_stations, 0, R.id.tv_title));
		assertTrue(row(R.id.lv_comments, 1) == null && row(R.id.lv_connected_sights, 1) == null && row(R.id.lv_connected_fuel_stations, 1) == null);
		// the route is downloaded before the map and the ride are offered, and gives the weather's place
		Launcher.runUntil(() -> view(R.id.btn_map).isEnabled() && view(R.id.tv_current_max) != null);
		assertTrue(view(R.id.btn_start).isEnabled());
		assertTrue(new File(TrackData.getKmzTripDirName(mActivity), "trip_1.kmz").length() > 0);
		assertEquals("24", text(view(R.id.tv_current_max), 0));
		assertEquals(4, ((ViewGroup) view(R.id.container_days)).getChildCount());

		// a bike point open on Sunday only; a trip with no bike point near it lists none
		openTrip(1, 1, "Jutasi erdei kör");
		assertEquals("H-P 8-18 V 9-12", row(R.id.lv_connected_fuel_stations, 0, R.id.tv_open_at));
		// fog by the lake today, shown with its icon
		Launcher.runUntil(() -> view(R.id.tv_current_max) != null && "26".equals(text(view(R.id.tv_current_max), 0)));
		assertEquals(R.drawable.weather_248, shadowOf(((ImageView) view(R.id.iv_weather_icon)).getDrawable()).getCreatedFromResId());
		openTrip(1, 2, "Velencei-tó partján");
		assertEquals(null, view(R.id.container_connected_fuel_stations));
	}

	@Test
	public void aCommentIsSentAfterLoggingInAndListed() throws Exception {
		openMargit();
		row(R.id.lv_comments, 0, 0);
		((TextView) view(R.id.et_comment)).setText(COMMENT);
		view(R.id.btn_comment).performClick();
		Launcher.logIn(ShadowDialog.getLatestDialog());
		// the newest first
		row(R.id.lv_comments, 1, 0);
		assertEquals(COMMENT + " Teszt Elek", row(R.id.lv_comments, 0, R.id.tv_content) + " " + row(R.id.lv_comments, 0, R.id.tv_sender));
		assertEquals(2, ((List<?>) trip(1).get("comments")).size());
	}

	@Test
	public void aTooShortCommentIsRefused() throws Exception {
		openMargit();
		((TextView) view(R.id.et_comment)).setText("Szép út!");
		view(R.id.btn_comment).performClick();
		Launcher.runUntil(() -> true);
		assertEquals(mActivity.getString(R.string.warning_comment_too_short), ShadowToast.getTextOfLatestToast());
		// no login asked
		assertTrue(ShadowDialog.getLatestDialog() == null || ShadowDialog.getLatestDialog().findViewById(R.id.et_email) == null);
		assertEquals(1, ((List<?>) trip(1).get("comments")).size());
	}

	@Test
	public void aTripIsRatedAfterLoggingIn() throws Exception {
		openMargit();
		assertTrue(!view(R.id.btn_rating).isEnabled());
		view(R.id.cb_rating_4).performClick();
		assertTrue(view(R.id.cb_rating_4).isSelected() && !view(R.id.cb_rating_5).isSelected());
		view(R.id.btn_rating).performClick();
		Launcher.logIn(ShadowDialog.getLatestDialog());
		Launcher.runUntil(() -> ((Map<?, ?>) trip(1).get("votes")).containsKey("1"));
		assertEquals(4, ((Number) ((Map<?, ?>) trip(1).get("votes")).get("1")).intValue());
	}

	@Test
	public void aTripIsShownOnTheMap() throws Exception {
		openMargit();
		Launcher.runUntil(() -> view(R.id.btn_map).isEnabled());
		view(R.id.btn_map).performClick();
		Launcher.runUntil(() -> tripGroup().getCurrent() instanceof TripMapScreen);
		assertEquals(View.VISIBLE, mActivity.findViewById(R.id.container_map).getVisibility());
		Launcher.runUntil(this::fittedToTheRoute);
		Launcher.back(mActivity);
		Launcher.runUntil(() -> view(R.id.btn_start) != null);
		assertEquals(View.GONE, mActivity.findViewById(R.id.container_map).getVisibility());
	}

	@Test
	public void ridingATripShowsItsRouteAndPointsAndStartsRecording() throws Exception {
		openMargit();
		row(R.id.lv_connected_sights, 0, 0);
		Launcher.runUntil(() -> view(R.id.btn_start).isEnabled());
		view(R.id.btn_start).performClick();
		Launcher.runUntil(() -> TrackerService.getServiceInstance() != null && TrackerService.getServiceInstance().getTracker() != null);
		assertTrue(((ScreenGroup) mActivity.getScreen()).getCurrent() instanceof MapTrackScreen);
		assertTrue(TrackerService.getServiceInstance().getTracker().isWorking());
		assertEquals(View.VISIBLE, mActivity.findViewById(R.id.container_map).getVisibility());
		Launcher.runUntil(this::fittedToTheRoute);
		// the trip's sight and bike point
		assertEquals("1 1", pins(mActivity, SIGHTS) + " " + pins(mActivity, BRINGAPONTS));
		// stopped, so no recording outlives the test
		view(R.id.btn_track).performClick();
		Launcher.runUntil(() -> TrackerService.getServiceInstance() == null);
	}

	@Test
	@Config(qualifiers = "w370dp")
	public void sightsFromAToZLeadToASightItsMapAndItsTrips() throws Exception {
		shadowOf(mActivity).clickMenuItem(R.id.main_menu_trip);
		row(R.id.lv_list, 0, 0);
		tab(1);
		// row 0 is the list's header
		assertEquals("B Blagovesztyenszka-templom", row(R.id.lv_list, 1, R.id.tv_header) + " " + row(R.id.lv_list, 1, R.id.tv_title));
		assertEquals("M " + TOWER, row(R.id.lv_list, 2, R.id.tv_header) + " " + row(R.id.lv_list, 2, R.id.tv_title));
		click(R.id.lv_list, 2);
		assertEquals(TOWER, text(view(R.id.tv_title), 0));
		// the image for a content width of 330 px
		Launcher.runUntil(() -> ((ImageView) view(R.id.iv_image)).getDrawable() != null
				&& shadowOf(((ImageView) view(R.id.iv_image)).getDrawable()).getCreatedFromResId() != R.drawable.default_image_trip);
		Launcher.runUntil(() -> view(R.id.tv_monument_description) != null);
		assertEquals("Szecessziós víztorony kilátóval.", text(view(R.id.tv_monument_description), 0));
		assertEquals(MARGIT, row(R.id.lv_list, 0, R.id.tv_title));
		view(R.id.btn_map).performClick();
		Launcher.runUntil(() -> tripGroup().getCurrent() instanceof SightMapScreen && pins(mActivity, SIGHTS) == 1);
		assertEquals(View.VISIBLE, mActivity.findViewById(R.id.container_map).getVisibility());
		Launcher.back(mActivity);
		click(R.id.lv_list, 0);
		assertEquals(MARGIT, text(view(R.id.tv_title), 0));
	}

	@Test
	public void aSightNamedWithBlanksOnlyIsListedFromAToZ() throws Exception {
		ContentValues blanks = new ContentValues();
		blanks.put("Name", "  ");
		Global.db.getWritableDatabase().update("tourism_object", blanks, "id=?", new String[] { "3" });
		shadowOf(mActivity).clickMenuItem(R.id.main_menu_trip);
		row(R.id.lv_list, 0, 0);
		tab(1);
		assertEquals("B Blagovesztyenszka-templom", row(R.id.lv_list, 2, R.id.tv_header) + " " + row(R.id.lv_list, 2, R.id.tv_title));
	}

	/** Opens the trip menu, the first region, and trip 1 from its list by name. */
	private void openMargit() throws Exception {
		shadowOf(mActivity).clickMenuItem(R.id.main_menu_trip);
		click(R.id.lv_list, 0);
		click(R.id.lv_list, 1);
		assertEquals(MARGIT, text(view(R.id.tv_title), 0));
	}

	/** BACK to the regions, then the trip of that row in the region of that row, with its related points loaded. */
	private void openTrip(int region, int trip, String name) throws Exception {
		Launcher.back(mActivity);
		Launcher.back(mActivity);
		click(R.id.lv_list, region);
		click(R.id.lv_list, trip);
		Launcher.runUntil(() -> name.equals(text(view(R.id.tv_title), 0)) && view(R.id.loading_comments) == null);
	}

	private ScreenGroup tripGroup() {
		return ((ScreenGroup) mActivity.getScreen()).getCurrentGroup();
	}

	private Map<String, Object> trip(int id) {
		for (Map<String, Object> trip : BackendServer.kept("trips")) {
			if (((Number) trip.get("id")).intValue() == id) {
				return trip;
			}
		}
		return null;
	}

	/** Whether the map's middle is the middle of trip 1's route's bounds. */
	private boolean fittedToTheRoute() {
		View map = mActivity.getMapView();
		GeoPoint middle = mActivity.getMapView().getProjection().fromPixels(map.getWidth() / 2, map.getHeight() / 2);
		return Math.abs(middle.getLatitudeE6() - 47524500) < 2000 && Math.abs(middle.getLongitudeE6() - 19049000) < 2000;
	}

	/** Waits for the row of the shown list and gives the text of the view with the id in it. */
	private String row(int list, int position, int id) throws Exception {
		Launcher.runUntil(() -> row(list, position) != null);
		return text(row(list, position), id);
	}

	private View row(int list, int position) {
		View rows = view(list);
		if (rows instanceof ListView) {
			return ((ListView) rows).getCount() <= position ? null : ((ListView) rows).getAdapter().getView(position, null, (ListView) rows);
		}
		return rows == null ? null : ((ViewGroup) rows).getChildAt(position);
	}

	private void click(int list, int position) throws Exception {
		row(list, position, 0);
		View rows = view(list);
		if (rows instanceof ListView) {
			((ListView) rows).performItemClick(row(list, position), position, position);
		} else {
			((ViewGroup) rows).getChildAt(position).performClick();
		}
		Launcher.runUntil(() -> true);
	}

	private void tab(int index) throws Exception {
		((ViewGroup) view(R.id.tab_button_container)).getChildAt(index).performClick();
		Launcher.runUntil(() -> true);
	}

	/** The text of the view with the id in the view, or of the view itself for id 0. */
	private static String text(View in, int id) {
		View view = id == 0 ? in : in.findViewById(id);
		return view instanceof TextView ? ((TextView) view).getText().toString() : null;
	}

	/** The shown view with the id. */
	private View view(int id) {
		return shown(mActivity.getWindow().getDecorView(), id);
	}
}
