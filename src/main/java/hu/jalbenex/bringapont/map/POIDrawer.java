/*
 * Keeps three categories of points of interest (type codes 0 to 2) near the device's position and
 * tells an owner when they change. start() sets up the LocationChecker, loaders and lists, then
 * launches one background thread for each category the User enables. Each thread loads that
 * category's full list once under its own lock, filters it to entries within 1000 m of myLocation,
 * publishes a fresh ArrayList and posts an owner callback through the owner's Handler.
 * onLocationChanged and refresh() relaunch the threads, and stop() drops the loaders and clears
 * the lists. setOwner with a non-null Context and setUser must be called before start().
 */
package hu.jalbenex.bringapont.map;

import android.content.Context;
import android.location.Location;
import android.os.Handler;

import ds.framework.data.CursorEntry;
import ds.framework.data.CursorEntryList;
import ds.framework.io.LocationChecker;

import hu.jalbenex.bringapont.data.SightListLoaderForPOI;
import hu.jalbenex.bringapont.vos.User;

import java.util.ArrayList;

public class POIDrawer implements LocationChecker.OnLocationChangedListener {

	/**
	 * Position used for filtering; it is read from the checker in start and replaced by
	 * onLocationChanged only after a large enough move.
	 */
	public Location myLocation;
	
	private POIDrawerOwnerInterface mOwner;
	
	/**
	 * Guards mOwner: post(), isWorking and every posted owner callback take it, so the owner
	 * cannot be swapped in the middle of a call.
	 */
	private Object semaphore = new Object();
	
	/**
	 * Each category has its own lock, which runs its refresh threads one at a time and keeps them
	 * apart from the matching block in stop().
	 */
	private Object refreshSightPOIsSemaphore = new Object();

	private Object refreshAccommodationPOIsSemaphore = new Object();
	
	private Object refreshHospitalityPOIsSemaphore = new Object();

	/**
	 * Codes passed to removePOIsFromMap; isInArea is given a different numbering (1 to 3).
	 */
	public static final int TYPE_SIGHT = 0;
	public static final int TYPE_ACCOMMODATION = 1;
	public static final int TYPE_HOSPITALITY = 2;
	
	/**
	 * Read by start, onLocationChanged and refresh to pick categories, so it must be set before
	 * start() or those reads throw NullPointerException.
	 */
	User mUser;
	
	public LocationChecker mLocationChecker;
	
	SightListLoaderForPOI mSightListLoader;
	SightListLoaderForPOI mAccommodationListLoader;
	SightListLoaderForPOI mHospitalityListLoader;
	
	/**
	 * The All lists hold every loaded entry of a category and are loaded only while empty; the
	 * Actual lists hold the entries in range of the last filtered position.
	 */
	CursorEntryList mAllSightList;
	CursorEntryList mActualSightList;
	CursorEntryList mAllAccommodationList;
	CursorEntryList mActualAccommodationList;
	CursorEntryList mAllHospitalityList;
	CursorEntryList mActualHospitalityList;
	
	/**
	 * Published snapshots returned by the getters; refreshes replace these references and do not
	 * mutate them.
	 */
	ArrayList<CursorEntry> mSightPOIArrayList;
	ArrayList<CursorEntry> mAccommodationPOIArrayList;
	ArrayList<CursorEntry> mHospitalityPOIArrayList;
	
	/**
	 * Location updates and refresh() start threads only while this is true.
	 */
	private boolean mWorking;
	
	/**
	 * The checker is created only once, on the first call with a non-null Context; later calls
	 * just replace the owner.
	 */
	public void setOwner(Context context, POIDrawerOwnerInterface owner) {
		synchronized(semaphore) {
			mOwner = owner;		

				
			if (context != null) {
				if (mLocationChecker == null) {
					mLocationChecker = new LocationChecker (context);
				}
			}
		}
	}
	
	public void setUser(User user) {
		mUser = user;
	}
	
	public void start() {
		mWorking = true;

		mLocationChecker.setUpdateFrequency (3000);
		mLocationChecker.setOnLocationChangedListener (this);
		mLocationChecker.start();
		
		// May be null here; the threads then load the full lists but skip filtering and
		// notification until a location arrives.
		myLocation = mLocationChecker.getLocation();
		
		
		// Fresh containers on every start, so each thread finds an empty All list and loads it,
		// even after stop() cleared the old ones.
		mSightPOIArrayList = new ArrayList<CursorEntry>();
		mAccommodationPOIArrayList = new ArrayList<CursorEntry>();
		mHospitalityPOIArrayList = new ArrayList<CursorEntry>();
		
		mSightListLoader = new SightListLoaderForPOI();
		mAccommodationListLoader = new SightListLoaderForPOI();
		mHospitalityListLoader = new SightListLoaderForPOI();
		
		mAllSightList = new CursorEntryList();
		mAllAccommodationList = new CursorEntryList();
		mAllHospitalityList = new CursorEntryList();
		
		mActualSightList = new CursorEntryList();
		mActualAccommodationList = new CursorEntryList();
		mActualHospitalityList = new CursorEntryList();
		
		// Only enabled categories get a thread; the others keep empty published lists.
		if (mUser.showSight) {
			new sightRefreshThread().start();
		}
		if (mUser.showAccommodation) {
			new accommodationRefreshThread().start();
		}
		if (mUser.showHospitality) {
			new hospitalityRefreshThread().start();
		}
		
	}

