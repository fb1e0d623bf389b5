/*
 * Keeps a list of points that lie within 1000 m of the device, filtered from a full list that
 * FuelStationListLoader fills, and tells an owner when that list changes. start() begins location
 * updates, creates the lists and launches background threads: one filters against the starting
 * location, and one loads the full list and then filters again. Each later move of more than 200 m
 * starts another filtering thread. Every load, refresh and stop() teardown runs under
 * refreshBringaPontSemaphore, and each result is posted to the owner's Handler. start() and stop()
 * use mLocationChecker, which setOwner creates when it is given a non-null context.
 */
package hu.jalbenex.bringapont.map;

import android.content.Context;
import android.location.Location;
import android.os.Handler;

import ds.framework.data.CursorEntry;
import ds.framework.data.CursorEntryList;
import ds.framework.io.LocationChecker;

import hu.jalbenex.bringapont.data.FuelStationListLoader;

import java.util.ArrayList;

public class BringaPontDrawer implements LocationChecker.OnLocationChangedListener {
	public interface BringaPontDrawerOwnerInterface {
		public void onBringaPontInformationChanged();
		public Handler getHandlerForBringaPontDrawer();
	}
	
	
	public LocationChecker mLocationChecker;
	
	FuelStationListLoader mBringaPontListLoader;
	
	CursorEntryList mAllBringaPontList;
	CursorEntryList mActualBringaPontList;
	
	ArrayList<CursorEntry> mBringaPontArrayList;
	
	/**
	 * Guarded by semaphore; while it is null, post() drops every notification.
	 */
	private BringaPontDrawerOwnerInterface mOwner = null;
	
	public Location myLocation;
	
	private Object semaphore = new Object();
	/**
	 * Serializes the list load, each refresh and the teardown in stop(), so no two of them touch
	 * the lists at once.
	 */
	private Object refreshBringaPontSemaphore = new Object();
		
	private boolean mWorking;
	
	/**
	 * The LocationChecker is created only on the first call that has a context; later calls only
	 * swap the owner, and a null owner silences notifications.
	 */
	public void setOwner(Context androidContext, BringaPontDrawerOwnerInterface owner) {
		synchronized (semaphore) {
			mOwner = owner;
			if (androidContext!=null&&mLocationChecker==null){
					mLocationChecker = new LocationChecker(androidContext);
			}
		}
	}
	
