package hu.jalbenex.bringapont.db;

import android.content.ContentValues;
import android.content.Context;

import ds.framework.Semaphor;
import ds.framework.db.Db;
import ds.framework.db.JSONToDb;

import hu.jalbenex.bringapont.vos.TrackData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashSet;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills the app's data base from the server through SyncValues, and downloads the trips' KMZ
 * files.
 */
public class Syncer {
	private final Context mContext;
	private final Db mDb;
	
	public Syncer(Context context, Db db) {
		mContext = context;
		mDb = db;
	}
	
	/**
	 * Downloads links, news of the chosen links, advice, tourist objects, fuel stations with the
	 * counties and cities they lie in, and trips. A table is replaced only by a complete reply
	 * holding rows; otherwise it keeps what it had. Returns true if every table was replaced.
	 */
	public boolean sync() {
		// Uses &= rather than &&, so that after one table fails the remaining tables are still
		// synced.
		boolean stored = true;
		
		stored &= store(rows("link", SyncValues.getLinks()));
		stored &= store(rows("news", SyncValues.getNews(mContext)));
		stored &= store(rows("advice", SyncValues.getAdvices()));
		stored &= store(rows("tourism_object", SyncValues.getChunkedTourismObjects(false, mContext, 0)));
		// Counties and cities are taken from the fuel station rows, so a failed fuel station reply
		// leaves all three tables as they were.
		stored &= store(withCountiesAndCities(rows("fuel_station", SyncValues.getChunkedFuelStations(false))));
		stored &= store(rows("trip", SyncValues.getTrips(false)));
		
		return stored;
	}
	
	/**
	 * Joins the table's rows of every chunk into one payload. Returns null when a chunk is
	 * missing or unparsable, or when no row came.
	 */
	private JSONObject rows(String table, String... replies) {
		// A null reply array gives null. A null reply inside it throws below and also gives null.
		if (replies == null)
			return null;
		
		JSONArray rows = new JSONArray();
		try {
			for (String reply : replies) {
				// A chunk without the table's key throws, which drops the whole payload rather
				// than storing part of it.
				JSONArray chunk = new JSONObject(reply).getJSONArray(table);
				int chunkLength = chunk.length();
				for (int i = 0; i < chunkLength; i++) {
					// a trailing comma in a chunk leaves a null entry
					if (!chunk.isNull(i))
						rows.put(chunk.getJSONObject(i));
				}
			}
			// An empty result gives null, so that store keeps the old rows instead of emptying the
			// table.
			if (rows.length() == 0)
				return null;
			
			return new JSONObject().put(table, rows);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Adds the distinct counties and cities of the fuel stations, so they are replaced together.
	 */
	private JSONObject withCountiesAndCities(JSONObject fuelStations) {
		if (fuelStations == null)
			return null;
		
		JSONArray counties = new JSONArray();
		JSONArray cities = new JSONArray();
		HashSet<String> countyNames = new HashSet<String>();
		HashSet<String> cityNames = new HashSet<String>();
		try {
			JSONArray stations = fuelStations.getJSONArray("fuel_station");
			int stationsLength = stations.length();
			for (int i = 0; i < stationsLength; i++) {
				JSONObject station = stations.getJSONObject(i);
				// getString throws on a station without county or city, which drops all three
				// tables.
				String county = station.getString("county").trim();
				String city = station.getString("city").trim();
				
				// HashSet.add returns false for a name already seen, so each county is put once.
				// Empty names are skipped.
				if (county.length() > 0 && countyNames.add(county))
					counties.put(new JSONObject().put("name", county));
				// cities of the same name are told apart by their county
				if (city.length() > 0 && cityNames.add(county + "\n" + city))
					cities.put(new JSONObject().put("name", city).put("county", county));
			}
			
			// put changes the given object and returns it, so the fuel station payload now holds
			// three tables.
			return fuelStations.put("county", counties).put("city", cities);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Replaces the content of the payload's tables with its rows in one transaction.
	 */
	private boolean store(JSONObject data) {
		if (data == null)
			return false;
		
		try {
			JSONToDb jsonToDb = new JSONToDb(mDb);
			jsonToDb.insert(data);
			jsonToDb.process(true, false);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Downloads a trip's KMZ into the trip folder under the last segment of its URL, and records
	 * that name as the trip's kmz_path. Returns false if the download failed or there is no such
	 * trip.
	 */
	public boolean downloadAndSaveKmz(int tripId, String kmzUrl) {
		File dir = new File(TrackData.getKmzTripDirName(mContext));
		if (!dir.exists()) {
			dir.mkdirs();
		}
		String kmzFileName = kmzUrl.substring(kmzUrl.lastIndexOf('/') + 1);
		
		HttpClient httpclient = new DefaultHttpClient();
		InputStream inputStream = null;
		FileOutputStream fileOutput = null;
		try {
			HttpResponse response = httpclient.execute(new HttpGet(kmzUrl));
			// Returns before any stream is opened; the finally block then closes the null streams.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
				return false;
			
			inputStream = response.getEntity().getContent();
			fileOutput = new FileOutputStream(new File(dir, kmzFileName));
			byte[] buffer = new byte[4096];
			int bufferLength;
			while ((bufferLength = inputStream.read(buffer)) > 0) {
				fileOutput.write(buffer, 0, bufferLength);
			}
			// Closed before kmz_path is recorded, so the file is complete once the trip points to
			// it. The second close in finally is ignored.
			fileOutput.close();
			
			ContentValues values = new ContentValues();
			values.put("kmz_path", kmzFileName);
			synchronized (Semaphor.DBSemaphor) {
				// update returns the number of rows changed. When no trip has tripId the result is
				// false, but the file stays on disk.
				return mDb.getWritableDatabase().update("trip", values, "id=?", new String[] { String.valueOf(tripId) }) > 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Either stream may still be null here; the Throwable catch swallows that as well as
			// close errors.
			try {
				inputStream.close();
			} catch (Throwable e) {}
			try {
				fileOutput.close();
			} catch (Throwable e) {}
			// Runs on every path, including the early return on a non-200 status.
			httpclient.getConnectionManager().shutdown();
		}
		return false;
	}
}