	/**
	 * mWorking is cleared first so location updates start no new threads. Each category block then
	 * takes its refresh lock, so it waits for a running thread of that category before dropping
	 * the loader and clearing both lists; a thread that gets the lock afterwards sees the null
	 * loader and returns.
	 */
	public void stop() {
		mWorking = false;

		mLocationChecker.stop();
		
		synchronized(refreshSightPOIsSemaphore) {
			if (mSightListLoader != null) {
				synchronized(mSightListLoader) {
					mSightListLoader = null;
				}
			}	
			if (mAllSightList != null) {
				synchronized(mAllSightList) {
					mAllSightList.clear();
				}
			}
			
			if (mActualSightList != null) {
				synchronized(mActualSightList) {
					mActualSightList.clear();
				}
			}
		}
		
		synchronized(refreshAccommodationPOIsSemaphore) {
			if (mAccommodationListLoader != null) {
				synchronized(mAccommodationListLoader) {
					mAccommodationListLoader = null;
				}
			}	
			if (mAllAccommodationList != null) {
				synchronized(mAllAccommodationList) {
					mAllAccommodationList.clear();
				}
			}
			
			if (mActualAccommodationList != null) {
				synchronized(mActualAccommodationList) {
					mActualAccommodationList.clear();
				}
			}
		}
		
		synchronized(refreshHospitalityPOIsSemaphore) {
			if (mHospitalityListLoader != null) {
				synchronized(mHospitalityListLoader) {
					mHospitalityListLoader = null;
				}
			}	
			if (mAllHospitalityList != null) {
				synchronized(mAllHospitalityList) {
					mAllHospitalityList.clear();
				}
			}
			
			if (mActualHospitalityList != null) {
				synchronized(mActualHospitalityList) {
					mActualHospitalityList.clear();
				}
			}
		}
	}
	
	/**
	 * Empties only the published lists and leaves the loaded lists in place, then posts all three
	 * change callbacks so the owner redraws from the empty getters.
	 */
	public void reset () {
		mSightPOIArrayList = new ArrayList<CursorEntry>();
		mAccommodationPOIArrayList = new ArrayList<CursorEntry>();
		mHospitalityPOIArrayList = new ArrayList<CursorEntry>();
		
		
		post(new java.lang.Runnable() {
			public void run() {
				synchronized(semaphore) {
					if (mOwner != null) {
						mOwner.onSightPOIInformationChanged ();
						mOwner.onAccommodationPOIInformationChanged();
						mOwner.onHospitalityPOIInformationChanged();
					}
				}
			}
		});

	}
	
	/**
	 * Distance is measured from the last accepted position, not the previous fix: with steps of
	 * 150 m in a straight line, the first step (150 m) is ignored and the second (300 m from the
	 * stored point) triggers a reload.
	 */
	public void onLocationChanged(Location location) {
		// only reload when the position moved more than 200 m
		if (myLocation == null || location.distanceTo(myLocation) > 200) {
			myLocation = location;
	
			if (mWorking) {
				if (mUser.showSight) {
					new sightRefreshThread().start();
				}
				if (mUser.showAccommodation) {
					new accommodationRefreshThread().start();
				}
				if (mUser.showHospitality) {
					new hospitalityRefreshThread().start();
				}	
				
			}
		}
	}
	
	
	/**
	 * Also reacts to category toggles: enabled categories refilter, while disabled ones get an
	 * empty published list and a posted removePOIsFromMap with their type code. Does nothing until
	 * a first location is known.
	 */
	public void refresh() {
		if (myLocation != null) {
			if (mWorking) {
				if (mUser.showSight) {
					new sightRefreshThread().start();
				} else {
					mSightPOIArrayList = new ArrayList<CursorEntry>();
					post(new java.lang.Runnable() {
						public void run() {
							synchronized(semaphore) {
								if (mOwner != null) {
									mOwner.removePOIsFromMap(TYPE_SIGHT);
								}
							}
						}
					});
				}
				if (mUser.showAccommodation) {
					new accommodationRefreshThread().start();
				}else {
					mAccommodationPOIArrayList = new ArrayList<CursorEntry>();
					post(new java.lang.Runnable() {
						public void run() {
							synchronized(semaphore) {
								if (mOwner != null) {
									mOwner.removePOIsFromMap(TYPE_ACCOMMODATION);
								}
							}
						}
					});
				}	
				if (mUser.showHospitality) {
					new hospitalityRefreshThread().start();
				} else {
					mHospitalityPOIArrayList = new ArrayList<CursorEntry>();
					post(new java.lang.Runnable() {
						public void run() {
							synchronized(semaphore) {
								if (mOwner != null) {
									mOwner.removePOIsFromMap(TYPE_HOSPITALITY);
								}
							}
						}
					});
				}
				
			}
		}
	}
	