	public void start() {
		mWorking = true;
		
		mLocationChecker.setUpdateFrequency(3000);
		mLocationChecker.setOnLocationChangedListener(this);
		mLocationChecker.start();

		// May be null if there is no fix yet; the initial refresh thread is then skipped and the
		// first onLocationChanged call does the work.
		myLocation = mLocationChecker.getLocation();
		
		// These are created before any thread below starts, so none sees them missing.
		mBringaPontArrayList = new ArrayList<CursorEntry>();
		mBringaPontListLoader = new FuelStationListLoader();
					
		mAllBringaPontList = new CursorEntryList();
		mActualBringaPontList = new CursorEntryList();
		
		if (myLocation!=null) {
			try {
				new Thread() {
					public void run() {
						synchronized(refreshBringaPontSemaphore) {			
							refreshBringaPonts(myLocation);
							// The owner callback runs on the owner's Handler thread, not on this
							// worker thread.
							BringaPontDrawer.this.post(new Runnable() {
								@Override
								public void run() {
									synchronized(semaphore) {
										if (mOwner != null) {
											mOwner.onBringaPontInformationChanged();
										}									
									}
								}
							});
						}
					}
				}.start();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		
		
		new Thread() {
			public void run() {
				synchronized (refreshBringaPontSemaphore) {
					// A stop() that took the lock first has dropped the loader already.
					if (mBringaPontListLoader == null) return;
					synchronized(mBringaPontListLoader) {
						mBringaPontListLoader.loadList(mAllBringaPontList);
					}
					// A refresh that ran before the load found no points, so they are filtered again.
					if (myLocation != null) {
						refreshBringaPonts(myLocation);
						BringaPontDrawer.this.post(new Runnable() {
							@Override
							public void run() {
								synchronized(semaphore) {
									if (mOwner != null) {
										mOwner.onBringaPontInformationChanged();
									}
								}
							}
						});
					}
				}
			}
		}.start();	

	}
	
	/**
	 * Afterwards the loader is null and both lists are empty; a later onLocationChanged still
	 * records the location but starts no thread, because mWorking is false.
	 */
	public void stop() {
		mWorking = false;
		
		mLocationChecker.stop();
		
		synchronized (refreshBringaPontSemaphore) {
			if (mBringaPontListLoader != null) {
				synchronized (mBringaPontListLoader) {
					mBringaPontListLoader = null;
				}
			}
			
			if (mAllBringaPontList != null) {
				synchronized (mAllBringaPontList) {
					mAllBringaPontList.clear();
				}
			}
			
			if (mActualBringaPontList != null) {
				synchronized (mActualBringaPontList) {
					mActualBringaPontList.clear();
				}
			}
		}
	}
	
	/**
	 * Only the exposed array is emptied; mActualBringaPontList stays as it is, so the next refresh
	 * fills the array again.
	 */
	public void reset() {
		mBringaPontArrayList = new ArrayList<CursorEntry>();
		post(new Runnable() {
			public void run() {
				synchronized (semaphore) {
					if (mOwner!=null) {
						mOwner.onBringaPontInformationChanged();
					}
				}				
			}
		});	
	}
	
	public void onLocationChanged(Location location) {
		// The first fix is always taken; after that only moves over 200 m count. A 150 m move is
		// ignored, while a 250 m move stores the location and refreshes.
		if (myLocation==null||location.distanceTo(myLocation)>200){
			myLocation = location;
			
			try {
				if (mWorking) {
					new Thread() {
						public void run() {
							synchronized(refreshBringaPontSemaphore) {
								// Reads myLocation when the thread runs, which may already be a
								// newer location than the one that started it.
								refreshBringaPonts(myLocation);
								BringaPontDrawer.this.post(new Runnable() {
									@Override
									public void run() {
										synchronized(semaphore) {
											if (mOwner != null) {
												mOwner.onBringaPontInformationChanged();
											}									
										}
									}
								});
							}
						}
					}.start();
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
					
		}
	}	
	
	/**
	 * Builds a new filtered list and replaces mActualBringaPontList with it. Anyone still holding
	 * the old list reference sees it emptied. mBringaPontArrayList is replaced by a new filled
	 * list, so a reader of getBringaPontArrayList never sees it partway through.
	 */
	private void refreshBringaPonts(Location location) { 
		CursorEntryList tempList = new CursorEntryList();
		synchronized(mAllBringaPontList) {
			for (CursorEntry tempEntry : mAllBringaPontList) {
				if (isInArea((FuelStationListLoader.CursorBringapontEntry)tempEntry, location)) {
					tempList.add(tempEntry);
				}
			}
		}
		mActualBringaPontList.clear();
		mActualBringaPontList = tempList;
	
		ArrayList<CursorEntry> tempArrayList = new ArrayList<CursorEntry>();
		synchronized(mActualBringaPontList) {
			for (CursorEntry tempEntry : mActualBringaPontList) {
				tempArrayList.add(tempEntry);
			}
		}	
		mBringaPontArrayList = tempArrayList;
	}
	
	private boolean isInArea(FuelStationListLoader.CursorBringapontEntry bp, Location myLocation) {
		Location tempLocation = new Location("");
		tempLocation.setLatitude(bp.gpsLat.get());
		tempLocation.setLongitude(bp.gpsLng.get());
		// The radius is inclusive: a point 1000 m away is kept, and one 1001 m away is dropped.
		if (tempLocation.distanceTo(myLocation) <= 1000)
			return true;
		return false;
	}
	
	public boolean isWorking() {
		synchronized(semaphore) {
			return mWorking;
		}
	}
	
	/**
	 * Returns the current list, not a copy. A refresh replaces it and leaves the old one as it was.
	 */
	public ArrayList<CursorEntry> getBringaPontArrayList(){
		return mBringaPontArrayList;
	}
	
	/**
	 * If no owner is set, the runnable is discarded and never runs.
	 */
	private void post(Runnable runnable) {
		synchronized(semaphore) {
			if (mOwner != null) {
				mOwner.getHandlerForBringaPontDrawer().post(runnable);
			}
		}
	}
}
