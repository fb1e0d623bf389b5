/*
 * Main activity: it gives the screen framework its starting screen group, database and settings.
 * initialize() builds the user with its saved tracks and then runs the sync. setContentView()
 * builds, only once, a layout that holds the shared map view beside the screens' container. Menu
 * items switch the screen group to named screens. Other code gets the user, the tracks, the syncer
 * and the map through the accessors.
 */
package hu.jalbenex.bringapont;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import ds.framework.Global;
import ds.framework.Settings;
import ds.framework.app.ScreenActivity;
import ds.framework.db.Db;
import ds.framework.screen.AbsScreen;
import ds.framework.screen.AbsScreenGroup;
import ds.framework.screen.ScreenGroup;

import hu.jalbenex.bringapont.db.BringapontDb;
import hu.jalbenex.bringapont.db.Syncer;
import hu.jalbenex.bringapont.map.TripMap;
import hu.jalbenex.bringapont.screen.TheScreenGroup;
import hu.jalbenex.bringapont.vos.TrackData;
import hu.jalbenex.bringapont.vos.TrackDataLists;
import hu.jalbenex.bringapont.vos.User;

/**
 * The app's only activity: the main screens over the one shared map, the user and the sync.
 */
public class MolBringapontActivity extends ScreenActivity {
	
	/**
	 * Created in initialize(); getAppUser, getTrackDataLists and addAndSaveTrackData need
	 * initialize() to have run, and the last two dereference it.
	 */
	private User mUser;
	private Syncer mSyncer;
	
	/** the shared map and its container beside the screens' container */
	private TripMap mMapView;
	/**
	 * Stays null until setContentView() builds the layout, so showMap and hideMap do nothing
	 * before then.
	 */
	private View mMapContainer;

	@Override
	protected AbsScreen getStartingScreen() {
		return new TheScreenGroup(this);
	}

	@Override
	protected Db getBaseDb() {
		return new BringapontDb(this);
	}

	@Override
	protected Settings getSettings() {
		Settings settings = new Settings(this);
		// client ids of the social services the app signs in to
		settings.foursquareClient = "bringapont-foursquare";
		settings.foursquareClientSecret = "bringapont-foursquare-secret";
		settings.foursquareCallbackUrl = "http://bringapont.example/foursquare";
		settings.twitterClient = "bringapont-twitter";
		settings.twitterClientSecret = "bringapont-twitter-secret";
		settings.twitterCallbackUrl = "http://bringapont.example/twitter";
		return settings;
	}

	/**
	 * Runs on the initialization thread: the user with its saved tracks, then the data sync.
	 */
	@Override
	protected boolean initialize() {
		mUser = new User(this);
		mUser.getTrackDataLists().loadSavedTrackDataLocal();
		mUser.loadSavedTrackData();
		mSyncer = new Syncer(this, Global.db);
		mSyncer.sync();
		return true;
	}

	@Override
	protected void setContentView() {
		ViewGroup screens = ((AbsScreenGroup) mScreen).getContainer();
		// Once the screens' container has a parent, the layout exists; adding the same view a
		// second time would throw because a view can have only one parent.
		if (screens.getParent() == null) {
			View root = inflate(R.layout.container);
			mMapContainer = root.findViewById(R.id.container_map);
			((ViewGroup) mMapContainer).addView(getMapView());
			((ViewGroup) root.findViewById(R.id.container_content)).addView(screens);
			setContentView(root);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String screenId;
		// Each menu item picks the screen id to switch to; items not listed here go to the
		// superclass.
		switch (item.getItemId()) {
		case R.id.main_menu_track:
			screenId = "map_track";
			break;
		case R.id.main_menu_trip:
			screenId = "trip_menu_group";
			break;
		case R.id.main_menu_bringap:
			screenId = "bringapont_menu_group";
			break;
		case R.id.main_menu_info:
			screenId = "info_menu_group";
			break;
		case R.id.main_menu_profile:
			screenId = "profile_track_settings_tab";
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		((ScreenGroup) mScreen).switchTo(screenId);
		return true;
	}

	public User getAppUser() {
		return mUser;
	}

	public TrackDataLists getTrackDataLists() {
		return mUser.getTrackDataLists();
	}

	public void addAndSaveTrackData(TrackData trackData) {
		mUser.getTrackDataLists().addAndSaveTrackData(trackData, mUser);
	}

	public Syncer getSyncer() {
		return mSyncer;
	}

	public TripMap getMapView() {
		// Inflated once and reused, so setContentView() and every caller share the same map
		// instance.
		if (mMapView == null) {
			mMapView = (TripMap) inflate(R.layout.map);
		}
		return mMapView;
	}

	public void showMap() {
		if (mMapContainer != null) {
			mMapContainer.setVisibility(View.VISIBLE);
		}
	}

	public void hideMap() {
		if (mMapContainer != null) {
			mMapContainer.setVisibility(View.GONE);
		}
	}
}