	/**
	 * Builds the filtered list in a new object and then swaps it in, so the full list is locked
	 * only during filtering. The published ArrayList is replaced by a new filled one, so a list
	 * returned by a getter before stays as it was.
	 */
	public void refreshSightPOIs(Location location) {
		CursorEntryList tempList = new CursorEntryList();
			synchronized(mAllSightList) {
				for(CursorEntry entry : this.mAllSightList) {
					if(isInArea((SightListLoaderForPOI.CursorSightForPOIEntry) entry, location, 1))
						tempList.add(entry);
				}
		 	}

			// The copy loop below reads from the newly swapped-in list, so the published ArrayList
			// matches it entry for entry.
			mActualSightList.clear();
			mActualSightList = tempList;
			
			ArrayList<CursorEntry> tempArrayList = new ArrayList<CursorEntry>();
			synchronized(mActualSightList) {
					for(CursorEntry entry : mActualSightList) {
						tempArrayList.add(entry);
					}
			}
			mSightPOIArrayList = tempArrayList;
	}
	
	/**
	 * Same steps as the sight variant, applied to the accommodation lists, with 2 passed to
	 * isInArea.
	 */
	public void refreshAccommodationPOIs(Location location) {
		CursorEntryList tempList = new CursorEntryList();
			synchronized(mAllAccommodationList) {
				for(CursorEntry entry : mAllAccommodationList) {
					if(isInArea((SightListLoaderForPOI.CursorSightForPOIEntry) entry, location, 2))
						tempList.add(entry);
				}
		 	}

			mActualAccommodationList.clear();
			mActualAccommodationList = tempList;
			
			
			ArrayList<CursorEntry> tempArrayList = new ArrayList<CursorEntry>();
			synchronized(mActualAccommodationList) {
					for(CursorEntry entry : mActualAccommodationList) {
						tempArrayList.add(entry);
					}
			}
			mAccommodationPOIArrayList = tempArrayList;
	}
	
	/**
	 * Same steps as the sight variant, applied to the hospitality lists, with 3 passed to
	 * isInArea.
	 */
	public void refreshHospitalityPOIs(Location location) {
		CursorEntryList tempList = new CursorEntryList();
			synchronized(mAllHospitalityList) {
				for(CursorEntry entry : mAllHospitalityList) {
					if(isInArea((SightListLoaderForPOI.CursorSightForPOIEntry) entry, location, 3))
						tempList.add(entry);
				}
		 	}

			mActualHospitalityList.clear();
			mActualHospitalityList = tempList;
			
			
			ArrayList<CursorEntry> tempArrayList = new ArrayList<CursorEntry>();
			synchronized(mActualHospitalityList) {
					for(CursorEntry entry : mActualHospitalityList) {
						tempArrayList.add(entry);
					}
			}
			mHospitalityPOIArrayList = tempArrayList;
	}
	
	
	// true if the entry lies within 1000 m of the given location
	private synchronized boolean isInArea(SightListLoaderForPOI.CursorSightForPOIEntry entry , Location endLoc, int POItype) {
		
		// Location.distanceTo returns metres, so an entry 999 m away is kept and one 1001 m away
		// is dropped. The method is synchronized on this object, so checks from the three category
		// threads run one at a time.
		Location startLoc = new Location("");
		
		startLoc.setLatitude(entry.gpsLat.get());
		startLoc.setLongitude(entry.gpsLng.get());
		
		// All three branches use the same 1000 m limit, so the result does not depend on POItype.
		if (POItype == 1) {
			if (startLoc.distanceTo(endLoc) <= 1000) {
				return true;
			} else {
				return false;
			}
		} else if (POItype == 2) {
				if (startLoc.distanceTo(endLoc) <= 1000) {
					return true;
				} else {
					return false;
				}
		} else {
			if (startLoc.distanceTo(endLoc) <= 1000) {
				return true;
			} else {
				return false;
			}
		}
		
		
	}
	
	
	public boolean isWorking() {
		synchronized(semaphore) {
			return mWorking;
		}
	}
	
