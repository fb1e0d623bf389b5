/*
 * Assembles the trip menu group, starting on a tab screen where a region is chosen from a list or
 * by tapping one of seven map areas. Either choice sends the region's index to
 * "trips_by_region_tab". That screen stores the index, shows the region's name and offers three
 * tabs listing the same trips in different orders. Each tab loads its trips on a loader thread
 * every time it is entered and computes section headers while loading. It passes the list to a row
 * adapter when the thread finishes, and a row tap opens "trip_data".
 */
package hu.jalbenex.bringapont.screen;

import android.view.View;

import ds.framework.app.InterfaceScreenActivity;
import ds.framework.common.Common;
import ds.framework.data.CursorEntry;
import ds.framework.data.CursorEntryList;
import ds.framework.datatypes.Transport;
import ds.framework.datatypes.WString;
import ds.framework.screen.AbsScreen;
import ds.framework.screen.FramedScreen;
import ds.framework.screen.ScreenGroup;
import ds.framework.screen.TabbedSubScreen;
import ds.framework.template.Template;
import ds.framework.template.Template.TItem;
import ds.framework.widget.TemplateListAdapter;

import hu.jalbenex.bringapont.R;
import hu.jalbenex.bringapont.data.AbsTripListLoader;
import hu.jalbenex.bringapont.data.TripListLoader;
import hu.jalbenex.bringapont.io.AbsCommunicationThread;
import hu.jalbenex.bringapont.widget.MoContainer;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The trip menu: a region is chosen from a list or the map of the regions, then one of its trips
 * from the lists by name, rating or type. The sights of the trips have their own tab. Only a trip
 * started from this group is ridden on the map ("trip_menu_group" is the sender MapTrackScreen
 * checks).
 */
public class TripMenuScreenGroup extends ScreenGroup {

	public TripMenuScreenGroup(InterfaceScreenActivity in) {
		super(in);
		addScreen("regions_tab", new RegionsTabScreen(in));
		addScreen("trips_by_region_tab", new TripsByRegionTabScreen(in));
		addScreen("trip_data", new TripDataScreen(in, true));
		addScreen("trip_map", new TripMapScreen(in));
		addScreen("more_sight_list", new MoreSightsListScreen(in));
		addScreen("sight_data", new SightDataScreen(in, false, true));
		addScreen("sight_map", new SightMapScreen(in));
		addScreen("bringapont_data", new BringapontDataScreen(in, true));
		addScreen("bringapont_map", new BringapontMapScreen(in));
		// the target of the sights tab
		addScreen("sight_group", new SightDataScreen(in, false, true));
		
		// The group opens on the regions tab screen.
		setStartScreen("regions_tab");
	}
	
	/**
	 * Tabs: the regions and the sights of the trips.
	 */
	class RegionsTabScreen extends FramedScreen {
		
		private final TabSubScreen mTabScreen = new TabSubScreen(this, R.id.tab_button_container, R.id.tabbed_view);
		
		public RegionsTabScreen(InterfaceScreenActivity in) {
			super(in, R.layout.regions_tab);
			addSubScreen(mTabScreen);
		}
		
		class TabSubScreen extends TabbedSubScreen {
			
			public TabSubScreen(FramedScreen container, int tabButtonContainerResId, int tabViewResId) {
				super(container, tabButtonContainerResId, tabViewResId);
			}
			
			@Override
			public void addTabs() {
				addTab(new RegionsScreen(this));
				addTab(new SightsListsScreen(this));
			}
		}
	}
	
	/**
	 * The regions in a list and on the map; a region is sent to "trips_by_region_tab" as its index
	 * in R.array.region_names and R.array.region_ids, which is also its index on the map.
	 */
	class RegionsScreen extends TabbedSubScreen.TabScreen {
		
		/**
		 * The order of these ids sets the index each map area sends: iv_mo_1 sends 0 and iv_mo_7
		 * sends 6.
		 */
		private final int[] mMoViews = new int[] { R.id.iv_mo_1, R.id.iv_mo_2, R.id.iv_mo_3, R.id.iv_mo_4, R.id.iv_mo_5, R.id.iv_mo_6, R.id.iv_mo_7 };
		private final RegionsAdapter mAdapter = new RegionsAdapter(this);
		private String[] mRegionNames;
		
