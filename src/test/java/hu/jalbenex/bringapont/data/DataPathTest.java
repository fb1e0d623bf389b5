/*
 * Stores server-shaped JSON payloads into a fresh BringapontDb through JSONToDb, then reads them
 * back through the app's list loaders. The tests cover replacing child rows on a repeated sync,
 * objects sent with few fields, deletion together with child rows, bike-point filtering by county
 * and city, news ordering with truncation, and whole-element matching of sight ids. Every loader
 * reads the static Global.db, which setUp replaces and tearDown closes around each test.
 */
package hu.jalbenex.bringapont.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

import ds.framework.Global;
import ds.framework.data.CursorEntryList;
import ds.framework.db.JSONToDb;
import hu.jalbenex.bringapont.data.FuelStationListLoader.CursorBringapontEntry;
import hu.jalbenex.bringapont.data.NewsListLoader.CursorNewsEntry;
import hu.jalbenex.bringapont.data.SightChurchListLoader.CursorSightChurchEntry;
import hu.jalbenex.bringapont.db.BringapontDb;

/**
 * The data path: server-shaped payloads stored by JSONToDb into the app's schema and read back
 * through the app's loaders.
 */
@RunWith(RobolectricTestRunner.class)
public class DataPathTest {

	@Before
	public void setUp() {
		// Loaders take their database from this static field, so it must be set before any store
		// or loadList call.
		Global.db = new BringapontDb(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		Global.db.close();
		// Clearing the field keeps a later test from picking up a closed handle.
		Global.db = null;
	}

	/**
	 * Queues the payload with insert and writes it with process; as the news test shows, truncate
	 * set to true empties the table before the new rows go in.
	 */
	private static void store(String payload, boolean truncate) throws Exception {
		JSONToDb toDb = new JSONToDb(Global.db);
		toDb.insert(new JSONObject(payload));
		toDb.process(truncate, false);
	}

	/**
	 * Builds one tourism_object with a single ServiceSightChurch child; the phone value tells
	 * apart versions of the same object across syncs. org.json's lenient parser accepts the
	 * unquoted keys and single quotes.
	 */
	private static String church(int id, String phone) {
		return "{id:" + id + ",Name:'Templom " + id + "',Settlement:'Tihany',Latitude:46.9,Longitude:17.9,"
				+ "Image:'',Image120:'',Image330:'',ServiceType:1,ServiceAccommodation:[],ServiceHospitality:[],"
				+ "ServiceSightChurch:[{Phone1:'" + phone + "',Open:'9-17',Admission:'free',"
				+ "Description:'Church " + id + "',Visitability:'yes'}]}";
	}

	/**
	 * The services value is a JSON array held inside a string field, and only a bikePOINT entry in
	 * it makes the station a bike point.
	 */
	private static String station(int id, String name, String county, String city, String services) {
		return "{stationID:" + id + ",stationName:'" + name + "',country:'HU',county:'" + county + "',city:'" + city
				+ "',zipcode:'1111',houseAddress:'Fo u. 1',latitude:47.5,latitudeSpecified:'true',longitude:19.0,"
				+ "longitudeSpecified:'true',phoneNumber:'+36 1',email:'a@b.hu',openedSummerWeekDay:'06:00-22:00',"
				+ "openedSummerSaturday:'',openedSummerSunday:'',openedWinterWeekDay:'',openedWinterSaturday:'',"
				+ "openedWinterSunday:'',winterToSummerDateSpecified:'',summerToWinterDateSpecified:'',services:'"
				+ services + "'}";
	}

	/**
	 * A new loader on each call keeps one object's id filter from carrying over to the next query.
	 */
	private static CursorEntryList churchesOf(int tourismObjectId) {
		SightChurchListLoader loader = new SightChurchListLoader();
		loader.setTourismObjectId(tourismObjectId);
		return loader.loadList();
	}

	@Test
	public void touristObjectChildRowsAreStoredPerObjectAndReplaced() throws Exception {
		// Object 7 gets phone "1" and object 8 gets phone "2". The second sync of object 7 with
		// phone "3" leaves it one row holding "3", and object 8 keeps its row.
		store("{tourism_object:[" + church(7, "1") + "," + church(8, "2") + "]}", false);
		CursorEntryList churches = churchesOf(7);
		assertEquals(1, churches.size());
		assertEquals("1", ((CursorSightChurchEntry) churches.get(0)).phone1.get());

		// a second sync of the same object replaces its child row instead of adding one
		store("{tourism_object:[" + church(7, "3") + "]}", false);
		churches = churchesOf(7);
		assertEquals(1, churches.size());
		assertEquals("3", ((CursorSightChurchEntry) churches.get(0)).phone1.get());
		assertEquals(1, churchesOf(8).size());
	}

	@Test
	public void aTouristObjectSentWithFewFieldsIsStoredWithItsChildRow() throws Exception {
		// fewer keys than tourism_object has joined tables
		store("{tourism_object:[{id:9,Name:'Kilato',ServiceSightChurch:[{Phone1:'5'}]}]}", false);
		// get(0) throws if the child row was not stored, so this line also checks that the row
		// exists.
		assertEquals("5", ((CursorSightChurchEntry) churchesOf(9).get(0)).phone1.get());
	}

	@Test
	public void deleteRemovesRowsWithTheirChildren() throws Exception {
		store("{tourism_object:[" + church(7, "1") + "," + church(8, "2") + "]}", false);
		JSONToDb toDb = new JSONToDb(Global.db);
		toDb.delete(new JSONObject("{tourism_object:[{id:7}]}"));
		toDb.process();
		assertEquals(0, churchesOf(7).size());
		assertEquals(1, churchesOf(8).size());
	}

	@Test
	public void fuelStationsAreListedByCountyAndCityWhenTheyAreBikePoints() throws Exception {
		// Stations 1 and 2 are the only Pest bike points. Station 3 is in Pest without bikePOINT,
		// and station 4 is in Vas. "A" (id 2) is listed first although it was stored second.
		store("{fuel_station:[" + station(1, "B", "Pest", "Szentendre", "[\"bikePOINT\"]") + ","
				+ station(2, "A", "Pest", "Vac", "[\"bikePOINT\",\"shop\"]") + ","
				+ station(3, "C", "Pest", "Vac", "[\"shop\"]") + ","
				+ station(4, "D", "Vas", "Szombathely", "[\"bikePOINT\"]") + "]}", false);
		FuelStationListLoader loader = new FuelStationListLoader();
		loader.setCounty("Pest");
		CursorEntryList list = loader.loadList();
		assertEquals(2, list.size());
		assertEquals("A", ((CursorBringapontEntry) list.get(0)).title.get());
		assertEquals(2, list.get(0).id.get().intValue());

		loader = new FuelStationListLoader();
		loader.setCounty("Pest");
		// Adding the city narrows the list to station 1 in Szentendre.
		loader.setCity("Szentendre");
		list = loader.loadList();
		assertEquals(1, list.size());
		assertEquals(47.5, ((CursorBringapontEntry) list.get(0)).gpsLat.get(), 0.0001);
	}

	@Test
	public void newsAreListedNewestFirstAndTruncateDropsTheOld() throws Exception {
		// The rows are stored out of date order; the loader returns March, February, then January.
		store("{news:[{id:1,title:'old',lead:'',date:'2012-01-01T10:00:00',content:'',image:''},"
				+ "{id:2,title:'new',lead:'',date:'2012-03-01T10:00:00',content:'',image:''},"
				+ "{id:3,title:'mid',lead:'',date:'2012-02-01T10:00:00',content:'',image:''}]}", false);
		CursorEntryList news = new NewsListLoader().loadList();
		assertEquals("new", ((CursorNewsEntry) news.get(0)).title.get());
		assertEquals("mid", ((CursorNewsEntry) news.get(1)).title.get());
		assertEquals("old", ((CursorNewsEntry) news.get(2)).title.get());

		// With truncate, ids 1 to 3 are dropped and only id 4 remains.
		store("{news:[{id:4,title:'only',lead:'',date:'2012-04-01T10:00:00',content:'',image:''}]}", true);
		news = new NewsListLoader().loadList();
		assertEquals(1, news.size());
		assertEquals("only", ((CursorNewsEntry) news.get(0)).title.get());
	}

	@Test
	public void relatedTripsMatchTheSightIdOnlyAsAWholeListElement() throws Exception {
		// Sight lists are stored as strings. Sight 12 must match trip 1 only, not trip 3, whose
		// "112" contains "12" as text.
		store("{trip:[{id:1,tripname:'A',sights:'[12,34]'},{id:2,tripname:'B',sights:'[1,5]'},"
				+ "{id:3,tripname:'C',sights:'[5,112,9]'}]}", false);
		RelatedTripListLoader loader = new RelatedTripListLoader();
		loader.setSightID(12);
		CursorEntryList trips = loader.loadList();
		assertEquals(1, trips.size());
		assertEquals(1, trips.get(0).id.get().intValue());
		// Without a sight id set, the loader returns all three trips.
		assertTrue(new RelatedTripListLoader().loadList().size() == 3);
	}
}
