/*
 * Drives the map screen for recording a ride and searching for places: it shares a tracker, a POI
 * drawer and a bicycle-point drawer with background services, mirrors their working state in local
 * flags, and pushes their updates onto the map and the statistics fields through one Handler. On
 * entry it wires the map, location checker and drawers to itself, may start tracking for a trip
 * sent in, and starts LoaderThread, whose finish calls onDataSet to build the county and city
 * spinners. fill lays out the panels, the service-selection icons and any trip or track file, and
 * run then ticks the clock once a second while tracking. Searches and venue lists leave the screen
 * through transport calls.
 */
package hu.jalbenex.bringapont.screen;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.google.android.maps.OverlayItem;

import ds.framework.Global;
import ds.framework.app.InterfaceScreenActivity;
import ds.framework.common.Common;
import ds.framework.data.CursorEntry;
import ds.framework.data.CursorEntryList;
import ds.framework.datatypes.Transport;
import ds.framework.datatypes.WBoolean;
import ds.framework.datatypes.WInteger;
import ds.framework.datatypes.WString;
import ds.framework.io.LocationChecker;
import ds.framework.screen.Screen;
import ds.framework.template.FCheckBox;
import ds.framework.template.FSpinner;
import ds.framework.template.Template;
import ds.framework.template.Template.TItem;

import hu.jalbenex.bringapont.BringaPontDrawerService;
import hu.jalbenex.bringapont.MolBringapontActivity;
import hu.jalbenex.bringapont.POIDrawerService;
import hu.jalbenex.bringapont.R;
import hu.jalbenex.bringapont.TrackerService;
import hu.jalbenex.bringapont.data.AbsTripListLoader;
import hu.jalbenex.bringapont.data.CityListLoader;
import hu.jalbenex.bringapont.data.CountyListLoader;
import hu.jalbenex.bringapont.io.AbsCommunicationThread;
import hu.jalbenex.bringapont.map.BringaPontDrawer;
import hu.jalbenex.bringapont.map.MapService;
import hu.jalbenex.bringapont.map.NavigationDataSet;
import hu.jalbenex.bringapont.map.POIDrawer;
import hu.jalbenex.bringapont.map.Placemark;
import hu.jalbenex.bringapont.map.Tracker;
import hu.jalbenex.bringapont.map.TripMap;
import hu.jalbenex.bringapont.social.ABSService;
import hu.jalbenex.bringapont.social.Foursquare;
import hu.jalbenex.bringapont.social.Social;
import hu.jalbenex.bringapont.vos.TrackData;
import hu.jalbenex.bringapont.widget.SearchPanelWidget;
import hu.jalbenex.bringapont.widget.TrackPanelWidget;

import java.util.ArrayList;

public class MapTrackScreen extends Screen implements Runnable, WithJobInterface, Tracker.TrackerOwnerInterface, TripMap.MapViewOwnerInterface, POIDrawer.POIDrawerOwnerInterface, BringaPontDrawer.BringaPontDrawerOwnerInterface, ABSService.OnGetVenuesListener, LocationChecker.OnLocationChangedListener {
	
	/**
	 * Mirrors mTracker.isWorking(); the toggle methods refuse to act while the two disagree.
	 */
	protected boolean mIsTracking;
	private Tracker mTracker;

	public POIDrawer mPOIDrawer;
	protected boolean mIsPOIDrawing;

	private BringaPontDrawer mBringaPontDrawer;
	protected boolean mIsBringaPontDrawing;

	/**
	 * True after stopTracking kept a track long enough to save, so the next startTracking counts
	 * as a resume and leaves the start time alone.
	 */
	protected boolean mPaused;
	/**
	 * Time of the last stop through toggleTracking, passed to the tracker by trackContinue.
	 */
	private long mLastStopTime;

	// an information field of tracking
	private final WString mAltitudeDiff = new WString("0");
	private final WString mTrackTime = new WString("00:00:00");
	private final WString mAvgSpeed = new WString("0.0");
	private final WString mMaxSpeed = new WString("0.0");
	private final WString mTrackDistance = new WString("0.00");
	
	/**
	 * Lock taken both by the track button and by onTrackerInformationChanged, so toggling and time
	 * updates do not interleave.
	 */
	private Object mTimeSemaphore = new Object();

	private final WString mCity = new WString();
	private final WString mCounty = new WString();
	private final WBoolean mUseGps = new WBoolean();
	private final WBoolean mIsServicesVisible = new WBoolean();

	private final FCheckBox<Boolean> mGpsCheckbox = new FCheckBox<Boolean>( mUseGps, true, false ); 
	/**
	 * Shared with the city spinner listeners, which index it by position; the county listener
	 * replaces it when the county changes.
	 */
	private String[] mCities ;
	
	private FSpinner<String> mCitiesSpinner ;
	private FSpinner<String> mCountiesSpinner ;

	/**
	 * Kept so a county change can swap in a new city spinner and refill it by its "cities_spinner"
	 * key.
	 */
	private Template.TItem mCitySpinnerTemplateItem;
	
	private final WInteger mCountyOverlayColor = new WInteger(); 
	private final WInteger mGpsOverlayColor = new WInteger(); 
	private final WInteger mTrackBtnResource = new WInteger();