		final View.OnClickListener mMoListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The loop does not stop at a match, but as long as the ids differ, at most one
				// transport is sent.
				for (int i = 0; i < mMoViews.length; i++) {
					if (v.getId() == mMoViews[i]) {
						transport("trips_by_region_tab", Integer.valueOf(i));
					}
				}
			}
		};
		
		public RegionsScreen(TabbedSubScreen in) {
			super(in, R.layout.regions);
			mForcedClearOnLeave = true;
		}
		
		@Override
		protected TItem[] defineTemplate() {
			return new TItem[] {
					new TItem(R.id.lv_list, mAdapter),
					new TItem(R.id.lv_list, new Transport("trips_by_region_tab", mAdapter), Template.ONITEMCLICK_TRANSPORT),
					new TItem(R.id.iv_mo_1, mMoListener, Template.ONCLICK_LISTENER), new TItem(R.id.iv_mo_2, mMoListener, Template.ONCLICK_LISTENER), new TItem(R.id.iv_mo_3, mMoListener, Template.ONCLICK_LISTENER), new TItem(R.id.iv_mo_4, mMoListener, Template.ONCLICK_LISTENER),
					new TItem(R.id.iv_mo_5, mMoListener, Template.ONCLICK_LISTENER), new TItem(R.id.iv_mo_6, mMoListener, Template.ONCLICK_LISTENER), new TItem(R.id.iv_mo_7, mMoListener, Template.ONCLICK_LISTENER) };
		}
		
		@Override
		protected void setData() {
			// Rows are the indices 0 to n-1 of the names, and each row shows mRegionNames[row].
			// The order of region_names must match region_ids, which is indexed the same way.
			mRegionNames = getContext().getResources().getStringArray(R.array.region_names);
			ArrayList<Integer> regions = new ArrayList<Integer>();
			for (int i = 0; i < mRegionNames.length; i++) {
				regions.add(i);
			}
			mAdapter.setItems(regions);
			super.setData();
		}
		
		@Override
		public void leave() {
			// the map keeps a copy of its hit-test bitmap until told
			MoContainer mo = (MoContainer) findViewById(R.id.container_mo);
			// The container is looked up at leave time and may be absent, so it is null-checked.
			if (mo != null) {
				mo.onScreenLeave();
			}
			super.leave();
		}
		
		class RegionsAdapter extends TemplateListAdapter<Integer> {
			public RegionsAdapter(AbsScreen in) {
				super(in, R.layout.region_list_row);
			}
			
			@Override
			protected TItem[] defineRowTemplate(Integer row, int position) {
				return new TItem[] { new TItem(R.id.tv_title, mRegionNames[row]) };
			}
		}
	}
	
	/**
	 * The trips of a region, in tabs by name, rating and type. The region comes as its index in
	 * R.array.region_ids.
	 */
	class TripsByRegionTabScreen extends FramedScreen {
		
		private final TabSubScreen mTabScreen = new TabSubScreen(this, R.id.tab_button_container, R.id.tabbed_view);
		/**
		 * Starts at 0, so the first region is used until a transport sets another.
		 */
		private int mRegion = 0;
		private final WString mRegionName = new WString();
		
		public TripsByRegionTabScreen(InterfaceScreenActivity in) {
			super(in, R.layout.trips_by_region_tab);
			addSubScreen(mTabScreen);
		}
		
		@Override
		public boolean onTransport(String from, Object data) {
			// Integer data replaces the region and requests a refresh, so the title updates. Other
			// data keeps the current region.
			if (data != null && data instanceof Integer) {
				mRegion = (Integer) data;
				requestRefresh();
			}
			return super.onTransport(from, data);
		}
		
		@Override
		protected TItem[] defineTemplate() {
			return new TItem[] { new TItem(R.id.tv_title, mRegionName) };
		}
		
		@Override
		protected void setData() {
			// mRegion must be a valid index of region_names.
			mRegionName.set(getContext().getResources().getStringArray(R.array.region_names)[mRegion]);
			super.setData();
		}
		
		class TabSubScreen extends TabbedSubScreen {
			
			public TabSubScreen(FramedScreen container, int tabButtonContainerResId, int tabViewResId) {
				super(container, tabButtonContainerResId, tabViewResId);
			}
			
			@Override
			public void addTabs() {
				// Each tab is its own TripListScreen with its own list, adapter and loader.
				addTab(new TripListScreen(TripListScreen.BY_NAME));
				addTab(new TripListScreen(TripListScreen.BY_RATING));
				addTab(new TripListScreen(TripListScreen.BY_TYPE));
			}
			
			/**
			 * The region's trips in one order, loaded again on every enter. By name the rows are
			 * headed by their initial, by type by their type.
			 */
			class TripListScreen extends TabScreen {
				static final int BY_NAME = 0;
				static final int BY_RATING = 1;
				static final int BY_TYPE = 2;
				
				private final int mOrder;
				/**
				 * Replaced as a whole by the loader and handed to the adapter in onDataSet.
				 */
				private CursorEntryList mTripList = new CursorEntryList();
				private final TripsAdapter mAdapter = new TripsAdapter(this);
				private final LoaderThread mLoader = new LoaderThread();
				
				public TripListScreen(int order) {
					super(TabSubScreen.this, R.layout.list_on_gradient);
					mOrder = order;
					mForcedClearOnLeave = true;
				}
				
				@Override
				protected TItem[] defineTemplate() {
					return new TItem[] {
							new TItem(R.id.lv_list, mAdapter),
							new TItem(R.id.lv_list, new Transport("trip_data", mAdapter), Template.ONITEMCLICK_TRANSPORT) };
				}
				
				@Override
				public void enter() {
					// The same loader object is reset and started on every enter, so the list is
					// loaded again on each visit.
					mLoader.reset();
					mLoader.start();
					super.enter();
				}
				
				@Override
				public void leave() {
					mLoader.requestInterrupt();
					super.leave();
				}
				
				@Override
				public void onDataSet() {
					mAdapter.setItems(mTripList);
					super.onDataSet();
				}
				
				class LoaderThread extends AbsCommunicationThread {
					public LoaderThread() {
						super(false);
					}
					
					@Override
					protected boolean runCycle() {
						TripListLoader loader = new TripListLoader();
						// The region index is turned into the id stored at that position of
						// region_ids.
						loader.setRegion(getContext().getResources().getIntArray(R.array.region_ids)[mRegion]);
						if (mOrder == BY_RATING) {
							loader.orderBy("rating", false);
						} else if (mOrder == BY_TYPE) {
							loader.orderBy("triptype", true);
						}
						// tripname is always added last, after the order's own column for rating
						// and type; by name it is the only one.
						loader.orderBy("tripname", true);
						CursorEntryList list = loader.loadList();
						// only the first row of each initial or type gets a header
						String last = null;
						for (CursorEntry en : list) {
							AbsTripListLoader.CursorTripEntry row = (AbsTripListLoader.CursorTripEntry) en;
							String header = null;
							// By name, the header is the first character of the trimmed title, so
							// "  Balaton" gives "B". Case is kept, so "b" and "B" count as
							// different headers. By type, the type is upper-cased with the
							// Hungarian locale.
							if (mOrder == BY_NAME && row.title.length() != 0) {
								header = row.title.get().trim().substring(0, 1);
							} else if (mOrder == BY_TYPE && row.type.length() != 0) {
								header = row.type.get().toUpperCase(new Locale("hu"));
							}
							// For titles Alma, Avas and Bükk the headers are A, none and B. By
							// rating the header stays null, so no row is headed.
							row.header = header == null || header.equals(last) ? null : header;
							last = header;
						}
						// Set on the loader thread and read in onDataSet, which onFinished
						// triggers after the loop is done.
						mTripList = list;
						return true;
					}
					
					@Override
					public void onFinished() {
						// Passes the finished list to the screen's adapter.
						TripListScreen.this.onDataSet();
						super.onFinished();
					}
				}
			}
		}
	}
	
	/**
	 * Shared row layout for all three order tabs. It is defined on the group so each
	 * TripListScreen can create one.
	 */
	class TripsAdapter extends TemplateListAdapter<CursorEntry> {
		public TripsAdapter(AbsScreen in) {
			super(in, R.layout.trip_list_row);
		}
		
		@Override
		protected TItem[] defineRowTemplate(CursorEntry r, int position) {
			AbsTripListLoader.CursorTripEntry row = (AbsTripListLoader.CursorTripEntry) r;
			String sender = null;
			try {
				// Any exception while reading or upper-casing, such as a missing value, leaves the
				// sender null; the type below is handled the same way.
				sender = row.sender.get().toUpperCase(new Locale("hu"));
			} catch (Exception e) {}
			String type = null;
			try {
				type = row.type.get().toUpperCase(new Locale("hu"));
			} catch (Exception e) {}
			return new TItem[] {
					new TItem(R.id.tv_title, row.title),
					new TItem(R.id.tv_sender, sender),
					new TItem(R.id.tv_trip_type, type),
					new TItem(R.id.tv_trip_rating, row.rating),
					new TItem(R.id.tv_altitude_diff, row.altitudeDiff),
					new TItem(R.id.tv_distance, Common.formatNumber(row.distance.get(), 1), Template.TEXT),
					new TItem(R.id.container_header, row.header, Template.VISIBLE),
					new TItem(R.id.tv_header, row.header) };
		}
	}
}
