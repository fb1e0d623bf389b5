/*
 * Keeps a user's recorded tracks in two in-memory lists, those already uploaded and those still
 * pending, and mirrors both into the default shared preferences as serialized strings. A new track
 * is appended to the pending list and persisted. For a logged-in user it is also handed to a
 * background saver thread that uploads the batch and persists again, so tracks flagged uploaded
 * move to the saved list. Loading from the server merges tracks by id, downloads each saved
 * track's KMZ file, then persists. Save ids come from a counter that starts above the highest id
 * found in either list.
 */
package hu.jalbenex.bringapont.vos;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ds.framework.Global;
import ds.framework.common.Common;

import hu.jalbenex.bringapont.R;
import hu.jalbenex.bringapont.io.AbsCommunicationThread;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackDataLists {
	private final ArrayList<TrackData> mSaved = new ArrayList<TrackData>();
	private final ArrayList<TrackData> mUnsaved = new ArrayList<TrackData>();
	final Context mContext;
	/**
	 * Highest save id seen so far; starting at 0 means the first id handed out to empty lists is
	 * 1.
	 */
	private int mLastSavedId = 0;
	/**
	 * Created lazily on the first add by a logged-in user and reused afterwards.
	 */
	private TrackDataSaverThread mSaverThread;
	
	public TrackDataLists(Context context) {
		mContext = context;
	}
	
	/**
	 * Builds a fresh list with saved tracks first and unsaved ones after, so changing the result
	 * leaves the stored lists untouched.
	 */
	public ArrayList<TrackData> getAllTrackData() {
		ArrayList<TrackData> ret = new ArrayList<TrackData>();
		ret.addAll(mSaved);
		ret.addAll(mUnsaved);
		
		return ret;
	}
	
	public void addAndSaveTrackData(TrackData trackData, User user) {
		synchronized (mUnsaved) {
			mUnsaved.add(trackData);
		}
		saveToLocal();
		if (user.isLogged()) {
			if (mSaverThread == null) {
				mSaverThread = new TrackDataSaverThread(false);
			}
			synchronized (mSaverThread) {
				// Hands the thread a copy of the whole pending list; if a batch is already in
				// flight, the copy is queued for the next cycle instead.
				mSaverThread.addData(mUnsaved);
				mSaverThread.setUser(user);
				try {
					mSaverThread.restart();
				} catch (Exception e) {}
			}
		}
	}
	
	/**
	 * Loads track data saved on server
	 * Only works with user, must be in non-UI thread
	 * @return true if no error occurred
	 */
	public boolean loadSavedTrackData(String userId) {
		boolean loaded = false;
		JSONObject json = new JSONObject();
		try {
			json.put("userid", userId);
		} catch (JSONException e) {
			return loaded;
		}
		
		JSONArray result = (JSONArray) AbsCommunicationThread.useRequest(null, null,
				"http://api.example/Interface/GetTrackService.ashx", json);
		if (result != null) {
			// load track data
			ArrayList<Integer> savedTrackIds = new ArrayList<Integer>();
			// Ids of tracks already held, so a server entry with a known id is not added twice.
			for (TrackData td : mSaved) {
				savedTrackIds.add(td.id);
			}
			for (int i = 0; i < result.length(); i++) {
				JSONObject jsonTd;
				try {
					jsonTd = result.getJSONObject(i);
					if (!savedTrackIds.contains(Integer.valueOf(jsonTd.getInt("id")))) {
						mSaved.add(new TrackData(jsonTd));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} // end of track data loading
			
			// Every saved track's KMZ is fetched, including tracks that were already loaded, and
			// each download's result is ignored.
			for (TrackData data : mSaved) {
				downloadAndSaveKmz(data.kmzPath);
			}

			saveDownloadedToLocal();
			// Reports success once the request returned an array, whatever happened to the
			// downloads.
			loaded = true;
		}
		
		return loaded;
	}
	
	public void loadSavedTrackDataLocal() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		mSaved.addAll(TrackData.unserializeArray(mContext, sp.getString("track_data_uploaded", "")));
		mUnsaved.addAll(TrackData.unserializeArray(mContext, sp.getString("track_data_unsaved", "")));
		// Recomputes the counter so new ids continue above the stored ones.
		findLastSavedId();
	}
	
	public void deleteSavedTrackDataLocal() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		mSaved.clear();
		mUnsaved.clear();
		sp.edit().remove("track_data_uploaded").commit();
		sp.edit().remove("track_data_unsaved").commit();
		// Both lists are empty here, so the counter keeps its previous value rather than dropping
		// to 0.
		findLastSavedId();
	}
	
	private void findLastSavedId() {
		for (TrackData td : mSaved) {
			int id = td.getSaveId();
			if (id > mLastSavedId) {
				mLastSavedId = id;
			}
		}
		for (TrackData td : mUnsaved) {
			int id = td.getSaveId();
			if (id > mLastSavedId) {
				mLastSavedId = id;
			}
		}
	}
	
	private void setSaveIds() {
		for (TrackData td : mSaved) {
			// A save id of -1 marks a track that has none yet. With the counter at 5, two such
			// tracks get 6 and 7.
			if (td.getSaveId() == -1) {
				td.saveId = ++mLastSavedId;
			}
		}
		for (TrackData td : mUnsaved) {
			if (td.getSaveId() == -1) {
				td.saveId = ++mLastSavedId;
			}
		}
	}
	
	public void saveToLocal() {
		// move to saved
		for (int i = 0, size = mUnsaved.size(); i < size; i++) {
			if (mUnsaved.get(i).uploaded) {
				mSaved.add(mUnsaved.remove(i));
				i--;
				size--;
			}
		}

		// Ids are assigned before serializing so every stored track carries one.
		setSaveIds();
		// save all
		try {
			SharedPreferences.Editor editor =
					PreferenceManager.getDefaultSharedPreferences(mContext).edit();
			editor.putString("track_data_uploaded",
					TrackData.serializeArray(mContext, mSaved));
			editor.putString("track_data_unsaved",
					TrackData.serializeArray(mContext, mUnsaved));
			editor.commit();
		} catch (OutOfMemoryError | Exception e) {
			Common.toastMessage(mContext, R.string.error_could_not_save);
		}
	}
	
	/**
	 * Same persistence as saveToLocal but without moving uploaded tracks, since server tracks are
	 * added straight to the saved list.
	 */
	public void saveDownloadedToLocal() {
		setSaveIds();

		// save all
		try {
			SharedPreferences.Editor editor =
					PreferenceManager.getDefaultSharedPreferences(mContext).edit();
			editor.putString("track_data_uploaded",
					TrackData.serializeArray(mContext, mSaved));
			editor.putString("track_data_unsaved",
					TrackData.serializeArray(mContext, mUnsaved));
			editor.commit();
		} catch (OutOfMemoryError | Exception e) {
			Common.toastMessage(mContext, R.string.error_could_not_save);
		}
	}
	
	public boolean downloadAndSaveKmz(String kmzUrl) {
		final int bufferSize = 4096;
		// create dir
        File dir = new File(TrackData.getKmzTripDirName(mContext));
        if (!dir.exists()) {
        	dir.mkdirs();
        }
        
        FileOutputStream fileOutput = null;
        InputStream inputStream = null;
        try {
        	// The file is named after the last URL segment, so downloading the same URL again
        	// overwrites the earlier file.
        	String kmzFileName = kmzUrl.substring(kmzUrl.lastIndexOf('/') + 1);
        	File tripFile = new File(dir, kmzFileName);

        	URL url = new URL(kmzUrl);
			HttpGet httpRequest = new HttpGet(url.toURI());
			HttpClient httpclient = new DefaultHttpClient();

			HttpResponse response = httpclient.execute(httpRequest);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return false;
			}
			
			HttpEntity entity = response.getEntity();
			
			// Buffers the whole response body in memory before it is copied to disk.
			BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity); 
			
			inputStream = bufHttpEntity.getContent();
			
			fileOutput = new FileOutputStream(tripFile);

			byte[] buffer = new byte[bufferSize];
			int bufferLength = 0;
			
			while ((bufferLength = inputStream.read(buffer)) > 0) {
				fileOutput.write(buffer, 0, bufferLength);
			}
		} catch (Throwable e) {
			// handled in finally
		} finally {
			try {
				// Either stream may still be null if an earlier step threw; that case lands in the
				// empty catch.
				inputStream.close();
			} catch (Throwable e) {}
			try {
				fileOutput.close();
			} catch (Throwable e) {}
		}
        
		// Only a non-OK status yields false; every other path, including a caught exception, ends
		// here.
		return true;
	}
	
	/**
	 * data is the batch being uploaded; newData holds the snapshot queued while that batch is in
	 * flight.
	 */
	class TrackDataSaverThread extends AbsCommunicationThread {
		ArrayList<TrackData> newData = new ArrayList<TrackData>();
		ArrayList<TrackData> data = new ArrayList<TrackData>();
		User mUser;

		public TrackDataSaverThread(boolean registrable) {
			super(registrable);
			forbidRegistering();
		}
		
		public void setUser(User user) {
			this.mUser = user;
		}

		/**
		 * A newer snapshot replaces any previously queued one instead of being added to it.
		 */
		public void addData(ArrayList<TrackData> allUnsaved) {
			ArrayList<TrackData> toCopy;
			if (!data.isEmpty()) {
				toCopy = newData;
			} else {
				toCopy = data;
			}
			toCopy.clear();
			for (TrackData td : allUnsaved) {
				toCopy.add(td);
			}
		}

		@Override
		protected boolean runCycle() {
			// True only when the connection check passes and each track in the batch uploads; the
			// loop stops at the first failed upload.
			boolean notInterrupted = false;
			
			if (Global.connectionChecker.check()) {
				notInterrupted = true;
				for (TrackData td : data) {
					if (!td.upload(mContext, mUser)) {
						notInterrupted = false;
						break;
					}
				}
			}
			
			return notInterrupted;
		}

		@Override
		public void onFinished() {
			// An interrupted run leaves both batches unchanged.
			if (getState() == STATE_INTERRUPTED) {
				return;
			}

			// Persists so tracks flagged uploaded move to the saved list, then promotes the queued
			// snapshot and runs again if it has tracks.
			saveToLocal();
			data = newData;
			newData = new ArrayList<TrackData>();
			if (!data.isEmpty()) {
				restart();
			}
		}

		@Override
		public void onFailure() {
			if (getState() == STATE_INTERRUPTED) {
				return;
			}
			// Persists whatever did upload and drops both batches; the remaining tracks stay in
			// the pending list until the next add.
			saveToLocal();
			data.clear();
			newData.clear();
		}
	}
}
