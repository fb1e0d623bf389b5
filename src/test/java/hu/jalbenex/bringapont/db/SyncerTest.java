/*
 * Runs Syncer.sync against BackendServer and reads the results back through the loaders the
 * screens use. Global.settings and Global.db are rebuilt for every test and cleared afterwards.
 * The column helper pulls one public Datatype field by reflection from every entry, so a whole
 * list compares in one assertion, and trip finds a trip entry by id. The tests cover the stored
 * lists and sight details, a downloaded KMZ opened by MapService, and a second sync with the
 * server stopped. That second sync must return false and leave the rows and file names from the
 * first sync as they were.
 */
package hu.jalbenex.bringapont.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ds.framework.Global;
import ds.framework.Settings;
import ds.framework.data.CursorEntry;
import ds.framework.data.CursorEntryList;
import ds.framework.datatypes.Datatype;
import hu.jalbenex.bringapont.data.AbsTripListLoader.CursorTripEntry;
import hu.jalbenex.bringapont.data.CityListLoader;
import hu.jalbenex.bringapont.data.CountyListLoader;
import hu.jalbenex.bringapont.data.FuelStationListLoader;
import hu.jalbenex.bringapont.data.FuelStationListLoader.CursorBringapontEntry;
import hu.jalbenex.bringapont.data.NewsListLoader;
import hu.jalbenex.bringapont.data.SightListLoader;
import hu.jalbenex.bringapont.data.SightListLoader.CursorSightEntry;
import hu.jalbenex.bringapont.data.SightMonumentListLoader;
import hu.jalbenex.bringapont.data.SightMonumentListLoader.CursorSightMonumentEntry;
import hu.jalbenex.bringapont.data.SightMuseumListLoader;
import hu.jalbenex.bringapont.data.SightMuseumListLoader.CursorSightMuseumEntry;
import hu.jalbenex.bringapont.data.SightNaturalListLoader;
import hu.jalbenex.bringapont.data.SightNaturalListLoader.CursorSightNaturalEntry;
import hu.jalbenex.bringapont.data.TripListLoader;
import hu.jalbenex.bringapont.map.MapService;
import hu.jalbenex.bringapont.vos.TrackData;
import hu.jalbenex.bringapont.vos.User;
import stubserver.BackendServer;

