/*
 * Shows the details of one trip handed over by transport: title, distance, time, average rating,
 * weather, comments and, when the constructor asks for it, linked sights and fuel stations.
 * onTransport stores the entry and requests a template reset and refresh. setData formats the
 * derived fields and starts LoaderThread, which fetches comments and related lists in the
 * background and then calls onDataSet to fill the adapters. fill sets the start button from the
 * tracker state and either downloads the track file first (kmzDownloadThread, then kmzDownloaded)
 * or loads the weather directly. Commenting and rating need a logged-in user; otherwise a login
 * dialog opens and mJob remembers the action for actOnJob.
 */
package hu.jalbenex.bringapont.screen;

import android.content.Context;
import android.content.res.TypedArray;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import ds.framework.Global;
import ds.framework.app.InterfaceScreenActivity;
import ds.framework.common.Common;
import ds.framework.common.HttpRequest;
import ds.framework.data.CursorEntry;
import ds.framework.data.CursorEntryList;
import ds.framework.datatypes.Transport;
import ds.framework.datatypes.WBoolean;
import ds.framework.datatypes.WInteger;
import ds.framework.datatypes.WString;
import ds.framework.screen.AbsScreen;
import ds.framework.screen.Screen;
import ds.framework.template.Template;
import ds.framework.template.Template.TItem;
import ds.framework.widget.LaizyImage;
import ds.framework.widget.TemplateListAdapter;

