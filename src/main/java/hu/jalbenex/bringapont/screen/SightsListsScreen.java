/*
 * Shows an alphabetical list of the sights found in all trips, with a letter header on the first
 * sight of each starting letter. Entering the tab starts a background thread that loads the trips
 * and collects their distinct sight IDs. It then fetches those sights in batches of a hundred into
 * the shared list, sorts the list by name and marks the headers. When the thread finishes,
 * onDataSet hides the loading indicator, gives the list to the adapter and records that loading is
 * done, so later entries skip the reload. Leaving sets a flag that the thread checks before each
 * batch.
 */
package hu.jalbenex.bringapont.screen;

import android.widget.ListView;

import ds.framework.data.CursorEntry;
import ds.framework.data.CursorEntryList;
import ds.framework.datatypes.Transport;
import ds.framework.datatypes.WBoolean;
import ds.framework.screen.AbsScreen;
import ds.framework.screen.TabbedSubScreen;
import ds.framework.template.Template;
import ds.framework.widget.TemplateListAdapter;

import hu.jalbenex.bringapont.R;
import hu.jalbenex.bringapont.data.AbsTripListLoader;
import hu.jalbenex.bringapont.data.SightListLoader;
import hu.jalbenex.bringapont.data.TripListLoader;
import hu.jalbenex.bringapont.io.AbsCommunicationThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;

public class SightsListsScreen extends TabbedSubScreen.TabScreen {

	/**
	 * Shared between the UI thread and the loader thread; every access is synchronized on the list
	 * itself.
	 */
	private final CursorEntryList mSightList;
	private final WBoolean mSightsAreLoading = new WBoolean();
	/**
	 * Volatile because it is written on the UI thread in leave and enter, and read by the loader
	 * thread before each batch request.
	 */
	private volatile boolean leave = false;
	/**
	 * Set only in onDataSet, so each enter starts a new load until one load has completed.
	 */
	private boolean listLoaded = false;
	private final SightsAdapter mAdapter = new SightsAdapter(this);
	private final LoaderThread mLoader = new LoaderThread();

	public SightsListsScreen(TabbedSubScreen in) {
		super(in, R.layout.sights_lists);
		mForcedClearOnLeave = true;
		mSightList = new CursorEntryList();
	}

	@Override
	protected Template.TItem[] defineTemplate() {
		// The same adapter feeds the rows and is passed with the "sight_group" transport fired on
		// an item click; the loading flag drives both the visibility and the animation of the
		// loading image.
		return new Template.TItem[] {
				new Template.TItem(R.id.lv_list, mAdapter),
				new Template.TItem(R.id.lv_list, new Transport("sight_group",
						mAdapter), Template.ONITEMCLICK_TRANSPORT),
				new Template.TItem(R.id.loading_sights, mSightsAreLoading,
						Template.VISIBLE),
				new Template.TItem(R.id.loading_sights, mSightsAreLoading,
						Template.IMAGE_ANIMATION_START) };
	}

	@Override
	public void leave() {
		// mLoader is final and set at construction, so this branch always runs: the interrupt is
		// requested and the flag is set, so a running cycle stops before its next batch.
		if (mLoader != null) {
			mLoader.requestInterrupt();
			leave = true;
		}
		super.leave();
	}

	@Override
	public boolean onTransport(String type, Object param) {
		requestRefresh();
		return super.onTransport(type, param);
	}

	@Override
	public void enter() {
		leave = false;
		if (!listLoaded) {
			mLoader.reset();
			// a load cut short by leaving may have added part of the list
			synchronized (mSightList) {
				mSightList.clear();
			}
			mSightsAreLoading.set(true);
			mLoader.start();
		}
		super.enter();
	}

	@Override
	public void fill() {
		ListView lv = (ListView) findViewById(R.id.lv_list);
		// The header view is added only when none is present, since fill may run again on the same
		// ListView.
		if (lv.getHeaderViewsCount() == 0)
			lv.addHeaderView(inflate(R.layout.sight_list_header, lv));
		super.fill();
	}

	@Override
	public void onDataSet() {
		mSightsAreLoading.set(false);
		mAdapter.setItems(mSightList);
		listLoaded = true;
		super.onDataSet();
	}

	class SightsAdapter extends TemplateListAdapter<CursorEntry> {

		public SightsAdapter(AbsScreen in) {
			super(in, R.layout.sights_list_row);
		}