	/**
	 * Name of the trip or track file to draw; while null, fill removes any trip from the map.
	 */
	private String mTripFileName;
	/**
	 * Set once the file has been drawn so later fills skip reloading it; onTransport clears it for
	 * each new transport.
	 */
	private boolean mTripShown;
	/**
	 * True for a recorded track (track directory), false for a trip (trip directory with its
	 * sights and bicycle points).
	 */
	private boolean isTrack;
	/**
	 * Set only by a trip from "trip_menu_group"; enter then starts tracking once and clears it.
	 */
	private boolean isTrackingNeeded;
	
	private ArrayList< CursorEntry > mSightsEntries;
	private ArrayList< CursorEntry > mBringapontsEntries;
	
	private Handler mHandler ;
	
	public MapTrackScreen(InterfaceScreenActivity in) {
		super(in, R.layout.map_track);
		mForcedClearOnLeave  = true ;
		// Created in the constructor, so every Runnable posted through it runs on the thread that
		// built the screen.
		mHandler = new Handler();
		if ( getContext() != null && mLocationChecker == null ) {
			mLocationChecker = new LocationChecker(getContext());
		}
		mLoader = new LoaderThread();
		mCountyList = new CursorEntryList();
		mCityList = new CursorEntryList();
	}

	@Override
	public boolean onTransport(String sender, Object object) {
		ensureTracker();
		ensurePOIDrawer();
		ensureBringaPontDrawer();
		mTripShown = false;
		isTrackingNeeded = false;
		if( object != null ) {
			if( object instanceof TripDataScreen.TripClass &&  sender.equals( "trip_menu_group" ) ) {
				mTracker.sender = ( (AbsTripListLoader.CursorTripEntry)((TripDataScreen.TripClass)object).tripEntry ).sender.get();
				mTracker.sentDate = "2012-04-06"; 
				mTripFileName = ( (AbsTripListLoader.CursorTripEntry)((TripDataScreen.TripClass)object).tripEntry ).tripFileName.get();
				mSightsEntries = ((TripDataScreen.TripClass)object).sightEntries;
				mBringapontsEntries = ((TripDataScreen.TripClass)object).bringapontEntries;
				isTrackingNeeded = true;
				isTrack = false;
			} else if( object instanceof TrackData ) {
				mTracker.sender = ( (TrackData)object ).sender;
				mTracker.sentDate = "2012-04-06";
				// The track name comes without an extension, so "abc" becomes "abc.kmz".
				mTripFileName = ((TrackData)object).kmzFileName+".kmz";
				isTrack = true;
			}
		}
		return super.onTransport(sender, object); 
	}

