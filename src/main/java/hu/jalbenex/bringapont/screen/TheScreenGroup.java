package hu.jalbenex.bringapont.screen;

import ds.framework.app.InterfaceScreenActivity;
import ds.framework.screen.Screen;
import ds.framework.screen.ScreenGroup;

import hu.jalbenex.bringapont.MolBringapontActivity;

import java.util.ArrayList;

/**
 * A screengroup, ami tartalmazza a fő screeneket
 *
 */
public class TheScreenGroup extends ScreenGroup {

	// azok a screenek, amiken látszik a térkép
    private ArrayList<String> mScreensWMap = new ArrayList<String>();
	
	/**
	 * Registers the main screens by ID; these IDs are the keys used in mScreensWMap.
	 */
	public TheScreenGroup(InterfaceScreenActivity in) {
		super(in);

		addScreen("map_track", new MapTrackScreen(in));
		addScreen("foursquare_list", new FoursquareListScreen(in));
		addScreen("profile_track_settings_tab", new ProfileTabScreen(in));
		addScreen("info_menu_group", new InfoMenuScreenGroup(in));
		addScreen("trip_menu_group", new TripMenuScreenGroup(in));
		addScreen("bringapont_menu_group", new BringapontMenuScreen(in));
		addScreen("search_result_group", new SearchResultScreenGroup(in));
		// Only screens listed here keep the map visible.
		mScreensWMap.add("map_track");
		setStartScreen("map_track");
	}	
	
	@Override
	public void enter() {
		// Hides the map first, also for the groups; their map screens show it again as they are
		// entered.
		((MolBringapontActivity) mIn).hideMap();
		super.enter();
		// Shows the map after entering when the current screen is one of the map screens.
		if (mScreensWMap.contains(mCurrent.getId())) {
			((MolBringapontActivity) mIn).showMap();
		}
	}
	
	@Override
	public void onEnter(Screen in) {
		super.onEnter();
		// Hides the map when the current screen is not a map screen.
		if (!mScreensWMap.contains(mCurrent.getId())) {
			((MolBringapontActivity) mIn).hideMap();
		}
	}

}
