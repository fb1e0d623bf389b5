package ds.framework.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ds.framework.Global;
import ds.framework.Settings;
import ds.framework.app.AbsScreenActivity;
import ds.framework.app.InterfaceScreenActivity;
import ds.framework.data.CursorEntry;
import ds.framework.datatypes.Transport;
import ds.framework.db.Db;
import ds.framework.screen.Screen;
import ds.framework.screen.ScreenGroup;
import ds.framework.template.Template.TItem;
import ds.framework.widget.TemplateListAdapter;
import hu.jalbenex.bringapont.R;
import hu.jalbenex.bringapont.data.NewsListLoader.CursorNewsEntry;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A news-style list screen and an entry screen in a ScreenGroup: Template fills the screens' views
 * and the list's rows from entries, and a row click carries its entry to the next screen.
 */
@RunWith(RobolectricTestRunner.class)
public class TemplateTest {

	/** The framework's activity with nothing of its own. */
	public static class ScreenActivity extends AbsScreenActivity {
		/**
		 * The framework gets no Db or Settings from here; createActivity sets Global.settings
		 * itself.
		 */
		@Override protected Db getBaseDb() { return null; }
		@Override protected Settings getSettings() { return null; }
		@Override public void beforeStartWorking() {}
		@Override public void onStartWorking() {}
	}

	/**
	 * Shared by createActivity and resume, so resume only works after createActivity in the same
	 * test.
	 */
	private static ActivityController<ScreenActivity> sController;

	static ScreenActivity createActivity() {
		sController = Robolectric.buildActivity(ScreenActivity.class).create();
		Global.settings = new Settings(sController.get());
		return sController.get();
	}

	/** Sets the group as the activity's screen, as the app's activity does, and resumes it. */
	static void resume(ScreenGroup group) {
		sController.get().setScreen(group);
		sController.get().setContentView(group.getContainer());
		// Lifecycle steps come after the group's container is the content view, so the screens
		// fill on resume.
		sController.start().resume().visible();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void tearDown() {
		Global.settings = null;
	}

	class ListScreen extends Screen {
		final TemplateListAdapter<CursorEntry> mAdapter = new TemplateListAdapter<CursorEntry>(this, R.layout.news_list_row) {
			@Override
			protected TItem[] defineRowTemplate(CursorEntry row, int position) {
				CursorNewsEntry entry = (CursorNewsEntry) row;
				return new TItem[] {
						new TItem(R.id.tv_title, entry.title),
						new TItem(R.id.tv_lead, entry.lead),
						new TItem(R.id.iv_image, entry.image, Template.VISIBLE) };
			}
		};

		ListScreen(InterfaceScreenActivity in) {
			super(in, R.layout.news_list);
		}

		@Override
		protected TItem[] defineTemplate() {
			return new TItem[] {
					new TItem(R.id.lv_list, mAdapter),
					new TItem(R.id.lv_list, new Transport("entry", mAdapter), Template.ONITEMCLICK_TRANSPORT) };
		}

		/** A header row, as the sight and county lists add one. */
		@Override
		public void fill() {
			ListView lv = (ListView) findViewById(R.id.lv_list);
			// The guard keeps a refill from adding a second header; the header takes position 0,
			// so rows start at child 1.
			if (lv.getHeaderViewsCount() == 0) lv.addHeaderView(new TextView(getContext()));
			super.fill();
		}
	}

	class EntryScreen extends Screen {
		String mFrom;
		CursorNewsEntry mEntry;

		EntryScreen(InterfaceScreenActivity in) {
			super(in, R.layout.news_entry);
		}

		@Override
		public boolean onTransport(String from, Object data) {
			mFrom = from;
			mEntry = (CursorNewsEntry) data;
			// defineTemplate reads mEntry, which stays null until the first transport.
			requestRefresh();
			return true;
		}

		@Override
		protected TItem[] defineTemplate() {
			return new TItem[] { new TItem(R.id.tv_title, mEntry.title) };
		}
	}

	private static CursorNewsEntry news(String title, String lead, String image) {
		CursorNewsEntry entry = new CursorNewsEntry();
		entry.title.set(title);
		entry.lead.set(lead);
		entry.image.set(image);
		return entry;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void rowsShowTheirEntriesAndARowClickCarriesItsEntryToTheNextScreen() {
		ScreenActivity activity = createActivity();
		final ListScreen list = new ListScreen(activity);
		final EntryScreen entry = new EntryScreen(activity);
		list.mAdapter.setItems(new ArrayList<CursorEntry>(Arrays.asList(
				news("Tour", "Lead of the tour", "tour.jpg"), news("Race", "", ""))));
		ScreenGroup group = new ScreenGroup(activity) {{
			addScreen("list", list);
			addScreen("entry", entry);
			setStartScreen("list");
		}};
		resume(group);

		ListView lv = (ListView) list.findViewById(R.id.lv_list);
		// One header and two rows.
		assertEquals(3, lv.getChildCount());
		View first = lv.getChildAt(1);
		assertEquals("Tour", text(first, R.id.tv_title));
		assertEquals("Lead of the tour", text(first, R.id.tv_lead));
		assertEquals(View.VISIBLE, first.findViewById(R.id.iv_image).getVisibility());
		assertEquals(View.GONE, lv.getChildAt(2).findViewById(R.id.iv_image).getVisibility());

		// new data, as a loader hands it over: the recycled rows are filled again from the new entries
		ArrayList<CursorEntry> reloaded = new ArrayList<CursorEntry>(Arrays.asList(
				news("Ride", "", ""), news("Trip", "Lead of the trip", "trip.jpg")));
		list.mAdapter.setItems(reloaded);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Ride", text(lv.getChildAt(1), R.id.tv_title));
		assertEquals("", text(lv.getChildAt(1), R.id.tv_lead));
		assertEquals(View.GONE, lv.getChildAt(1).findViewById(R.id.iv_image).getVisibility());
		assertEquals("Trip", text(lv.getChildAt(2), R.id.tv_title));

		// emptied and given back one entry of the list it showed, as the trip screen does with its
		// comments: that list stays whole
		list.mAdapter.reset();
		list.mAdapter.addItem(reloaded.get(1));
		shadowOf(Looper.getMainLooper()).idle();
		// The list handed to setItems must keep both entries after reset.
		assertEquals(2, reloaded.size());
		assertEquals(2, lv.getChildCount());
		assertEquals("Trip", text(lv.getChildAt(1), R.id.tv_title));

		// a click on the header carries nothing
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		assertSame(list, group.getCurrent());

		// the row under the header carries its entry
		lv.performItemClick(lv.getChildAt(1), 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(entry, group.getCurrent());
		assertEquals("list", entry.mFrom);
		assertSame(reloaded.get(1), entry.mEntry);
		assertEquals("Trip", text(entry.getRoot(), R.id.tv_title));
		// The screen left behind is hidden, not removed.
		assertEquals(View.GONE, list.getRoot().getVisibility());
	}
}