	@Override
	protected TItem[] defineTemplate() {
		return new TItem[] {
				new TItem(R.id.tv_track_altitude_diff, mAltitudeDiff),
				new TItem(R.id.tv_track_avg_speed, mAvgSpeed),
				new TItem(R.id.tv_track_max_speed, mMaxSpeed),
				new TItem(R.id.tv_track_time, mTrackTime,  Template.TEXT, "time" ),
				new TItem(R.id.tv_track_distance, mTrackDistance),
				new TItem(R.id.track_panel, true, Template.FIX_TILE_MODE), 
				new TItem(R.id.btn_track, mTrackBtnResource, Template.IMAGE, "track_button"),
				new TItem(R.id.btn_track, new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						synchronized (mTimeSemaphore) {
							// A false result means the local flag and the tracker disagree, and
							// the click is ignored.
							if( !toggleTracking( TOGGLE ) ) {
								return ;
							}
						}
					}
				}),
				mCitySpinnerTemplateItem = new TItem(R.id.sp_city, mCitiesSpinner, Template.FIELD_SPINNER, "cities_spinner" ),
				new TItem(R.id.sp_county, mCountiesSpinner, Template.FIELD_SPINNER, "counties_spinner"),
				new TItem(R.id.chk_gps, mGpsCheckbox, Template.FIELD_CHECKBOX),
				new TItem(R.id.overlay_county, mCountyOverlayColor, Template.BACKGROUND_COLOR, "county_overlay"),
				new TItem(R.id.gps_county, mGpsOverlayColor, Template.BACKGROUND_COLOR, "gps_overlay"),
				new TItem(R.id.btn_search,  new OnClickListener() {
					@Override
					public void onClick(View v) {
						MapTrackScreen.this.search();
					}
				})
		};
	}

	private static final int TOGGLE = 0;
	private static final int TOGGLE_START = 1;
	private static final int TOGGLE_STOP = 2;

	/**
	 * Returns false without doing anything while mIsTracking and the tracker's state differ.
	 * TOGGLE flips the flag, while TOGGLE_START and TOGGLE_STOP return true without touching the
	 * service when the flag is already in the wanted state. Starting sends a ResultReceiver with
	 * the intent. When the service answers, the receiver hands it this screen's tracker and keeps
	 * the screen on. Stopping stops the service, records mLastStopTime and lets the screen turn
	 * off again.
	 */
	private boolean toggleTracking( int type ) {
		boolean result = true;
		if( mIsTracking != mTracker.isWorking() ) {
			result = false;
		} else {
			switch( type ) {
				case TOGGLE : { mIsTracking = !mIsTracking; } break;
				case TOGGLE_START : if( !mIsTracking ) { mIsTracking = true ; } else { return result; } break;
				case TOGGLE_STOP : if( mIsTracking ) { mIsTracking = false; } else { return result; } break;
				default : {}
			}
			Intent i = new Intent((Activity)mIn, TrackerService.class);
			if( mIsTracking ) {
				i.putExtra("return",
						new ResultReceiver(mHandler) {
						@Override
						protected void onReceiveResult(int resultCode, Bundle resultData) {
							TrackerService service = TrackerService.getServiceInstance();
							if( service != null ) {
								service.setTracker(mTracker);
								((Activity)mIn).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
							}
						}
					});
				((Activity)mIn).startService(i);
			} else {
				((Activity)mIn).stopService(i);
				mLastStopTime = Common.getCalendarTimeInMillisUTC();
				((Activity)mIn).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}	
		}
		return result;
	}
	
	/**
	 * Same toggle scheme as toggleTracking for the POI drawer service. A missing drawer or a state
	 * mismatch returns false. Stopping also clears the sights from the map.
	 */
	private boolean toggleSightPOIDrawing( int type ) {
		boolean result = true;
		if( mPOIDrawer != null ) { 
			if( mIsPOIDrawing != mPOIDrawer.isWorking() ) {
				result = false;
			} else {
				switch( type ) {
					case TOGGLE : { mIsPOIDrawing = !mIsPOIDrawing; } break;
					case TOGGLE_START : if( !mIsPOIDrawing ) { mIsPOIDrawing = true ; } else { return result; } break;
					case TOGGLE_STOP : if( mIsPOIDrawing ) { mIsPOIDrawing = false; } else { return result; } break;
					default : {}
				}
				Intent intentPOIDrawer = new Intent((Activity)mIn, POIDrawerService.class);
				if( mIsPOIDrawing ) {
					intentPOIDrawer.putExtra("return",
							new ResultReceiver(mHandler) {
							@Override
							protected void onReceiveResult(int resultCode, Bundle resultData) {
								POIDrawerService service = POIDrawerService.getServiceInstance();
								if( service != null ) {
									service.setPOIDrawer(mPOIDrawer);
								}
							}
						});
					((Activity)mIn).startService(intentPOIDrawer);
				} else {
					((Activity)mIn).stopService(intentPOIDrawer);
					TripMap mapView = ((MolBringapontActivity) mIn).getMapView();
					if( mapView != null ) {
						mapView.removeSights();
					}
				}
			}
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Same toggle scheme for the bicycle-point drawer service. Stopping removes the bicycle points
	 * from the map.
	 */
	private boolean toggleBringaPontPOIDrawing( int type ) {
		boolean result = true;
		if( mBringaPontDrawer != null ) {
			if( mIsBringaPontDrawing != mBringaPontDrawer.isWorking() ) {
				result = false;
			} else {
				switch( type ) {
					case TOGGLE : { mIsBringaPontDrawing = !mIsBringaPontDrawing; } break;
					case TOGGLE_START : if( !mIsBringaPontDrawing ) { mIsBringaPontDrawing = true ; } else { return result; } break;
					case TOGGLE_STOP : if( mIsBringaPontDrawing ) { mIsBringaPontDrawing = false; } else { return result; } break;
					default : {}
				}
				Intent intentBringaPontDrawer = new Intent((Activity)mIn, BringaPontDrawerService.class);
				if( mIsBringaPontDrawing ) {
					intentBringaPontDrawer.putExtra("return",
							new ResultReceiver(mHandler) {
							@Override
							protected void onReceiveResult(int resultCode, Bundle resultData) {
								BringaPontDrawerService service = BringaPontDrawerService.getServiceInstance();
								if( service != null ) {
									service.setBringaPontDrawer(mBringaPontDrawer);
								}
							}
						});
					((Activity)mIn).startService(intentBringaPontDrawer);
				} else {
					((Activity)mIn).stopService(intentBringaPontDrawer);
					TripMap mapView = ((MolBringapontActivity) mIn).getMapView();
					if( mapView != null ) {
						mapView.removeBringaponts();
					}
				}
			}
		} else {
			result = false;
		}
		return result;
	}

	@Override
	public void enter() {
		// The shared objects are fetched or created before use, since the owner calls below
		// dereference them.
		ensureTracker();
		ensurePOIDrawer();
		ensureBringaPontDrawer();
		TripMap mapView = ((MolBringapontActivity) mIn).getMapView();
		if( mapView != null ) {
			mapView.setOwner(this);
		}
		// Sets the update frequency to 3000, in the LocationChecker's own unit.
		mLocationChecker.setUpdateFrequency(3000);
		mLocationChecker.setOnLocationChangedListener(this);
		mLocationChecker.start();
		mTracker.setOwner(getContext(),this);
		mPOIDrawer.setOwner( getContext(), this);
		mPOIDrawer.setUser( ((MolBringapontActivity) mIn).getAppUser() );
		mBringaPontDrawer.setOwner(getContext(), this );
		// The objects may already be working from an earlier visit, so their current data is
		// pushed to the fields and the map right away.
		if( mIsTracking ) {
			onTrackerInformationChanged();
		}
		if( mIsPOIDrawing ) {
			onSightPOIInformationChanged();
			onAccommodationPOIInformationChanged();
			onHospitalityPOIInformationChanged();
		}
		if( mIsBringaPontDrawing ) {
			onBringaPontInformationChanged();
		}
		// Starts tracking once for a trip, but not for a recorded track or when tracking is
		// already on.
		if( !mIsTracking && !isTrack && isTrackingNeeded ) {
			toggleTracking( TOGGLE_START );
			isTrackingNeeded = false;
		}
		// TOGGLE_START leaves already running drawers alone, so repeated entries do not restart
		// them.
		toggleSightPOIDrawing( TOGGLE_START );
		toggleBringaPontPOIDrawing( TOGGLE_START );
		
		// The loader is reset before start so each entry reloads the county and city lists; its
		// onFinished calls onDataSet. The flag set by the last leave is cleared first.
		leave = false;
		mLoader.reset();
		mLoader.start();
		super.enter();
	}

	@Override
	public void leave() {
		if( mTracker != null ) {
			// Detaches only this screen; the tracker object stays referenced in mTracker and is
			// not stopped.
			mTracker.setOwner(null, null );
		}
		mLocationChecker.stop();
		if( mLoader != null ) {
			// The leave flag lets runCycle skip the remaining loads once the screen is left.
			mLoader.requestInterrupt();
			leave = true;
		}
		super.leave();
	}

	private String[] mServicesHUStringResourceArray;
	private WBoolean[] mIsServicesSelected;
	
	private TypedArray mServiceIcons ;
	@Override
	public void setData() {
		mServicesHUStringResourceArray = getContext().getResources().getStringArray( R.array.service_names_hu ); 
		// One selection flag per service name, index-aligned with the names and the service_icons
		// array.
		mIsServicesSelected = new WBoolean[ mServicesHUStringResourceArray.length ];
		for( int i = 0; i < mServicesHUStringResourceArray.length; i++ ) {
			mIsServicesSelected[i] = new WBoolean();
		}
		mServiceIcons = getContext().getResources().obtainTypedArray( R.array.service_icons ); 
		// The button image follows the tracking state, which may still be on from an earlier
		// visit.
		mTrackBtnResource.set( mIsTracking?R.drawable.track_pause_btn:R.drawable.track_start_btn );
		super.setData();
	}
	
	private volatile boolean leave = false;
	@Override
	public void onDataSet() {
		// A trip or track shown on the map keeps the map on it.
		if( mLastKnownLocation != null && !mIsTracking && mTripFileName == null ) {
			showPosition( mLastKnownLocation );
		}
		// County titles are trimmed before they become spinner entries.
		final String[] counties = new String[mCountyList.size()] ;
		int i = 0;
		for( CursorEntry county : mCountyList ) { 
			counties[i++] = ((CountyListLoader.CursorCountyEntry)county).title.get().trim();
		}
		mCities = new String[mCityList.size()] ;
		i = 0;
		for( CursorEntry city : mCityList ) { 
			mCities[i++] = ((CityListLoader.CursorCityEntry)city).title.get().trim();
		}
		// With an empty city list the index fails, the exception is swallowed and mCity keeps its
		// old value.
		try { mCity.set(mCities[0] ); } catch( Exception ex ) {}
		mCitiesSpinner = new FSpinner<String>( mCity, mCities, mCities ); 
		mCitiesSpinner.setOnItemSelectedListener( new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView< ? > parent, View view, int pos, long id) {
				// saveForm runs before the new value is set, so the other fields' current values
				// are stored first.
				MapTrackScreen.this.saveForm();
				MapTrackScreen.this.mCity.set(mCities[pos]);
			}
			
			@Override
			public void onNothingSelected(AdapterView< ? > parent) {}
		} );
		
		mCountiesSpinner = new FSpinner<String>( mCounty, counties, counties ); 
		mCountiesSpinner.setOnItemSelectedListener( new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView< ? > parent, View view, int pos, long id) {
				// Picking a county reloads its cities synchronously on this listener's thread. It
				// then builds a new city spinner with its own listener and refills the
				// "cities_spinner" item. An empty mCounty loads the list with no county filter.
				MapTrackScreen.this.saveForm();
				MapTrackScreen.this.mCounty.set(counties[pos]);
				CursorEntryList cityList = new CursorEntryList();
				CityListLoader clf = new CityListLoader();
				if( !MapTrackScreen.this.mCounty.isEmpty() ) {
					clf.setCounty(MapTrackScreen.this.mCounty.get());
				}
				clf.loadList(cityList);
				mCities = new String[cityList.size()] ;
				int i = 0;
				for( CursorEntry city : cityList ) { 
					mCities[i++] = ((CityListLoader.CursorCityEntry)city).title.get();
				}
				try { mCity.set(mCities[0] ); } catch( Exception ex ) {}
				mCitySpinnerTemplateItem.value = new FSpinner<String>( mCity, mCities, mCities );
				((FSpinner<String>)mCitySpinnerTemplateItem.value).setOnItemSelectedListener( new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView< ? > parent, View view, int pos, long id) {
						MapTrackScreen.this.saveForm();
						MapTrackScreen.this.mCity.set(mCities[pos]);
					}
					
					@Override
					public void onNothingSelected(AdapterView< ? > parent) {}
				} );
				MapTrackScreen.this.refillItem("cities_spinner");
			}
			
			@Override
			public void onNothingSelected(AdapterView< ? > parent) {}
		} );
		refresh();
		super.onDataSet();
	}

	@Override
	public void fill() {
		((TrackPanelWidget)findViewById(R.id.container_track_panel)).init();
		// The search panel is filled only while it has no children, so refills do not add its
		// content twice.
		if( ((SearchPanelWidget)findViewById(R.id.container_search_panel)).getChildCount() == 0 ) {
			((SearchPanelWidget)findViewById(R.id.container_search_panel)).init(R.drawable.search_panel_btn, inflate(R.layout.search_panel));
		}
		
		
		// Exactly one overlay gets the color: with GPS on it is the county overlay, with GPS off
		// the GPS overlay; the other is set to 0.
		mCountyOverlayColor.set( mUseGps.get()?Color.parseColor("#90FFFFFF"):0 );
		mGpsOverlayColor.set( mUseGps.get()?0:Color.parseColor("#90FFFFFF") );

		super.fill();

		((CheckBox)findViewById( R.id.chk_gps )).setOnCheckedChangeListener( new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Besides recoloring the overlays, the box enables the county and city spinners
				// only without GPS and the GPS slider only with it.
				MapTrackScreen.this.mCountyOverlayColor.set( isChecked?Color.parseColor("#90FFFFFF"):0 );
				MapTrackScreen.this.mGpsOverlayColor.set( isChecked?0:Color.parseColor("#90FFFFFF") );
				refillItem("gps_overlay");
				refillItem("county_overlay");
				
				MapTrackScreen.this.mUseGps.set( isChecked );
				findViewById(R.id.sp_county).setEnabled(!isChecked);
				findViewById(R.id.sp_city).setEnabled(!isChecked);
				findViewById(R.id.sk_gps).setEnabled(isChecked);
			}
		});

		((Button)findViewById( R.id.btn_services )).setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each click flips the panel's visibility and then rebuilds every service icon
				// from scratch, starting with an empty container.
				if( mIsServicesVisible.get() ) {
					findViewById( R.id.container_services ).setVisibility( View.GONE );
					mIsServicesVisible.set( false );
				} else {
					findViewById( R.id.container_services ).setVisibility( View.VISIBLE );
					mIsServicesVisible.set( true );
				}
				ViewGroup container = (ViewGroup)findViewById(R.id.container_service_icons);
				Common.removeAllViewsRec(container);
				int num = 0;
				for( int i = 0; i < mServicesHUStringResourceArray.length; i++ ) {
					final int pos = i;
					{
						View view = inflate( R.layout.search_widget_service_item, container);
						RelativeLayout.LayoutParams lp = ((RelativeLayout.LayoutParams)((SearchPanelWidget)findViewById(R.id.container_search_panel)).mContentView.getLayoutParams() );
						int lpw = lp.width;
						// The panel content width less 65 dip, divided into three. Width 600 with
						// a multiplier of 1.5 gives (int)502.5 = 502, then 502 / 3 = 167.
						view.getLayoutParams().width = (int)(lpw-65 * Global.getDipMultiplier())/3;
						// Each item gets its own Template, with an id from 0x1100 upward by item
						// index.
						final Template template = new Template( MapTrackScreen.this, 0x1100 + num );
						template.setRoot(view);
						template.setItems( new TItem[] {
								new TItem( R.id.iv_icon,  mServiceIcons.getResourceId( i, 0 )),
								new TItem( R.id.iv_icon, new OnClickListener() {
									@Override
									public void onClick(View view) {
										// Flips this service's flag and refills only this item's
										// template so its checked mark updates.
										mIsServicesSelected[pos].set(!mIsServicesSelected[pos].get());
										template.fill();
									}
								}),
								new TItem( R.id.tv_service,  mServicesHUStringResourceArray[i] ),
								new TItem( R.id.iv_checked_state,  mIsServicesSelected[i], Template.VISIBLE  )
						});
						template.fill();
						container.addView(view);
						num++;
					}
				}
			}
		});
		
		// The box is set here with the parts it enables, as the spinners' listeners save the form
		// while it is shown, before the box would get its value.
		((CheckBox)findViewById( R.id.chk_gps )).setChecked(mUseGps.get());
		findViewById(R.id.sp_county).setEnabled(!mUseGps.get());
		findViewById(R.id.sp_city).setEnabled(!mUseGps.get());
		findViewById(R.id.sk_gps).setEnabled(mUseGps.get());

		
		final TripMap mapView = ((MolBringapontActivity) mIn).getMapView();
		if( mapView != null ) {
			if( mTripFileName == null ) {
				mapView.removeTrip();
			} else if( !mTripShown ) {
				// The KMZ file is read on a new thread. For a trip, the map updates are posted to
				// mHandler, which shows the trip's own sights and bicycle points and hides the
				// hospitality and accommodation layers. A track is set directly from that thread.
				new Thread() {
					@Override
					public void run() {
						if( !isTrack ) {
							final NavigationDataSet navSet = MapService.getNavigationDataSetFromFile(TrackData.getKmzTripDirName(getContext())+"/"+mTripFileName, getContext(), false );
							mHandler.post( new Runnable() {
								@Override
								public void run() {
									mapView.setTrip(navSet);
									mapView.setSights(mSightsEntries, true);
									mapView.setBringaponts(mBringapontsEntries, true);
									mapView.removeHospitalities();
									mapView.removeAccommodations();
								}
							} );
						} else {
							mapView.setTrip(MapService.getNavigationDataSetFromFile(TrackData.getKmzTrackDirName(getContext())+"/"+mTripFileName, getContext(), false ) );
						}
						mTripShown = true;
					}
				}.start();
			}
		}
		// Starts the one-second clock if tracking is on and the screen is shown.
		run();
	}

	/**
	 * Reuses the tracker held by a running TrackerService and gives the service a new one if it
	 * has none; with no service the tracker is local until toggleTracking hands it over.
	 * mIsTracking is re-synced on every call.
	 */
	private void ensureTracker() {
		if( mTracker == null ) {
			TrackerService service = TrackerService.getServiceInstance();
			if( service != null ) {
				mTracker = service.getTracker();
				if( mTracker == null ) {
					mTracker = new Tracker();
					service.setTracker( mTracker );
				}
			} else {
				mTracker = new Tracker();
			}
		}
		mIsTracking = mTracker.isWorking();
	}
	
	/**
	 * Same reuse rule as ensureTracker, for the POI drawer service.
	 */
	private void ensurePOIDrawer() {
		if( mPOIDrawer == null ) {
			POIDrawerService service = POIDrawerService.getServiceInstance();
			if( service != null ) {
				mPOIDrawer = service.getPOIDrawer();
				if( mPOIDrawer == null ) {
					mPOIDrawer = new POIDrawer();
					service.setPOIDrawer( mPOIDrawer );
				}
			} else {
				mPOIDrawer = new POIDrawer();
			}
		}
		mIsPOIDrawing = mPOIDrawer.isWorking();
	}
	
	/**
	 * Same reuse rule as ensureTracker, for the bicycle-point drawer service.
	 */
	private void ensureBringaPontDrawer() {
		if( mBringaPontDrawer == null ) {
			BringaPontDrawerService service = BringaPontDrawerService.getServiceInstance();
			if( service != null ) {
				mBringaPontDrawer = service.getBringaPontDrawer();
				if( mBringaPontDrawer == null ) {
					mBringaPontDrawer = new BringaPontDrawer();
					service.setBringaPontDrawer( mBringaPontDrawer );
				}
			} else {
				mBringaPontDrawer = new BringaPontDrawer();
			}
		}
		mIsBringaPontDrawing = mBringaPontDrawer.isWorking();
	}
	
	class LoaderThread extends AbsCommunicationThread {

		public LoaderThread() {
			super(false);
		}
		
		
		@Override
		protected boolean runCycle() {
			boolean result = false;
			// Each load step is guarded by the leave flag, so a screen left mid-cycle stops early
			// and the cycle returns false.
			if( !leave ) {
				// Stores the forced location so onDataSet can center the map on it.
				mLastKnownLocation = mLocationChecker.getLocationForced();
				
				new CountyListLoader().loadList(mCountyList);
				if( !leave ) {
					final String[] counties = new String[mCountyList.size()] ;
					int i = 0;
					for( CursorEntry county : mCountyList ) { 
						counties[i++] = ((CountyListLoader.CursorCountyEntry)county).title.get().trim();
					}
				
					// The first county becomes the selection, and its cities are loaded into
					// mCityList; with no counties mCounty keeps its value.
					try { mCounty.set(counties[0] ); } catch( Exception ex ) {}
					CityListLoader clf = new CityListLoader();
					if( !mCounty.isEmpty() ) {
						clf.setCounty(mCounty.get());
					}
					clf.loadList(mCityList);
					result = true;
				}
			}
			return result;
		}
		
		@Override
		public void onFinished() {
			// The lists filled by runCycle are turned into spinners here.
			onDataSet();
			super.onFinished();
		}
	}
	
	/**
	 * Payload for a GPS search: coordinates, radius and the screen's service selection flags.
	 */
	class SearchByGpsParameters {
		double lon;
		double lat;
		Integer radius;
		WBoolean[] isServiceSelected;
		public SearchByGpsParameters( double lon, double lat, Integer radius, WBoolean[] isServiceSelected ) {
			this.lon = lon;
			this.lat = lat;
			this.radius = radius;
			this.isServiceSelected = isServiceSelected;
		}
	}

	/**
	 * Payload for a search by city and county with the same selection flags.
	 */
	class SearchByCityParameters {
		String city;
		String county;
		WBoolean[] isServiceSelected;
		public SearchByCityParameters( String city, String county, WBoolean[] isServiceSelected ) {
			this.city = city;
			this.county = county;
			this.isServiceSelected = isServiceSelected;
		}
	}

	private void search() {
		// Writes the checkbox and spinner values into mUseGps, mCity and mCounty before they are
		// read.
		saveForm();
		Integer rad = 0 ;
		if( mUseGps.get() ) {
			// The radius is 200 plus the slider position, so progress 300 gives 500.
			rad = 200 + ((SeekBar)findViewById( R.id.sk_gps )).getProgress();
			// A GPS search without a known location shows an error; a ride being recorded is kept.
			if( mLastKnownLocation == null ) {
				showTrackError(R.string.error_no_valid_gps_coord);
				if( !mIsTracking ) trackCancel();	
			} else {
				transport("search_result_group", new SearchByGpsParameters( mLastKnownLocation.getLongitude(), mLastKnownLocation.getLatitude(), rad, mIsServicesSelected ) );
			}
		} else {
			transport("search_result_group", new SearchByCityParameters( mCity.get(), mCounty.get(), mIsServicesSelected ) );
		}
	}

	/**
	 * Method to be called when tracker tells of information change
	 */
	@Override
	public void onTrackerInformationChanged() {
		if (mTracker != null) {
			// Altitude is shown as is; the speeds are formatted with the argument 1.
			mAltitudeDiff.set(String.valueOf(mTracker.altitudeDiff));

			mAvgSpeed.set( Common.formatNumber(mTracker.avgSpeed, 1));

			mMaxSpeed.set( Common.formatNumber(mTracker.maxSpeed, 1));

			synchronized (mTimeSemaphore) {
				// A start time of 0 means no tracking has begun, so the clock shows zeros.
				if( mTracker.getStartTime() != 0 ) {
					setTime();
				} else {
					mTrackTime.set( "00:00:00" );
				}
			}
			
			// Converts distance by dividing by 1000 before formatting, so 12345 is passed as
			// 12.345.
			mTrackDistance.set( Common.formatNumber(mTracker.distance/1000.0f, 1));

			// The refill is posted through mHandler so it runs on the handler's thread whatever
			// thread called this.
			mHandler.post( new Runnable() {
				
				@Override
				public void run() {
					refill();
				}
			} );
			
			if( mTrackVisible ) {
				final TripMap mapView = ((MolBringapontActivity) mIn).getMapView();
				if( mapView != null ) {
					final NavigationDataSet navigationDataset = new NavigationDataSet();
					
					// The route is rebuilt from every location the tracker holds, as one
					// placemark, and replaces the track on the map.
					String coordsList = mTracker.getCoordsListString(mTracker.locations);
					Placemark placemark = new Placemark();
					placemark.setCoordinates(coordsList);
					navigationDataset.setRoutePlacemark(placemark);
					
					mapView.setTrack( navigationDataset );				
				}
			}
		}
	}

	@Override
	public void onSightPOIInformationChanged() {
		if( mPOIDrawer!= null) {
			final TripMap mapView = ((MolBringapontActivity) mIn).getMapView();
			if( mapView != null ) {
				@SuppressWarnings("unchecked")
				final ArrayList<CursorEntry> poiList = (ArrayList<CursorEntry>)mPOIDrawer.getSightPOIArrayList().clone();
				new Thread() {
					@Override
					public void run() {
						mapView.setSights(poiList, true);
					}
				}.start();
			}
		}
	}
	
	@Override
	public void onAccommodationPOIInformationChanged() {
		if( mPOIDrawer!= null) {
			final TripMap mapView = ((MolBringapontActivity) mIn).getMapView();
			if( mapView != null ) {
				@SuppressWarnings("unchecked")
				final ArrayList<CursorEntry> poiList = (ArrayList<CursorEntry>)mPOIDrawer.getAccommodationPOIArrayList().clone();
				new Thread() {
					@Override
					public void run() {
						mapView.setAccommodations(poiList, true);
					}
				}.start();
			}
		}
	}
	
	@Override
	public void onHospitalityPOIInformationChanged() {
		if( mPOIDrawer!= null) {
			final TripMap mapView = ((MolBringapontActivity) mIn).getMapView();
			if( mapView != null ) {
				@SuppressWarnings("unchecked")
				final ArrayList<CursorEntry> poiList = (ArrayList<CursorEntry>)mPOIDrawer.getHospitalityPOIArrayList().clone();
				new Thread() {
					@Override
					public void run() {
						mapView.setHospitalities(poiList, true);
					}
				}.start();
			}
		}
	}
	
	@Override
	public void onBringaPontInformationChanged() {
		if( mBringaPontDrawer != null ) {
			final TripMap mapView = ((MolBringapontActivity) mIn).getMapView();
			if( mapView != null ) {
				@SuppressWarnings("unchecked")
				final ArrayList<CursorEntry> bringaPontList = (ArrayList<CursorEntry>)mBringaPontDrawer.getBringaPontArrayList().clone();
				new Thread() {
					@Override
					public void run() {
						mapView.setBringaponts(bringaPontList, true);
					}
				}.start();
			}
		}
	}

	private Location mLastKnownLocation;
	private LocationChecker mLocationChecker ;
	@Override
	public void onLocationChanged(Location loc) {
		// The map follows the position only when not tracking; the location is stored either way
		// for searches and onDataSet.
		if( !mIsTracking ) {
			showPosition( loc );
		}
		mLastKnownLocation = loc;
	}
	
	private void showPosition( Location loc ) {
		TripMap mapView = ((MolBringapontActivity) mIn).getMapView();
		if( mapView != null ) {
			mapView.zoomToPosition( loc );
		}
	}

	@Override
	public void removePOIsFromMap(int category) {
		TripMap mapView = ((MolBringapontActivity) mIn).getMapView();
		// Categories other than the three POIDrawer types leave the map unchanged.
		switch(category) {
			case POIDrawer.TYPE_SIGHT : mapView.removeSights(); break;
			case POIDrawer.TYPE_ACCOMMODATION : mapView.removeAccommodations(); break;
			case POIDrawer.TYPE_HOSPITALITY : mapView.removeHospitalities(); break;
		}
	}

	private boolean mTrackVisible = true;
	private final LoaderThread mLoader;
	private final CursorEntryList mCountyList;
	private final CursorEntryList mCityList;
	
	@Override
	public void run() {
		if( mIsTracking && isShown() ) {
			try {
				setTime();
				refillItem("time");
				mHandler.postDelayed( this, 1000 );
			} catch( Exception ex ) { }
		}
	}

	private void setTime() {
		int trackTime = 0;
		if( mTracker.getStartTime() != 0 ) {
			// Whole seconds since the tracker's start, e.g. a start 90500 ms ago gives 90.
			trackTime = (int)((Common.getCalendarTimeInMillisUTC()-mTracker.getStartTime())/1000);
		}
		mTrackTime.set( TrackData.getElapsedTimeString( trackTime ) );
	}
	
	/**
	 * Starts tracking again if it is off, then tells the tracker to pause with the last stop time.
	 */
	public void trackContinue() {
		if( !mIsTracking ) {
			toggleTracking( TOGGLE_START );
		}
		mTracker.setPause( true, mLastStopTime );
	}
	
	/**
	 * Drops the recorded data and clears the clock and the pause state.
	 */
	public void trackCancel() {
		mTracker.reset();
		mTrackTime.set( "00:00:00" );
		refillItem("time");
		mTracker.setPause( false, 0 );
	}
	
	/**
	 * When logged in, the track is saved at once. Otherwise the first call records the "save" job
	 * and opens a login dialog. The call from actOnJob then finds mJob set and saves without a
	 * login check.
	 */
	public void trackSave() {
		if( ((MolBringapontActivity)mIn).getAppUser().isLogged() ) {
			saveTrack();
			mTrackTime.set( "00:00:00" );
			mTracker.setPause( false, 0 );
			refillItem("time");
		} else {
			if( mJob == null ) {
				mJob = "save";
				LoginDialog dialog = new LoginDialog((MolBringapontActivity)mIn);
				dialog.setOpener(this);
				dialog.show();
			} else {
				saveTrack();
				mTrackTime.set( "00:00:00" );
				refillItem("time");
			}
		}
	}

	private String mJob = null ;

	@Override
	public void actOnJob() {
		// mJob is cleared only after trackSave, so that inner call still sees the pending job.
		if( mJob != null ) {
			trackSave();
			mJob = null;
		}
	}
	
	public boolean checkTrack() {
		// A track needs at least 3 locations to be kept; 2 fails.
		return mTracker.getTrackData().numberOfLocations >= 3;
	}

	public void saveTrack() {
		// The track data is handed to the activity before the tracker is reset.
		saveLastTrack();
		mTracker.reset();
	}

	@Override
	public void showTrackError(int textId) {
		toastMessage( textId );
	}

	public boolean isTracking() {
		return mTracker != null && mTracker.isWorking() && mIsTracking;
	}

	public void saveLastTrack() {
		MolBringapontActivity bringa = ((MolBringapontActivity)mIn);
		bringa.addAndSaveTrackData(mTracker.getTrackData());
	}

	@Override
	public void startTracking() {
		mIsTracking = true;
		// Outside a resume, the lock field is replaced with the current time.
		if( !mPaused ) {
			mTimeSemaphore = Common.getCalendarTimeInMillisUTC();
		}
		mPaused = false;
		mTrackBtnResource.set( R.drawable.track_pause_btn );
		refillItem("track_button");
		// Restarts the one-second clock now that tracking is on.
		run();
	}

	@Override
	public void stopTracking( boolean disconnected ) {
		mIsTracking = false;
		mTrackBtnResource.set( R.drawable.track_start_btn );
		refillItem("track_button");
		// A track long enough to keep opens the finished dialog and marks a pause. A shorter one
		// is discarded, with an error only when the stop was not a disconnection.
		if( checkTrack() ) {
			mPaused = true;
			MapTrackFinishedDialog dialog = new MapTrackFinishedDialog((MolBringapontActivity)mIn);
			dialog.setOpener(this);
			dialog.show();
		} else {
			if( !disconnected ) {
				showTrackError( R.string.error_not_enough_track_location );	
			}
			trackCancel();
		}
		run();
	}

	@Override
	public Handler getHandlerForTracker() {
		return mHandler;
	}

	@Override
	public Handler getHandlerForPOIDrawer() {
		return mHandler;
	}
	
	@Override
	public Handler getHandlerForBringaPontDrawer() {
		return mHandler;
	}
	
	@Override
	public void showDialog(OverlayItem item, int category) {
		// Category 0 opens the bicycle-point dialog, 1 to 3 the sight dialog; other categories
		// open nothing.
		switch( category ) {
			case 0 : {
				BringapontDialog bringapontDialog = new BringapontDialog( (MolBringapontActivity)mIn );
				bringapontDialog.setOpener(this);
				bringapontDialog.setBringapont(item);
				bringapontDialog.show();
			} break;

			case 1 :
			case 2 :
			case 3 : {
				SightDialog sightDialog = new SightDialog( (MolBringapontActivity)mIn );
				sightDialog.setOpener(this);
				sightDialog.setSight(item);
				sightDialog.show();
			} break;
		}
		
	}

	private Social mSocial;
	private ArrayList<Foursquare.Venue> mVenuesArrayList;

	public void showVenuesList() {
		mSocial = new Social(this);
		// Needs the POI drawer service running with a location; without one nothing is asked.
		POIDrawerService service = POIDrawerService.getServiceInstance();
		Location loc = service == null || service.getPOIDrawer() == null ? null : service.getPOIDrawer().myLocation;
		if( loc == null ) {
			toastMessage( R.string.error_no_valid_gps_coord );
			return;
		}
		// The listener is set on the current service right after the request.
		Social.ToVenues param = new Social.ToVenues( 123112 );
		param.lat.set(loc.getLatitude());
		param.lng.set(loc.getLongitude());
		mSocial.getVenues(param);
		mSocial.mCurrentService.setGetVenuesListener( this );
	}
	
	@Override
	public void onGetVenues() {
		if( mSocial != null ) {
			mVenuesArrayList= ((Foursquare)mSocial.mCurrentService).getVenuesArrayList();
			// The fetched venues go to the "foursquare_list" receiver.
			transport( new Transport( "foursquare_list", mVenuesArrayList ));
		}
	}

	@Override
	public void onGetVenuesFailure() {		
	}

}