	/**
	 * A caller's list keeps its contents after a refresh, because the refresh installs a new list
	 * instead of changing this one.
	 */
	public ArrayList<CursorEntry> getSightPOIArrayList() {
		return mSightPOIArrayList;
	}
	
	public ArrayList<CursorEntry> getAccommodationPOIArrayList() {
		return mAccommodationPOIArrayList;
	}
	
	public ArrayList<CursorEntry> getHospitalityPOIArrayList() {
		return mHospitalityPOIArrayList;
	}
	
	
	/**
	 * Runnables are dropped while no owner is set; otherwise they run on the owner's Handler
	 * thread, after the worker has already replaced the matching published list.
	 */
	private void post(java.lang.Runnable r) {
		synchronized(semaphore) {
			if (mOwner != null) {
				mOwner.getHandlerForPOIDrawer().post(r);
			}
		}
	}

	
	

	/**
	 * getHandlerForPOIDrawer is called on every post, so it must return a usable Handler for as
	 * long as the owner is set.
	 */
	public interface POIDrawerOwnerInterface {
		public Handler getHandlerForPOIDrawer();
			
		public void onSightPOIInformationChanged();
		public void onAccommodationPOIInformationChanged();
		public void onHospitalityPOIInformationChanged();
		
		public void removePOIsFromMap(int type);
		
	}

	
	/**
	 * Loads the full list with service type 1 only while it is empty, so later runs only refilter.
	 * Loading and filtering both happen under the category lock.
	 */
	class sightRefreshThread extends Thread {
		public void run() {


			synchronized(refreshSightPOIsSemaphore) {
				// A stop() that took the lock first has dropped the loader; nothing is left to do.
				if (mSightListLoader == null) return;
				if (mAllSightList == null || mAllSightList.isEmpty()) {
					synchronized(mSightListLoader) {
						mSightListLoader.setServiceType (new int[] {1});
						mSightListLoader.loadList (mAllSightList);
					}
				}
						
							
				// Without a location the loaded list is kept, but nothing is published and the
				// owner is not notified.
				if (myLocation != null) {				
					refreshSightPOIs (myLocation);
				
					post(new java.lang.Runnable() {
						public void run() {
							synchronized(semaphore) {
								if (mOwner != null) {
									mOwner.onSightPOIInformationChanged();
								}
							}
						}
					});
				
				}
				
			}
			
			
		}
	}
	
	/**
	 * Loads with service types 2 and 4; type 4 is also requested by the hospitality thread, so its
	 * entries can appear in both categories.
	 */
	class accommodationRefreshThread extends Thread {
		public void run() {
			synchronized(refreshAccommodationPOIsSemaphore) {
				// A stop() that took the lock first has dropped the loader; nothing is left to do.
				if (mAccommodationListLoader == null) return;
				if (mAllAccommodationList == null || mAllAccommodationList.isEmpty()) {
					synchronized(mAccommodationListLoader) {
						mAccommodationListLoader.setServiceType (new int[] {2,4});
						mAccommodationListLoader.loadList (mAllAccommodationList);  
					}
				}
						
							
				if (myLocation != null) {				
					refreshAccommodationPOIs (myLocation);
				
					post(new java.lang.Runnable() {
						public void run() {
							synchronized(semaphore) {
								if (mOwner != null) {
									mOwner.onAccommodationPOIInformationChanged();
								}
							}
						}
					});
				
				}
			}
			
		}
	}
	
	/**
	 * Loads with service types 3 and 4, under the hospitality lock and in the same steps as the
	 * sight thread.
	 */
	class hospitalityRefreshThread extends Thread {
		public void run() {
			synchronized(refreshHospitalityPOIsSemaphore) {
				// A stop() that took the lock first has dropped the loader; nothing is left to do.
				if (mHospitalityListLoader == null) return;
				if (mAllHospitalityList == null || mAllHospitalityList.isEmpty()) {
					synchronized(mHospitalityListLoader) {
						mHospitalityListLoader.setServiceType (new int[] {3,4});
						mHospitalityListLoader.loadList (mAllHospitalityList);
					}
				}
						
							
				if (myLocation != null) {				
					refreshHospitalityPOIs (myLocation);
				
					post(new java.lang.Runnable() {
						public void run() {
							synchronized(semaphore) {
								if (mOwner != null) {
									mOwner.onHospitalityPOIInformationChanged();
								}
							}
						}
					});
				
				}
				
			}
			
		}
	}
}
