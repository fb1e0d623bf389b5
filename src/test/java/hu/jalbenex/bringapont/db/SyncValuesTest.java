/*
 * Checks that replies from SyncValues, once JSONToDb has parsed and written them, come back
 * through the list loaders the screens use. The loaders read the database through Global.db, so
 * each test starts BackendServer and puts a fresh BringapontDb there. tearDown closes and clears
 * it so no rows carry over to the next test.
 */
package hu.jalbenex.bringapont.db;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ds.framework.Global;
import ds.framework.data.CursorEntryList;
import ds.framework.db.JSONToDb;
import hu.jalbenex.bringapont.data.AdviceListLoader;
import hu.jalbenex.bringapont.data.AdviceListLoader.CursorAdviceEntry;
import hu.jalbenex.bringapont.data.RSSLinkListLoader;
import hu.jalbenex.bringapont.data.RSSLinkListLoader.CursorRSSLinkEntry;
import stubserver.BackendServer;

/**
 * The sync job's path for single calls: a SyncValues reply from the backend stand-in, stored by
 * JSONToDb and read back through the loaders.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncValuesTest {

	@Before
	public void setUp() throws Exception {
		BackendServer.start();
		Global.db = new BringapontDb(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		Global.db.close();
		Global.db = null;
	}

	/**
	 * Parses one reply string and writes it through JSONToDb into the shared Global.db. A
	 * malformed reply throws JSONException from the JSONObject constructor and fails the test.
	 */
	private static void store(String reply) throws Exception {
		JSONToDb toDb = new JSONToDb(Global.db);
		toDb.insert(new JSONObject(reply));
		// process runs only after insert, with its two flags as shown. Rows are read back only
		// after both calls.
		toDb.process(true, false);
	}

	@Test
	public void linksAndAdviceAreStoredForTheirScreens() throws Exception {
		store(SyncValues.getLinks());
		store(SyncValues.getAdvices());

		CursorEntryList links = new RSSLinkListLoader().loadList();
		assertEquals(3, links.size());
		// get(1) is the second entry in the loader's order, and it is expected to carry id 2 and
		// the title below.
		assertEquals(2, links.get(1).id.get().intValue());
		assertEquals("Túrák és események", ((CursorRSSLinkEntry) links.get(1)).title.get());

		CursorEntryList advice = new AdviceListLoader().loadList();
		assertEquals(3, advice.size());
		// the advice screen shows the later of the two dates
		CursorAdviceEntry first = (CursorAdviceEntry) advice.get(0);
		// The entry is loaded before its title and date are read, and only the first entry is
		// checked.
		first.load();
		assertEquals("Helyes nyeregmagasság", first.title.get());
		assertEquals("2012-05-10 12:00", first.date.get());
	}
}