import hu.jalbenex.bringapont.MolBringapontActivity;
import hu.jalbenex.bringapont.R;
import hu.jalbenex.bringapont.TrackerService;
import hu.jalbenex.bringapont.data.AbsTripListLoader;
import hu.jalbenex.bringapont.data.FuelStationListLoader;
import hu.jalbenex.bringapont.data.RelatedFuelStationListLoader;
import hu.jalbenex.bringapont.data.SightListLoader;
import hu.jalbenex.bringapont.data.SightListLoaderForPOI;
import hu.jalbenex.bringapont.io.AbsCommunicationThread;
import hu.jalbenex.bringapont.map.MapService;
import hu.jalbenex.bringapont.map.Tracker;
import hu.jalbenex.bringapont.vos.TrackData;
import hu.jalbenex.bringapont.vos.User;
import hu.jalbenex.bringapont.widget.WeatherWidget;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TripDataScreen extends Screen implements WithJobInterface {

	/**
	 * Star button ids in order, so the star at index i stands for a rating of i + 1.
	 */
	private static final int[] userRatingStars = new int[] { R.id.cb_rating_1, R.id.cb_rating_2, R.id.cb_rating_3, R.id.cb_rating_4, R.id.cb_rating_5 };
	/**
	 * Indexed by the average rating rounded down, 0 to 5; index 0 is also the fallback image.
	 */
	private static final int[] ratingStars = new int[] { R.drawable.star_rating_0, R.drawable.star_rating_1, R.drawable.star_rating_2, R.drawable.star_rating_3, R.drawable.star_rating_4, R.drawable.star_rating_5 };
	/**
	 * Set only in onTransport and read by almost every method, so the template and data methods
	 * assume it is non-null.
	 */
	AbsTripListLoader.CursorTripEntry mEntry;
	/**
	 * Filled by LoaderThread on its background thread, then read in onDataSet and when the map
	 * track is started.
	 */
	private final CursorEntryList mSightList = new CursorEntryList(), mFuelStationList = new CursorEntryList();
	
	/**
	 * Chosen star count, 1 to 5, or 0 until a star is tapped; sent by RateThread.
	 */
	private int mRating = 0;
	private final WString mComment = new WString();
	private final WString mTime = new WString();
	private final WString mDistance = new WString();
	private final WInteger mRatingRes = new WInteger();
	
	/**
	 * Selects every star up to and including the tapped one and clears the rest. Tapping the third
	 * star selects indices 0 to 2 and sets mRating to 3; off then turns true, so stars 4 and 5 are
	 * deselected. It also enables the rating button, which setData disables for each new entry.
	 */
	final View.OnClickListener mRatingListener = new View.OnClickListener() {
		@Override
		public void onClick( View v ) {
			((Button) findViewById( R.id.btn_rating )).setEnabled( true );
			boolean off = false;
			for ( int i = 0; i < userRatingStars.length; i++ ) {
				findViewById( userRatingStars[ i ] ).setSelected( !off );
				if ( v.getId() == userRatingStars[ i ] ) {
					off = true;
					mRating = i + 1;
				}
			}
		}
	};
	
	/**
	 * Action waiting for a login; actOnJob runs it once and clears it.
	 */
	private static final int JOB_NONE = 0;
	private static final int JOB_SHARE = 1;
	private static final int JOB_RATE = 2;
	private int mJob = JOB_NONE;
	private final WInteger mCommentCount = new WInteger();
	private final WBoolean mCommentsAreLoading = new WBoolean(), mBtnCommentVisible = new WBoolean(), mSightsVisible = new WBoolean(), mRelatedFuelStationsVisible = new WBoolean(), mSightsButtonVisible = new WBoolean();
	/**
	 * When false, sights and fuel stations are neither loaded nor shown.
	 */
	private final boolean isRelatedInfoNeeded;
	
	final WeatherWidget mWeatherWidget;
	
	public TripDataScreen( InterfaceScreenActivity in, boolean relatedInfoNeeded ) {
		super( in, R.layout.trip_data );
		isRelatedInfoNeeded = relatedInfoNeeded;
		mForcedClearOnLeave = true;
		mWeatherWidget = new WeatherWidget( this );
		// The loader object is reused: each load calls reset and then start on the same thread
		// instance.
		mLoader = new LoaderThread();
		mCommentsAdapter = new CommentsAdapter( this );
		mSightsAdapter = new SightsAdapter( this );
		mRelatedFuelStationsAdapterAdapter = new RelatedFuelStationsAdapter( this );
	}
	
	@Override
	public boolean onTransport( String from, Object data ) {
		// Only a trip entry replaces mEntry; any other data just goes on to super.
		if (data != null && data instanceof AbsTripListLoader.CursorTripEntry) {
			mEntry = (AbsTripListLoader.CursorTripEntry) data;
			// The template binds fields of the mEntry object itself, so it must be rebuilt when
			// the entry is replaced.
			requestTemplateReset();
			requestRefresh();
		}
		
		return super.onTransport( from, data );
	}

	@Override
	protected TItem[] defineTemplate() {
		// Several items bind fields of mEntry directly, so mEntry must be set before this runs.
		return new TItem[] { new TItem( R.id.btn_start, new View.OnClickListener() {
									// the trip's points as loaded by the time of the tap
									@Override
									public void onClick( View v ) {
										saveForm();
										// Passes the entry, the full sight list and the fuel
										// stations currently in the adapter. The adapter is only
										// filled when related info is needed.
										transport( "map_track", new TripClass(mEntry, mSightList, mRelatedFuelStationsAdapterAdapter.getItems()) );
									}
								}
							 ), 
  							 new TItem( R.id.btn_map, new Transport( "trip_map", mEntry ) ), 
							 new TItem( R.id.tv_title, mEntry.title ), 
							 new TItem(R.id.tv_trip_distance, mDistance, Template.TEXT),
							 new TItem(R.id.tv_trip_altitude_diff, mEntry.altitudeDiff),
							 new TItem( R.id.tv_trip_time, mTime ), 
							 new TItem( R.id.tv_trip_type, mEntry.type ), 
							 new TItem(R.id.iv_trip_rating, mRatingRes, Template.IMAGE), new TItem( R.id.iv_image, new LaizyImage( mEntry.image, R.drawable.default_image_trip ) ),
							 new TItem( R.id.cb_rating_1, mRatingListener, Template.ONCLICK_LISTENER ), new TItem( R.id.cb_rating_2, mRatingListener, Template.ONCLICK_LISTENER ), new TItem( R.id.cb_rating_3, mRatingListener, Template.ONCLICK_LISTENER ), new TItem( R.id.cb_rating_4, mRatingListener, Template.ONCLICK_LISTENER ), new TItem( R.id.cb_rating_5, mRatingListener, Template.ONCLICK_LISTENER ),
							 new TItem( R.id.et_comment, mComment, Template.FIELD_EDITTEXT ),
							 new TItem( R.id.btn_comment, new View.OnClickListener() {
									@Override
									public void onClick( View v ) {
										share();
									}
								}
							 ),
							 new TItem( R.id.btn_rating, new View.OnClickListener() {
									@Override
									public void onClick( View v ) {
										rate();
									}
								}
							 ),
							 new TItem( R.id.lv_comments, mCommentsAdapter ),
							 new TItem( R.id.container_comments, mCommentCount, Template.VISIBLE ),
							 new TItem( R.id.btn_more_comments, mBtnCommentVisible, Template.VISIBLE ),
							 new TItem( R.id.btn_more_comments, new View.OnClickListener() {
									@Override
									public void onClick( View v ) {
										v.setVisibility( View.GONE );
										// Shows every comment instead of the first two; the button
										// hides itself first.
										mCommentsAdapter.setItems( mEntry.comments );
									}
								}
							 ),
							 new TItem( R.id.loading_comments, mCommentsAreLoading, Template.VISIBLE ), new TItem( R.id.loading_comments, mCommentsAreLoading, Template.IMAGE_ANIMATION_START ),
							 new TItem( R.id.container_connected_sights, mSightsVisible, Template.VISIBLE ),
							 new TItem( R.id.container_connected_fuel_stations, mRelatedFuelStationsVisible, Template.VISIBLE ),
							 new TItem( R.id.lv_connected_sights, mSightsAdapter ),
							 new TItem( R.id.btn_more_sights, mSightsButtonVisible, Template.VISIBLE ),
							 new TItem( R.id.btn_more_sights, new View.OnClickListener() {
									@Override
									public void onClick( View v ) {
										transport( "more_sight_list", mSightList );
									}
								}
							 ),
							 new TItem( R.id.lv_connected_fuel_stations, mRelatedFuelStationsAdapterAdapter, "fuel_station_list" ) };
	}
	
	@Override
	public void setData() {
		// Treats the stored time as hours and converts it to seconds for the formatter, so a value
		// of 2 becomes 7200.
		mTime.set( TrackData.getElapsedTimeString( mEntry.time.get() * 3600 ) );
		mDistance.set(Common.formatNumber(mEntry.distance.get(), 1));
		mRatingRes.set( ratingStars[ 0 ] );
		try {
			// The cast truncates, so an average of 3.7 picks star_rating_3. A null rating or a
			// value above 5 throws, and the 0-star image set above stays.
			mRatingRes.set(ratingStars[(int) mEntry.avgRating.get().doubleValue()]);
		} catch ( Exception e ) {
			// no usable rating, the default stays
		}
		
		// Resets the reused loader before starting it again. The comments are cleared and the
		// spinner is shown until onDataSet hides it.
		mLoader.reset();
		mEntry.comments.clear();
		mCommentsAreLoading.set( true );
		mLoader.start();
		
		// Each coordinate is overwritten only when its string is non-empty; otherwise the location
		// keeps its earlier value.
		if (mEntry.firstLocationAlt.get() != null && mEntry.firstLocationAlt.get().length() > 0)
			mEntry.location.setAltitude(Double.parseDouble(mEntry.firstLocationAlt.get()));
		
		if (mEntry.firstLocationLat.get() != null && mEntry.firstLocationLat.get().length() > 0)
			mEntry.location.setLatitude(Double.parseDouble(mEntry.firstLocationLat.get()));
		
		if (mEntry.firstLocationLon.get() != null && mEntry.firstLocationLon.get().length() > 0)
			mEntry.location.setLongitude(Double.parseDouble(mEntry.firstLocationLon.get()));

		
		((Button) findViewById( R.id.btn_rating )).setEnabled( false );
		
		super.setData();
	}
	
	@Override
	public void onDataSet() {
		// Runs from LoaderThread's onFinished or onFailure, so it runs after every load, whether
		// it succeeded or not.
		mCommentsAreLoading.set( false );
		mCommentsAdapter.reset();
		mCommentCount.set( mEntry.comments.size() );
		// The more button appears only when there are more than two comments, because only the
		// first two are added below.
		mBtnCommentVisible.set( mCommentCount.get() > 2 );
		try {
			// With fewer than two comments the get throws and is swallowed, so 0 or 1 comment just
			// adds fewer rows.
			mCommentsAdapter.addItem( mEntry.comments.get( 0 ) );
			mCommentsAdapter.addItem( mEntry.comments.get( 1 ) );
		} catch ( Exception e ) {
			
		}
		if ( isRelatedInfoNeeded ) {
			// All fuel stations are listed. Sights show at most two rows, and the more button
			// opens the full list.
			mRelatedFuelStationsAdapterAdapter.setItems( mFuelStationList );
			mRelatedFuelStationsVisible.set( mRelatedFuelStationsAdapterAdapter.getCount() > 0 );
			mSightsAdapter.reset();
			mSightsVisible.set( mSightList.size() > 0 );
			mSightsButtonVisible.set( mSightList.size() > 2 );
			try {
				mSightsAdapter.addItem( mSightList.get( 0 ) );
				mSightsAdapter.addItem( mSightList.get( 1 ) );
			} catch ( Exception e ) {
				
			}
		}
		super.onDataSet();
	}
	
	@Override
	public void fill() {
		// The start button is enabled unless a tracker exists and is working; a missing service or
		// tracker counts as not tracking.
		TrackerService service = TrackerService.getServiceInstance();
		
		if (service != null) {
			Tracker t = service.getTracker();
			
			if (t != null) {
				if (t.isWorking())
					((Button)findViewById(R.id.btn_start)).setEnabled(false);				
				else 
					((Button)findViewById(R.id.btn_start)).setEnabled(true);
			}
			else
				((Button)findViewById(R.id.btn_start)).setEnabled(true);
		}
		else
			((Button)findViewById(R.id.btn_start)).setEnabled(true);
		
		// When the trip file name passes this check, the track file is downloaded first. The start
		// and map buttons stay disabled until kmzDownloaded, and the weather waits for the file's
		// coordinates. Otherwise the weather uses the location set in setData.
		if ((mEntry != null && mEntry.tripFileName.get() != null) && (mEntry.tripFileName.equals("") || mEntry.tripFileName.get().startsWith("http://tripservice.example/media"))) {
			((Button) findViewById( R.id.btn_start )).setEnabled( false );
			((Button) findViewById(R.id.btn_map)).setEnabled(false);

			// Each fill that takes this branch starts a new download thread.
			kmzDownloadThread kDT = new kmzDownloadThread();
			kDT.start();
		} else {
			mWeatherWidget.loadAndShow( mEntry.location, (ViewGroup) findViewById( R.id.container_weather_widget ) );
		}
		super.fill();
	}
	
	private void kmzDownloaded() {
			
		// Reloads the entry before its kmzUrl is read.
		mEntry.load();

			// Takes the part after the last slash, so a url ending in "/tracks/trip.kmz" gives
			// "trip.kmz", which is looked up in the trip directory.
			String kmzFileName = mEntry.kmzUrl.get().substring(mEntry.kmzUrl.get().lastIndexOf('/') + 1);

			// The returned array is read as longitude at index 0 and latitude at index 1.
			String[] coord = MapService.getWeatherLocationFromFile(TrackData.getKmzTripDirName(getContext()) + "/" + kmzFileName, getContext(), false);

		Location loc = new Location("");
		loc.setLatitude(Double.valueOf(coord[1]));
		loc.setLongitude(Double.valueOf(coord[0]));
		
		mWeatherWidget.loadAndShow(loc, (ViewGroup)findViewById(R.id.container_weather_widget));
		
		Button button = (Button) findViewById( R.id.btn_map );
		
		// The buttons are re-enabled only if the view still exists; the start button follows the
		// same tracker rule as fill.
		if (button != null) {
			((Button) findViewById( R.id.btn_map )).setEnabled( true );
			button.setEnabled( true );
			
			TrackerService trackerService = TrackerService.getServiceInstance();
			
			if (trackerService != null)
			{
				Tracker t = trackerService.getTracker();
				if ( t == null || !t.isWorking() )
					((Button)findViewById(R.id.btn_start)).setEnabled(true);
			}
			else
				((Button)findViewById(R.id.btn_start)).setEnabled(true);				
		}
	}
	
	@Override
	public void actOnJob() {
		// Each job is cleared after one run. If the user is still not logged in, share or rate
		// finds mJob equal to its own job and drops it instead of opening another dialog.
		if ( mJob != JOB_NONE ) {
			switch ( mJob ) {
				case JOB_SHARE:
					share();
					mJob = JOB_NONE;
					break;
				case JOB_RATE:
					rate();
					mJob = JOB_NONE;
					break;
			}
		}
	}
	
	private void share() {
		saveForm();
		// An empty comment is ignored silently, 1 to 9 characters give a warning, and 10 or more
		// are sent.
		if ( mComment.isEmpty() )
			return;
		if ( mComment.length() < 10 ) {
			toastMessage( R.string.warning_comment_too_short );
			return;
		}
		// The first attempt while logged out records JOB_SHARE and opens the login dialog. A
		// repeat attempt while still logged out cancels the job.
		if ( !((MolBringapontActivity) mIn).getAppUser().isLogged() ) {
			if ( mJob == JOB_SHARE )
				mJob = JOB_NONE;
			else {
				mJob = JOB_SHARE;
				LoginDialog loginDialog = new LoginDialog( (MolBringapontActivity) mIn );
				loginDialog.setOpener( this );
				loginDialog.show();
			}
			return;
		}
		// The thread posts the comment and reloads the comment list on success.
		new CommentThread( getContext() ).start();
	}
	
	private void rate() {
		saveForm();
		if ( !((MolBringapontActivity) mIn).getAppUser().isLogged() ) {
			if ( mJob == JOB_RATE )
				mJob = JOB_NONE;
			else {
				mJob = JOB_RATE;
				LoginDialog loginDialog = new LoginDialog( (MolBringapontActivity) mIn );
				loginDialog.setOpener( this );
				loginDialog.show();
			}
			return;
		}
		// Sends the current mRating, which the star listener sets.
		new RateThread( getContext() ).start();
	}
	
	private final CommentsAdapter mCommentsAdapter;
	class CommentsAdapter extends TemplateListAdapter<AbsTripListLoader.Comment> {
		public CommentsAdapter( AbsScreen in ) {
			super( in, R.layout.comment_list_row );
		}
		@Override
		protected TItem[] defineRowTemplate( AbsTripListLoader.Comment row, int position ) {
			// Each comment row shows its sender, date and content.
			return new TItem[] { new TItem( R.id.tv_sender, row.sender ), new TItem( R.id.tv_date, row.date ), new TItem( R.id.tv_content, row.content ) };
		}
	}

	private final SightsAdapter mSightsAdapter;
	class SightsAdapter extends TemplateListAdapter<CursorEntry> {
		public SightsAdapter( AbsScreen in ) {
			super( in, R.layout.sights_list_row );
		}
		@Override
		protected TItem[] defineRowTemplate( CursorEntry row, int position ) {
			// Every row is cast to CursorSightEntry, and the item with id 0 binds a transport to
			// "sight_data" carrying the row.
			return new TItem[] { new TItem( R.id.tv_title, ((SightListLoader.CursorSightEntry) row).name ), new TItem( R.id.tv_settlement, ((SightListLoader.CursorSightEntry) row).settlement ), new TItem( R.id.container_header, Boolean.valueOf( true ), Template.GONE ), new TItem( 0, new Transport( "sight_data", row ) ) };
		}
	}
	
	private final RelatedFuelStationsAdapter mRelatedFuelStationsAdapterAdapter;
	class RelatedFuelStationsAdapter extends TemplateListAdapter<CursorEntry> {
		public RelatedFuelStationsAdapter( AbsScreen in ) {
			super( in, R.layout.bringapont_list_row );
		}
		@Override
		protected TItem[] defineRowTemplate( CursorEntry row, int position ) {
			
			StringBuilder sb = new StringBuilder();

			// Builds the opening-hours line from three hour strings. The weekday part comes first.
			// Then, if Saturday and Sunday are equal, they share one combined prefix; if they
			// differ, both appear. Example: "08:00-20:00", "09:30-14:00", "09:30-14:00" gives "H-P
			// 8-20 Sz-V 9:30-14".
			String sWd = ((FuelStationListLoader.CursorBringapontEntry) row).openSWD.get();
			String sSat = ((FuelStationListLoader.CursorBringapontEntry) row).openSSAT.get();
			String sSun = ((FuelStationListLoader.CursorBringapontEntry) row).openSSUN.get();

			if (sWd != null && !sWd.equals("")) {				
				sb.append("H-P ").append(getFormattedHours(sWd)).append(" ");
			}
			if (sSat != null && !sSat.equals("")) {				
				// Saturday is shown alone only when Sunday is an empty string; a null Sunday adds
				// nothing for the weekend.
				if (sSun != null && sSun.equals("")) {
					sb.append("Sz ").append(getFormattedHours(sSat));
				}
			
				else if (sSun != null && !sSun.equals("")) {
					if (sSat.equals(sSun)) {
						sb.append("Sz-V ").append(getFormattedHours(sSat));
					} else {
						sb.append("Sz ").append(getFormattedHours(sSat)).append(" ").append("V ").append(getFormattedHours(sSun));
					}
				}
			} else if (sSat != null && sSat.equals("")){
				if (sSun != null && !sSun.equals("")) {
					sb.append("V ").append(getFormattedHours(sSun));
				}
			}
			
			return new TItem[] { 
					new TItem( R.id.tv_title, ((FuelStationListLoader.CursorBringapontEntry) row).title ), 
					new TItem( R.id.tv_phone, ((FuelStationListLoader.CursorBringapontEntry) row).phone ), 
					new TItem(R.id.tv_open_at, sb.toString() ),
					new TItem(R.id.v_separator, ((FuelStationListLoader.CursorBringapontEntry) row).lastInList, Template.GONE ),
					new TItem( 0, new Transport( "bringapont_data", row ) ) };
		}
		
		/**
		 * Expects "HH:MM-HH:MM". It drops one leading zero from each hour and drops the minutes
		 * when they are "00", so "08:00-17:30" becomes "8-17:30". Input without a dash or a colon
		 * throws ArrayIndexOutOfBoundsException.
		 */
		private String getFormattedHours(String oldHours) {
			String[] tmp1 = oldHours.split("-");
			StringBuilder sb = new StringBuilder();
			String[] tmp2 = tmp1[0].split(":");
			
			if (tmp2[0].startsWith("0"))
				tmp2[0] = tmp2[0].substring(1);
			
			if (tmp2[1].equals("00"))
				sb.append(tmp2[0]);
			else
				sb.append(tmp2[0]).append(":").append(tmp2[1]);
			
			sb.append("-");
			
			tmp2 = tmp1[1].split(":");
			
			if (tmp2[0].startsWith("0"))
				tmp2[0] = tmp2[0].substring(1);
			
			if (tmp2[1].equals("00"))
				sb.append(tmp2[0]);
			else
				sb.append(tmp2[0]).append(":").append(tmp2[1]);
			
			return sb.toString();

		}
		
		@Override
		public View getView( int position, View convertView, ViewGroup viewParent ) {
			View res = super.getView( position, convertView, viewParent );
			// Every item is cast to CursorBringapontEntry; its services value is read as a JSON
			// array of English service names.
			String services = ((FuelStationListLoader.CursorBringapontEntry) getItem( position )).services.get();
			ViewGroup container;
			container = (ViewGroup) res.findViewById( R.id.container_services );
			// for preventing cell duplication on screen flip
			Common.removeAllViewsRec( container );
			// Each name that matches an entry of the English array adds one tile, showing the icon
			// and the Hungarian label at the same index y. Names with no match add nothing.
			if ( services.trim().length() > 0 ) {
				try {
					JSONArray serviceJSONArray = new JSONArray( services );
					String[] servicesHUStringResourceArray = TripDataScreen.this.getContext().getResources().getStringArray( R.array.service_names_hu );
					String[] servicesENStringResourceArray = TripDataScreen.this.getContext().getResources().getStringArray( R.array.service_names_en );
					//drawable array
					TypedArray serviceIcons = TripDataScreen.this.getContext().getResources().obtainTypedArray( R.array.service_icons );
					int at = 0;
					for ( int i = 0; i < serviceJSONArray.length(); i++ ) {
						for ( int y = 0; y < servicesENStringResourceArray.length; y++ ) {
							if ( servicesENStringResourceArray[ y ].equals( serviceJSONArray.getString( i ) ) ) {
								View serviceView = TripDataScreen.this.inflate( R.layout.bringapont_list_row_service_item, container );
								// Each tile is half the screen width minus 65 dp. On a 1080 px
								// screen with a multiplier of 3, that gives (1080 - 195) / 2 = 442
								// px.
								serviceView.getLayoutParams().width = ((int) (Global.getScreenWidth() - 65 * Global.getDipMultiplier()) / 2);
								// The template id grows by one per tile, so the tiles of one row
								// get different ids.
								Template template = new Template( TripDataScreen.this, 4352 + at );
								template.setRoot( serviceView );
								template.setItems( new TItem[] { new TItem( R.id.iv_icon, Integer.valueOf( serviceIcons.getResourceId(y, 0) ) ), new TItem( R.id.tv_service, servicesHUStringResourceArray[ y ] ) } );
								template.fill();
								container.addView( serviceView );
								at++;
							}
						}
					}
					// The typed array is released after the loop.
					serviceIcons.recycle();
				} catch ( JSONException e ) {
					// for preventing cell duplication on screen flip
					Common.removeAllViewsRec( container );
					e.printStackTrace();
				}
			}
			return res;
		}
	}
	
	class CommentThread extends AbsCommunicationThread {
		public CommentThread( Context context ) {
			super( context, R.string.x_loading_please_wait );
		}
		@Override
		protected boolean runCycle() {
			try {
				User user = ((MolBringapontActivity) TripDataScreen.this.getIn()).getAppUser();
				JSONObject data = new JSONObject();
				data.put( "trackid", mEntry.id.get() );
				data.put( "userid", user.id );
				data.put( "username", user.username );
				data.put( "comment", mComment.get() );
				JSONObject result = (JSONObject) useRequest( TripDataScreen.this.getContext(), getHandler(), "http://tripservice.example/Interface/FillingStation/AddCommentService.ashx", data );
				return "success".equals( result.getString( "result" ) );
			} catch ( Exception e ) {
				e.printStackTrace();
			}
			return false;
		}
		@Override
		public void onFinished() {
			super.onFinished();
			Common.toastMessage( TripDataScreen.this.getContext(), "OK" );
			// After a successful post, reloads the comments the same way setData does, so the new
			// comment appears.
			mLoader.reset();
			mEntry.comments.clear();
			mCommentsAreLoading.set( true );
			mLoader.start();
		}
		@Override
		public void onFailure() {
			super.onFailure();
			Common.toastMessage( TripDataScreen.this.getContext(), "ERROR" );
		}
	}
	/**
	 * Bundles the trip, its sights converted to POI entries and its fuel stations for the
	 * "map_track" screen.
	 */
	public class TripClass {
		
		CursorEntry tripEntry;
		ArrayList<CursorEntry> sightEntries, bringapontEntries;
		
		public TripClass(CursorEntry trip, ArrayList<CursorEntry> sights, ArrayList<CursorEntry> bringaponts) {
			this.tripEntry = trip;
			this.sightEntries = new ArrayList<CursorEntry>();

			// Every element must be a CursorSightEntry. Each one is copied into a new POI entry
			// with only its id, name and coordinates.
			for(CursorEntry e : sights) {
	            SightListLoader.CursorSightEntry entry = (SightListLoader.CursorSightEntry) e;	           
	            
	            SightListLoaderForPOI.CursorSightForPOIEntry poiEntry = new SightListLoaderForPOI.CursorSightForPOIEntry();
				poiEntry.id.set( entry.id.get() );
				poiEntry.name.set( entry.name.get());
	            poiEntry.gpsLat.set( entry.gpsLat.get());
	            poiEntry.gpsLng.set( entry.gpsLng.get());
	            this.sightEntries.add(poiEntry);
			}
			
			// The fuel station list is kept as it was passed, not copied.
			this.bringapontEntries = bringaponts;			
		}
	}
	
	class RateThread extends AbsCommunicationThread {
		public RateThread( Context context ) {
			super( context, R.string.x_loading_please_wait );
		}
		@Override
		protected boolean runCycle() {
			try {
				User user = ((MolBringapontActivity) TripDataScreen.this.getIn()).getAppUser();
				JSONObject data = new JSONObject();
				// This service uses different field names from CommentThread's ("track_id",
				// "user_id").
				data.put( "track_id", mEntry.id.get() );
				data.put( "user_id", user.id );
				data.put( "rate", mRating );
				JSONObject result = (JSONObject) useRequest( TripDataScreen.this.getContext(), getHandler(), "http://tripservice.example/Interface/TrackRateService.ashx", data );
				return "success".equals( result.getString( "result" ) );
			} catch ( Exception e ) {
				e.printStackTrace();
			}
			return false;
		}
		@Override
		public void onFinished() {
			super.onFinished();
			Common.toastMessage( TripDataScreen.this.getContext(), "OK" );
		}
		@Override
		public void onFailure() {
			super.onFailure();
			Common.toastMessage( TripDataScreen.this.getContext(), "ERROR" );
		}
	}
	
	private final LoaderThread mLoader;
	class LoaderThread extends AbsCommunicationThread {
		public LoaderThread() {
			super( false );
		}
		@Override
		protected boolean runCycle() {
			// Cleared again on the background thread before the fetch.
			mEntry.comments.clear();
			HttpRequest hr = new HttpRequest( "http://tripservice.example/Interface/FillingStation/GetComments.ashx" );
			// The body is built by joining strings, so id 42 gives {"trackid":"42"}.
			hr.setData( "{\"trackid\":\"" + String.valueOf( mEntry.id.get() ) + "\"}" );
			try {
				hr.post();
				JSONArray commentsJSON = new JSONArray( hr.getResponse() );
				int count = commentsJSON.length();
				// a comment with any field missing is skipped
				for ( int i = 0; i < count; i++ ) {
					// Breaking out of the labeled block jumps past the add, just like the continue
					// statements, so a comment missing its date is dropped too.
					bottom: {
						AbsTripListLoader.Comment comm = new AbsTripListLoader.Comment();
						JSONObject commentJSON = commentsJSON.getJSONObject( i );
						try {
							comm.content.set( commentJSON.getString( "comment" ) );
							try {
								comm.sender.set( commentJSON.getString( "username" ) );
								try {
									// The "T" between date and time becomes a space for display.
									comm.date.set( commentJSON.getString( "createdate" ).replace( "T", " " ) );
								} catch ( Exception e ) {
									e.printStackTrace();
									break bottom;
								}
							} catch ( Exception e ) {
								e.printStackTrace();
								continue;
							}
						} catch ( Exception e ) {
							e.printStackTrace();
							continue;
						}
						mEntry.comments.add( comm );
					}
				}
			} catch ( Exception e ) {
				e.printStackTrace();
			}
			if ( isRelatedInfoNeeded ) {
				//sight loader --------
				try {
					// The sights field is parsed as a JSON array of ids; if parsing fails, the
					// list is emptied.
					JSONArray sigthsArray = new JSONArray( mEntry.sights.get() );
					SightListLoader sightListLoader = new SightListLoader();
					sightListLoader.setSightsIDs( sigthsArray );
					sightListLoader.loadList( mSightList );
				} catch ( JSONException e ) {
					mSightList.clear();
				}
				//fuel station loader -----------
				try {
					JSONArray fuelStationsArray = new JSONArray( mEntry.fuelstations.get() );
					RelatedFuelStationListLoader relatedFuelStationListLoader = new RelatedFuelStationListLoader();
					relatedFuelStationListLoader.setFuelStationIDs( fuelStationsArray );
					relatedFuelStationListLoader.loadList( mFuelStationList );
					// Flags the last station so its row hides the separator through the GONE item
					// bound to lastInList.
					if (!mFuelStationList.isEmpty()) {
						int lastIndex = mFuelStationList.size()-1;
						((FuelStationListLoader.CursorBringapontEntry) mFuelStationList.get( lastIndex )).lastInList.set(true);
					}
				} catch ( JSONException e ) {
					mFuelStationList.clear();
				}
			}
			// Always reports success, so onFinished runs once the cycle completes.
			return true;
		}
		@Override
		public void onFinished() {
			// Fills the adapters before the base class finishes the thread.
			TripDataScreen.this.onDataSet();
			super.onFinished();
		}
		@Override
		public void onFailure() {
			TripDataScreen.this.onDataSet();
			super.onFailure();
		}
	}
	
	class kmzDownloadThread extends AbsCommunicationThread {
		public kmzDownloadThread() {
			super(false);
		}
		@Override
		protected boolean runCycle() {
			// The syncer's result decides whether onFinished or onFailure runs, so kmzDownloaded
			// only follows a successful download.
			return ( ( MolBringapontActivity ) mIn ).getSyncer().downloadAndSaveKmz( mEntry.id.get().intValue(),  mEntry.kmzUrl.get() ); 
		}
		@Override
		public void onFinished() {
			super.onFinished();
			kmzDownloaded();
		}
		@Override
		public void onFailure() {
			// After a failed download, the start and map buttons stay disabled and no weather is
			// loaded.
			super.onFailure();
		}
	}
}
