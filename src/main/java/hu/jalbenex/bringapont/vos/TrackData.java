/*
 * Holds one recorded or server-side track: summary figures, per-point speeds and times, a
 * coordinate string and a bounding box. Records are saved as ':'-separated strings joined with
 * "-!-", and serialize first makes sure a local .kmz exists, either built from the coordinates
 * with toKMZ or fetched with downloadKmz, and named after saveId. unserialize rebuilds a record
 * and derives saveId from the stored file name, and unserializeArray drops records whose .kmz no
 * longer exists. upload posts the figures and the encoded .kmz, then records the returned id and
 * path. Files live in a track directory chosen from the current external storage state.
 */
package hu.jalbenex.bringapont.vos;

import android.content.Context;
import android.location.Location;
import android.os.Environment;

import ds.framework.common.Files;

import hu.jalbenex.bringapont.R;
import hu.jalbenex.bringapont.io.AbsCommunicationThread;
import hu.jalbenex.bringapont.zip.ZipClass;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class TrackData
{
	/**
	 * Share targets are bit flags (1, 2, 4), so several can be combined in sharedState, e.g. 1 | 4
	 * = 5; 0 means none.
	 */
	public static final int SHARE_NONE = 0;
	public static final int BIT_SHARE_FACEBOOK = 1;
	public static final int BIT_SHARE_TWITTER = 2;
	public static final int BIT_SHARE_BRINGAPONT = 4;

	/**
	 * Server-assigned track id; it stays 0 until the JSON constructor or a successful upload sets
	 * it.
	 */
	public int id = 0; // server

	/**
	 * Base name, without extension, of the .kmz in the track directory; null means there is no
	 * local file yet.
	 */
	public String kmzFileName; // local
	public String kmzPath; // server

	public int numberOfLocations;
	public float avgSpeed;
	public float maxSpeed;
	public long startTime;
	public long trackTime;
	public float distance;
	public double altitudeDiff;

	public boolean uploaded = false;
	public String sender = "";
	public String sentDate = "";
	public int sharedState = SHARE_NONE;

	/**
	 * Speeds and timestamps of the points in route order, as parallel arrays of length
	 * numberOfLocations; strTrack is the raw coordinate text placed into the KML.
	 */
	float[] speeds;
	String strTrack;
	long[] times;

	/**
	 * Bounding box of the track, sent with the upload.
	 */
	private double mMinLon;
	private double mMaxLon;
	private double mMinLat;
	private double mMaxLat;

	/**
	 * Numeric form of kmzFileName; -1 when there is no local file.
	 */
	int saveId = -1;

	public TrackData()
	{
	}

	/**
	 * Copies the speed and time of each route point; the bounding box and the summary figures
	 * arrive precomputed from the caller.
	 */
	public TrackData(ArrayList<Location> route, String strRoute, long startTime, float distance,
			float altitudeDiff, float avgSpeed, float maxSpeed, String sender, String sentDate, double maxLon, double minLon, double maxLat, double minLat)
	{
		this.numberOfLocations = route.size();
		this.avgSpeed = avgSpeed;
		this.maxSpeed = maxSpeed;
		this.mMaxLon = maxLon;
		this.mMinLon = minLon;
		this.mMaxLat = maxLat;
		this.mMinLat = minLat;

		this.startTime = startTime;
		this.distance = distance;
		this.altitudeDiff = altitudeDiff;

		speeds = new float[numberOfLocations];
		times = new long[numberOfLocations];

		int at = 0;
		double altitudeLow = 0;
		double altitudeHigh = 0;
		this.strTrack = strRoute;
		for (Location location : route)
		{
			this.speeds[at] = location.getSpeed();
			this.times[at] = location.getTime();
			at++;

			double alt = location.getAltitude();

			if (alt < altitudeLow)
			{
				altitudeLow = alt;
			}
			if (alt > altitudeHigh)
			{
				altitudeHigh = alt;
			}
		}

		this.sender = sender;
		this.sentDate = sentDate;
	}

	/**
	 * Builds a track from a server record whose numbers arrive as strings. A single zero entry in
	 * times and speeds keeps numberOfLocations at 1, so the fallback in getTrackTime reads
	 * times[0] rather than indexing an empty array. Throws if a key is missing or a value is not
	 * numeric.
	 */
	public TrackData(JSONObject jsonTd) throws Exception
	{
		times = new long[1];
		speeds = new float[1];
		speeds[0] = 0;
		numberOfLocations = 1;
		startTime = 0;

		this.id = jsonTd.getInt("id");
		this.distance = Float.parseFloat(jsonTd.getString("distancetraveled"));
		this.trackTime = Integer.parseInt(jsonTd.getString("elapsedtime"));
		this.altitudeDiff = Float.parseFloat(jsonTd.getString("heightdifference"));
		this.avgSpeed = Float.parseFloat(jsonTd.getString("averagespeed"));
		this.maxSpeed = Float.parseFloat(jsonTd.getString("upspeed"));
		this.kmzPath = jsonTd.getString("kmzurl");
		uploaded = true;
	}

	public String serialize(Context context)
	{
		// Before the record is written, ensures a local .kmz exists: tracks without a server path
		// are built from strTrack, others are downloaded; on failure the name is reset to null, so
		// the record carries no file.
		if (kmzFileName == null)
		{
			if (this.kmzPath == null)
			{
				// Local and server tracks are named after saveId. The name is set before
				// toKMZ/downloadKmz because both write to a file of this name.
				kmzFileName = "" + this.saveId;

				if (toKMZ(context) == null)
				{
					kmzFileName = null;
				}
				else
				{
					// Once the coordinates are stored in the .kmz, they are left out of the saved
					// string.
					strTrack = "";
				}
			}
			else
			{
				kmzFileName = "" + this.saveId;

				if (downloadKmz(context) == null)
				{
					kmzFileName = null;
				}
				else
				{
					strTrack = "";
				}
			}
		}

		// Speeds, then times, each space-separated, with ':' between the two lists; e.g. speeds
		// {1.5, 2.0} give "1.5 2.0 :".
		String strSave = "";

		for (float f : speeds)
		{
			strSave += (f + " ");
		}
		strSave += ":";
		for (long l : times)
		{
			strSave += (l + " ");
		}

		if (this.sender == null)
		{
			sender = "";
		}

		if (this.sentDate == null)
		{
			sentDate = "";
		}

		if (this.kmzPath == null)
		{
			this.kmzPath = "";
		}

		// ':' separates the fields, so the scheme prefix is stripped here and unserialize puts it
		// back.
		String modifiedKmzPath = kmzPath.replaceAll("http:", "");

		// This field order fixes the indices unserialize reads: 2 track, 3 file name, 4 to 10
		// figures and share state, 11 and 12 sender and date, 13 to 16 bounding box, 17 id, 18
		// path, 19 uploaded.
		strSave += (":" + strTrack + ":" + (kmzFileName == null ? "" : kmzFileName) + ":" + avgSpeed + ":" + maxSpeed + ":"
				+ altitudeDiff + ":" + startTime + ":" + distance + ":" + trackTime + ":"
				+ sharedState + ":" + sender + ":" + sentDate + ":" + mMaxLon + ":" + mMinLon + ":"
				+ mMaxLat + ":" + mMinLat + ":" + id + ":" + modifiedKmzPath + ":" + uploaded);

		return strSave;
	}

	public void unserialize(String strSave)
	{
		String [] sp = strSave.split(":");
		// An empty list is saved as "", which splits into one empty string, so the length check on
		// values[0] yields an empty array instead of a parse error.
		String[] values = sp[0].trim().split(" ");
		int at = 0;
		if (values.length > 0 && values[0].length() > 0)
		{
			speeds = new float[values.length];
			for (String s : values)
			{
				speeds[at++] = Float.parseFloat(s);
			}
		}
		else
		{
			speeds = new float[] {};
		}

		values = sp[1].trim().split(" ");
		at = 0;
		if (values.length > 0 && values[0].length() > 0)
		{
			times = new long[values.length];
			for (String s : values)
			{
				times[at++] = Long.parseLong(s);
			}
		}
		else
		{
			times = new long[] {};
		}

		strTrack = sp[2];
		kmzFileName = sp[3].length() > 0 ? sp[3] : null;
		// Must follow the kmzFileName assignment so that saveId matches the restored file name.
		generateSaveId();

		avgSpeed = Float.parseFloat(sp[4]);
		maxSpeed = Float.parseFloat(sp[5]);
		altitudeDiff = Float.parseFloat(sp[6]);
		startTime = Long.parseLong(sp[7]);
		distance = Float.parseFloat(sp[8]);
		trackTime = Long.parseLong(sp[9]);
		sharedState = Integer.parseInt(sp[10]);
		// Fields 11, 12 and 17 to 19 are read inside try blocks, so a string with fewer fields
		// still loads and those fields keep their current values.
		try
		{
			sender = sp[11];
			sentDate = sp[12];
		}
		catch (Exception ex)
		{
		}

		mMaxLon = Double.parseDouble(sp[13]);
		mMinLon = Double.parseDouble(sp[14]);
		mMaxLat = Double.parseDouble(sp[15]);
		mMinLat = Double.parseDouble(sp[16]);

		try
		{
			this.id = Integer.parseInt(sp[17]);
		}
		catch (Exception ex)
		{
		}

		try
		{
			this.kmzPath = sp[18];
			kmzPath = "http:" + kmzPath;
		}
		catch(Exception ex)
		{

		}

		try
		{
			this.uploaded = Boolean.parseBoolean(sp[19]);
		}
		catch(Exception ex)
		{

		}

		// getTrackTime indexes times with this count.
		numberOfLocations = speeds.length;
	}

	/**
	 * Recomputed from kmzFileName on each call, so the result follows the current file name.
	 */
	public int getSaveId()
	{
		generateSaveId();
		return saveId;
	}

	private void generateSaveId()
	{
		if (kmzFileName == null)
		{
			this.saveId = -1;
		}
		else
		{
			this.saveId = Integer.parseInt(kmzFileName);
		}
	}

	/**
	 * Prefixes each record with "-!-", so an empty list gives ""; serialize may create or download
	 * .kmz files as a side effect.
	 */
	public static String serializeArray(Context context, ArrayList<TrackData> array)
	{
		String strTracks = "";
		for (TrackData td : array)
		{
			strTracks += ("-!-" + td.serialize(context));
		}

		return strTracks;
	}

	/**
	 * The leading separator yields an empty first piece, which is skipped. A record naming a .kmz
	 * that is no longer in the track directory is dropped; records without a file are kept.
	 */
	public static ArrayList<TrackData> unserializeArray(Context context, String strSave)
	{
		ArrayList<TrackData> ret = new ArrayList<TrackData>();

		String tmpName = getKmzTrackDirName(context);

		if (strSave.length() > 0)
		{
			for (String s : strSave.split("-!-"))
			{
				if (s.length() == 0)
				{
					continue;
				}

				TrackData td = new TrackData();
				td.unserialize(s);

				if (td.kmzFileName == null || new File(tmpName + "/" + td.kmzFileName + ".kmz").exists())
				{
					ret.add(td);
				}
			}
		}

		return ret;
	}

	/**
	 * Wraps strTrack in a KML document with a single line placemark, writes it as <name>.kml in
	 * the track directory, then passes it to ZipClass.zip to produce <name>.kmz and returns that
	 * call's result. Uses the name "tmp" when no file name is set, and returns null on
	 * IOException.
	 */
	public String toKMZ(Context context)
	{
		String fileName = kmzFileName;
		if (fileName == null)
		{
			fileName = "tmp";
		}
		String kmlFile = "";
		kmlFile += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
		kmlFile += "<kml xmlns=\"http://www.opengis.net/kml/2.2\">";
		kmlFile += "<Document><Placemark><name>Line</name><Style><LineStyle><color>ffff0000</color>";
		kmlFile += "<width>5.000000</width></LineStyle></Style><LineString><coordinates>";
		kmlFile += strTrack;
		kmlFile += "</coordinates></LineString></Placemark></Document></kml>";

		String fn = "";
		try
		{
			String tmpName = getKmzTrackDirName(context);

			new File(tmpName).mkdirs();

			FileOutputStream fileOutPut = new FileOutputStream(
					new File(tmpName + "/" + fileName + ".kml"));
			fileOutPut.write(kmlFile.getBytes());
			fileOutPut.close();

			fn = ZipClass.zip(kmlFile, tmpName + "/" + fileName + ".kml", tmpName + "/"
					+ fileName + ".kmz", true);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			fn = null;
		}

		return fn;
	}

	/**
	 * Fetches kmzPath over HTTP and writes the body to <name>.kmz in the track directory; returns
	 * the marker "succ" on success, and null on a non-200 status, a bad URL or an I/O failure.
	 */
	public String downloadKmz(Context context)
	{
		try
		{
			String fileName = kmzFileName;
			if (fileName == null)
			{
				fileName = "tmp";
			}

			InputStream is;

			try
			{
				URL myFileUrl = new URL(this.kmzPath);

				HttpGet httpRequest;
				HttpClient httpclient;
				httpRequest = new HttpGet(myFileUrl.toURI());

				httpclient = new DefaultHttpClient();
				HttpResponse response = httpclient.execute(httpRequest);
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
				{
					return null;
				}

				HttpEntity entity = response.getEntity();
				// Buffering reads the whole body into memory before the file is opened.
				BufferedHttpEntity b_entity = new BufferedHttpEntity(entity);
				is = b_entity.getContent();

			}
			catch (IOException e1)
			{
				e1.printStackTrace();
				return null;
			}
			catch (URISyntaxException e2)
			{
				e2.printStackTrace();
				return null;
			}

			FileOutputStream fileOutPut = null;

			try
			{
				String tmpName = getKmzTrackDirName(context);

				new File(tmpName).mkdirs();

				fileOutPut = new FileOutputStream(
						new File(tmpName + "/" + fileName + ".kmz"));

				byte[] buffer = new byte[4096];
				int bufferLength = 0;

				// Copies in 4096-byte chunks until read reports the end of the stream.
				while ((bufferLength = is.read(buffer)) > 0)
				{
					fileOutPut.write(buffer, 0, bufferLength);
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return null;
			}
			finally
			{
				// Each close has its own guard, so a failure on one still lets the other run.
				try
				{
					is.close();
				}
				catch (Throwable th)
				{
				}
				try
				{
					fileOutPut.close();
				}
				catch (Throwable th)
				{
				}
			}

			return "succ";
		}
		catch (Throwable th)
		{
			throw th;
		}
	}

	/**
	 * trackTime holds seconds (the server's elapsedtime) and is returned as milliseconds, e.g. 90
	 * gives 90000; when it is 0, the duration is the last point's timestamp minus startTime, which
	 * needs at least one time entry.
	 */
	public long getTrackTime()
	{
		if (trackTime != 0)
		{
			return trackTime * 1000;
		}

		return times[numberOfLocations - 1] - startTime;
	}

	public String getTrackTimeString(Context context)
	{
		return getTrackTimeString(context, getTrackTime());
	}

	/**
	 * Splits milliseconds into hours and minutes, e.g. 3725000 ms is 3725 s, which is 1 h, 2 min
	 * and 5 s, giving "1 <hour> 2 <minute>" with the seconds dropped; under a minute the result is
	 * empty.
	 */
	public static String getTrackTimeString(Context context, long val)
	{
		String ret = "";

		int timeFull = (int) (val / 1000);
		int timeHour = timeFull / 3600;
		int timeMin = (timeFull - timeHour * 3600) / 60;
		int timeSec = (timeFull - timeHour * 3600 - timeMin * 60);

		if (timeHour != 0)
		{
			ret += (timeHour + " " + context.getString(R.string.s_hour) + " ");
		}
		if (timeMin != 0)
		{
			ret += (timeMin + " " + context.getString(R.string.s_minute));
		}

		return ret;
	}

	/**
	 * Returns true without any request once the track is uploaded. Otherwise it posts the figures
	 * with the Base64 .kmz, built from strTrack when no file exists, and stores the returned id
	 * and path; any exception, including a missing key in the reply, makes it return false.
	 */
	public boolean upload(Context context, User user)
	{
		if (!this.uploaded)
		{
			JSONObject json = new JSONObject();
			try
			{
				json.put("userdid", user.id);
				json.put("distancetraveled", String.valueOf(distance));
				json.put("elapsedtime", String.valueOf(getTrackTime() / 1000));
				json.put("heightdifference", String.valueOf((int)altitudeDiff));
				json.put("averagespeed", String.valueOf(avgSpeed));
				json.put("upspeed", String.valueOf(maxSpeed));
				if (this.kmzFileName == null)
				{
					json.put("trackdata", Files.toBase64(toKMZ(context)));
				}
				else
				{
					json.put("trackdata",
							Files.toBase64(getKmzTrackDirName(context) + "/"
									+ this.kmzFileName + ".kmz"));
				}
				// The keys ending in 1 carry the maxima and those ending in 2 the minima.
				json.put("latitude1", String.valueOf(mMaxLat));
				json.put("latitude2", String.valueOf(mMinLat));
				json.put("longitude1", String.valueOf(mMaxLon));
				json.put("longitude2", String.valueOf(mMinLon));
				String address = "http://tracks.example/Interface/AddTrackService.ashx";

				JSONObject result = (JSONObject) AbsCommunicationThread.useRequest(null,
						null, address, json);

				this.id = result.getInt("trackid");
				this.kmzPath = result.getString("kmzfile");
				uploaded = true;
				// With the new kmzPath set and no local file, this call downloads the file; its
				// result is not checked.
				serialize(context);
				return true;
			}
			catch (Exception ex)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Shared by both directory getters and refreshed on every call of updateExternalStorageState.
	 */
	private static boolean mExternalStorageAvailable = false;
	private static boolean mExternalStorageWriteable = false;

	/**
	 * Uses external storage only when it is mounted and writable; otherwise the same relative path
	 * under the app's internal files directory.
	 */
	public static String getKmzTrackDirName(Context context)
	{
		updateExternalStorageState();

		if (mExternalStorageAvailable && mExternalStorageWriteable)
		{
			return Environment.getExternalStorageDirectory() + "/Android/data/"
					+ context.getPackageName() + "/track";
		}
		else
		{
			return context.getFilesDir().toString() + "/Android/data/"
					+ context.getPackageName() + "/track";
		}
	}

	public static String getKmzTripDirName(Context context)
	{
		updateExternalStorageState();

		if (mExternalStorageAvailable && mExternalStorageWriteable)
		{
			return Environment.getExternalStorageDirectory() + "/Android/data/"
					+ context.getPackageName() + "/trip";
		}
		else
		{
			// Unlike the track directory, this internal fallback has no Android/data/<package>
			// part.
			return context.getFilesDir().toString() + "/trip";
		}
	}

	/**
	 * Takes seconds, e.g. 3725 gives 5 s, ((3725-5)/60)%60 = 2 min and (3725-2-5)/3600 = 1 h, so
	 * "01:02:05"; hours are not capped at 24.
	 */
	public static String getElapsedTimeString(long timeElapsed)
	{
		long tempSecond = timeElapsed % 60;
		long tempMinutes = ((timeElapsed - tempSecond) / 60) % 60;
		long tempHour = (timeElapsed - tempMinutes - tempSecond) / 3600;

		return (tempHour < 10 ? "0" + tempHour : tempHour) + ":"
				+ (tempMinutes < 10 ? "0" + tempMinutes : tempMinutes) + ":"
				+ (tempSecond < 10 ? "0" + tempSecond : tempSecond);
	}

	/**
	 * Mounted means readable and writable, mounted read-only means readable only, and any other
	 * state means neither.
	 */
	private static void updateExternalStorageState()
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		}
		else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
		{
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		}
		else
		{
			mExternalStorageAvailable = mExternalStorageWriteable = false;
		}
	}
}