		@Override
		protected Template.TItem[] defineRowTemplate(CursorEntry r, int position) {
			// Each row is cast to a sight entry, so the list must hold only entries produced by
			// SightListLoader.
			SightListLoader.CursorSightEntry row = (SightListLoader.CursorSightEntry) r;
			return new Template.TItem[] {
					new Template.TItem(R.id.tv_title, row.name),
					new Template.TItem(R.id.tv_settlement, row.settlement),
					new Template.TItem(R.id.container_header, row.header,
							Template.VISIBLE), 
					new Template.TItem(R.id.tv_header, row.header), 
					new Template.TItem(R.id.tv_header, row.header != null,
							Template.VISIBLE)};
		}
	}

	class LoaderThread extends AbsCommunicationThread {
		public LoaderThread() {
			super(false);
		}

		@Override
		protected boolean runCycle() {
			// betöltjük a túrákat a látnivalók listázásához
			TripListLoader tripLoader = new TripListLoader();
			tripLoader.setForSightListing(true);
			CursorEntryList tripList = tripLoader.loadList();
			// összegyűjtjük a látnivalók ID-it, ismétlés nélkül
			ArrayList<Integer> idList = new ArrayList<Integer>();
			for(CursorEntry en:tripList){
				try {
					JSONArray entryIdArray = new JSONArray(((AbsTripListLoader.CursorTripEntry) en).sights.get());
					int entryIDArraySize = entryIdArray.length();
					for (int i = 0; i < entryIDArraySize; i++) {
						// Keeps IDs in first-seen order without repeats; for example, trips
						// listing [5,7] and then [3,5] give [5,7,3].
						if(!idList.contains(entryIdArray.getInt(i)))
							idList.add(entryIdArray.getInt(i));
					}
				} catch (JSONException e) {
					// a hibás ID-listájú túrát kihagyjuk
				}
			}
			SightListLoader sightLoader = new SightListLoader();
			// With 250 IDs the division gives 2.5, which truncates to 2, plus one makes 3 batches:
			// indices 0–99, 100–199 and 200–249.
			int idListSize = idList.size();
			// a látnivalókat százas csomagokban kérjük le
			int chunkNumber = (int) (idListSize / 100.0) + 1;
			// ideiglenes adattároló lista
			CursorEntryList tempList = new CursorEntryList();
			// ideiglenes id tároló
			ArrayList<Integer> tempIdList = new ArrayList<Integer>();
			sightLoader.setServiceType(new int[] { 1 });
			for (int i = 0; i < chunkNumber; i++) {
				tempIdList.clear();
				// az aktuális csomag ID-i
				for (int z = i * 100; z < (i + 1) * 100 && z < idListSize; z++) {
					tempIdList.add(idList.get(z));
				}
				sightLoader.setSightsIDs(new JSONArray(tempIdList));
				// ha elhagytuk a képernyőt, leállunk
				if (leave)
					return false;
				sightLoader.loadList(tempList);
				synchronized (mSightList) {
					// Appended under the lock because enter clears this list from the UI thread.
					mSightList.addAll(tempList);
				}
			}
			// név szerinti rendezés
			synchronized (mSightList) {
				// String.compareTo orders by UTF-16 code unit, so uppercase letters sort before
				// lowercase ones and accented letters sort after plain ones.
				Collections.sort(mSightList, new customComparator());
			}
			// a kezdőbetű csak a csoport első elemén jelenik meg fejlécként
			Character character = null;
			synchronized (mSightList) {
				for (CursorEntry en : mSightList) {
					SightListLoader.CursorSightEntry row = (SightListLoader.CursorSightEntry) en;
					// Rows with blank names are skipped and keep their previous header; for
					// example, "Alpha", "Anna", "Bak" get the headers A, none, B, and the letter
					// comparison is case-sensitive.
					if (row.name.toString().trim().length() != 0) {
						Character startingChar = row.name.get().trim().charAt(0);
						if (startingChar != null) {
							if (!startingChar.equals(character)) {
								row.header = startingChar.toString();
								character = startingChar;
							} else {
								row.header = null;
							}
						}
					}
				}
			}
			return true;
		}

		@Override
		public void onFinished() {
			SightsListsScreen.this.onDataSet();
			super.onFinished();
		}
	}

	// név szerinti összehasonlítás
	class customComparator implements Comparator<CursorEntry> {
		@Override
		public int compare(CursorEntry left, CursorEntry right) {
			// name.get() must be non-null for every entry, or compareTo throws.
			String leftString = ((SightListLoader.CursorSightEntry) left).name.get();
			String rightString = ((SightListLoader.CursorSightEntry) right).name.get();
			return leftString.compareTo(rightString);
		}
	}
}