/**
 * The data sync as the main activity runs it: Syncer against the backend stand-in, read back
 * through the loaders the screens use.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncerTest {

	/**
	 * The Robolectric application; Settings, BringapontDb, Syncer and User are all built on it.
	 */
	private final Context mContext = RuntimeEnvironment.getApplication();
	private Syncer mSyncer;

	@Before
	public void setUp() throws Exception {
		BackendServer.start();
		Global.settings = new Settings(mContext);
		Global.db = new BringapontDb(mContext);
		// Syncer writes into the same database object that the loaders read through Global.db, so
		// sync results are visible to them.
		mSyncer = new Syncer(mContext, Global.db);
	}

	@After
	public void tearDown() {
		Global.db.close();
		Global.db = null;
		Global.settings = null;
	}

	/** The given field of each entry, e.g. ids or names, in list order. */
	private static List<Object> column(CursorEntryList list, String field) throws Exception {
		List<Object> res = new ArrayList<Object>();
		for (CursorEntry entry : list) {
			// getField finds only public fields, so field must name a public Datatype member; a
			// wrong name throws NoSuchFieldException and fails the test.
			res.add(((Datatype<?>) entry.getClass().getField(field).get(entry)).get());
		}
		return res;
	}

	private static CursorTripEntry trip(int id) {
		// A new TripListLoader on each call, so the lookup sees the current rows. It returns null
		// when no trip has the id, and callers then fail on the null.
		for (CursorEntry entry : new TripListLoader().loadList()) {
			if (entry.id.get() == id) return (CursorTripEntry) entry;
		}
		return null;
	}

	@Test
	public void syncFillsTheDataOfTheScreens() throws Exception {
		// the news settings choose links 1 and 3
		new User(mContext).setUsedRSSLinkIds(new ArrayList<Integer>(Arrays.asList(1, 3)));
		assertTrue(mSyncer.sync());

		assertEquals(Arrays.asList(4, 1, 2), column(new NewsListLoader().loadList(), "id"));

		assertEquals(Arrays.asList("Budapest", "Pest", "Veszprém"), column(new CountyListLoader().loadList(), "title"));
		CityListLoader cities = new CityListLoader();
		// The county is set before loadList, and only Balatonfüred and Veszprém are expected, in
		// that order.
		cities.setCounty("Veszprém");
		assertEquals(Arrays.asList("Balatonfüred", "Veszprém"), column(cities.loadList(), "title"));
		FuelStationListLoader stations = new FuelStationListLoader();
		stations.setCounty("Veszprém");
		CursorEntryList veszprem = stations.loadList();
		assertEquals(Arrays.asList(4, 5, 42), column(veszprem, "id"));
		// The first Veszprém station's latitude, 46.956, is compared as a double within 1e-9.
		assertEquals(46.956, ((CursorBringapontEntry) veszprem.get(0)).gpsLat.get(), 1e-9);

		assertEquals(Arrays.asList(1, 2, 3, 4, 5), column(new TripListLoader().loadList(), "id"));
		// the sights of the Tihany trip, as the trip's screen lists them
		SightListLoader sights = new SightListLoader();
		// Both filters are set before loading: service type 1, and trip 2's sight ids, which are
		// stored as a JSON array string and parsed here.
		sights.setServiceType(new int[] { 1 });
		sights.setSightsIDs(new JSONArray(trip(2).sights.get()));
		CursorEntryList tihany = sights.loadList();
		assertEquals(Arrays.asList("Tihanyi Bencés Apátság", "Tihanyi-félsziget"), column(tihany, "name"));
		assertEquals("Tihany", ((CursorSightEntry) tihany.get(0)).settlement.get());

		SightMuseumListLoader museum = new SightMuseumListLoader();
		museum.setTourismObjectId(2);
		assertEquals("+36 1 338 2122", ((CursorSightMuseumEntry) museum.loadList().get(0)).phone1.get());
		SightMonumentListLoader monument = new SightMonumentListLoader();
		monument.setTourismObjectId(3);
		assertEquals("+36 1 340 4196", ((CursorSightMonumentEntry) monument.loadList().get(0)).phone1.get());
		SightNaturalListLoader natural = new SightNaturalListLoader();
		natural.setTourismObjectId(4);
		assertEquals("+36 87 448 804", ((CursorSightNaturalEntry) natural.loadList().get(0)).phone1.get());
		// The same monument loader pointed at object 2, which has a museum row above, finds
		// nothing. The detail tables are therefore looked up per object id and kind.
		monument.setTourismObjectId(2);
		assertEquals(0, monument.loadList().size());
	}

	@Test
	public void downloadedKmzIsReadByMapServiceAsTheTripsRoute() throws Exception {
		assertTrue(mSyncer.sync());
		CursorTripEntry entry = trip(1);
		// sync runs first so that trip 1 exists. The download uses the kmzUrl from its synced row.
		assertTrue(mSyncer.downloadAndSaveKmz(1, entry.kmzUrl.get()));

		// as TripDataScreen and MapTrackScreen then open it
		entry.load();
		String file = TrackData.getKmzTripDirName(mContext) + "/" + entry.tripFileName.get();
		assertTrue(MapService.getNavigationDataSetFromFile(file, mContext, false).getRoutePlacemark()
				.getCoordinates().startsWith("19.0440,47.5145,104 19.0465,47.5190,104 "));
		// start holds the longitude at index 0 and the latitude at index 1, paired below with the
		// trip's first location.
		String[] start = MapService.getWeatherLocationFromFile(file, mContext, false);
		assertEquals(Double.parseDouble(entry.firstLocationLon.get()), Double.parseDouble(start[0]), 1e-9);
		assertEquals(Double.parseDouble(entry.firstLocationLat.get()), Double.parseDouble(start[1]), 1e-9);
	}

	@Test
	public void unreachableServerLeavesTheStoredData() throws Exception {
		assertTrue(mSyncer.sync());
		String kmzPath = trip(1).tripFileName.get();
		// Stopping the server makes the next sync and download fail. Everything after this checks
		// that those failures changed none of the stored rows or file names.
		BackendServer.stop();

		assertFalse(mSyncer.sync());
		assertFalse(mSyncer.downloadAndSaveKmz(1, trip(1).kmzUrl.get()));
		// No RSS link choice was stored in this test, so all four news items are expected.
		assertEquals(Arrays.asList(4, 1, 3, 2), column(new NewsListLoader().loadList(), "id"));
		assertEquals(3, new CountyListLoader().loadList().size());
		// No county filter is set, so 6 counts the fuel stations of every county.
		assertEquals(6, new FuelStationListLoader().loadList().size());
		assertEquals(kmzPath, trip(1).tripFileName.get());
		SightMuseumListLoader museum = new SightMuseumListLoader();
		museum.setTourismObjectId(2);
		assertEquals(1, museum.loadList().size());
	}
}
