/*
 * Pulls links, news, advice, tourist objects, fuel stations and trips from an HTTP service and
 * returns them as JSON-like text, each wrapped under one unquoted key such as news or
 * fuel_station. Every public method builds its own HttpRequest, so calls are independent and share
 * no state beyond the preferences read by getNews. Tourist objects and fuel stations are fetched
 * in two steps: an ID list request, then one request per ID, with each reply reshaped by a private
 * manipulate method that drops, renames or flattens fields before it is appended. Tourist objects
 * can instead come from numbered asset files, and both entity lists can be split into chunks of 50
 * IDs. Network and parse failures are printed and swallowed, so callers get partial text, "{}" or
 * null rather than an exception.
 */
package hu.jalbenex.bringapont.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import android.util.Base64;
import ds.framework.common.Common;
import ds.framework.common.HttpRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncValues {
	
	/**
	 * Count of numbered asset files read in prefilled mode: the loop opens 0.txt through 121.txt,
	 * so startfrom must be between 0 and 122; a larger value makes a negative array size, which
	 * throws.
	 */
	public static final int PREFILLED_TOURIST_OBJECT_SIZE = 122;
	
	/**
	 * Fetches the link service with a GET and returns "{link: <reply>}" with the raw reply text
	 * inserted unchanged; if the request or getResponse throws, only the braces remain and the
	 * result is "{}".
	 */
	public static String getLinks() {
	    HttpRequest hr = new HttpRequest();
	    
	    String dataString = "{";
	    
	    hr = new HttpRequest("http://cycleservice.example/Interface/Linkservice.ashx");
	    try {
	    	hr.get();
	    	dataString += "link: " + hr.getResponse();
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	    
	    dataString += "}";
	    
	    return dataString;
	}
	
	/**
	 * Posts the RSS link IDs kept in the default shared preferences and wraps the reply as "{news:
	 * <reply>}"; any failure, including a stored value that cannot be decoded or cast, yields
	 * "{}".
	 */
	public static String getNews(Context ctx) {
	    HttpRequest hr = new HttpRequest();
	    
	    String dataString = "{";
	    
	    hr = new HttpRequest("http://cycleservice.example/Interface/NewsService.ashx");
	    try {
	    	//Hozzáférünk a mentett data-hoz, annak lekérdezhez.
	    	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
	    	// The stored value is a Base64 string of a Java-serialized ArrayList<Integer>; when
	    	// the key is absent an empty list is sent instead.
	    	String usedRSSLinkIdsStr = settings.getString("used_rsslink_ids", null);
	    	ArrayList<Integer> UsedRSSLinkIds = null;
			if (usedRSSLinkIdsStr != null) {
				//kikódoljuk az a változót és deserializáljuk
				UsedRSSLinkIds = (ArrayList<Integer>) Common.deserializeObject(Base64.decode(usedRSSLinkIdsStr.getBytes(), Base64.DEFAULT));
			} else {
				UsedRSSLinkIds = new ArrayList<Integer>();
			}
	    	// ArrayList.toString gives the JSON array text directly, e.g. a stored list of 3 and 7
	    	// sends {"link_ids":[3, 7]} and an empty list sends {"link_ids":[]}.
	    	hr.setData("{\"link_ids\":" + UsedRSSLinkIds.toString() + "}");
	    	hr.post();
	    	dataString += "news: " + hr.getResponse();
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	    
	    dataString += "}";
	    
	    return dataString;
	}
	
	/**
	 * Same pattern as getLinks against the advice service, giving "{advice: <reply>}" or "{}" on
	 * failure.
	 */
	public static String getAdvices() {
	    HttpRequest hr = new HttpRequest();
	    
	    String dataString = "{";
	    
	    hr = new HttpRequest("http://cycleservice.example/Interface/Adviceservice.ashx");
	    try {
	    	hr.get();
	    	dataString += "advice: " + hr.getResponse();
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	    
	    dataString += "}";
	    
	    return dataString;
	}
	
	/**
	 * Returns tourist objects as an array of text chunks. In prefilled mode each element is the
	 * whole content of one asset file, starting at startfrom; online, IDs are fetched and grouped
	 * 50 per "{tourism_object: [...] }" chunk. Returns null if the ID list request or its parsing
	 * fails.
	 */
	public static String[] getChunkedTourismObjects(boolean fromPrefilledDb, Context ctx, int startfrom) {
	    HttpRequest hr = new HttpRequest();
	    String[] res = null;
	    
	    if (fromPrefilledDb) {
	    	res = new String[PREFILLED_TOURIST_OBJECT_SIZE - startfrom];
			
			// Beolvassuk a fájlokat.
			for (int i = startfrom; i < PREFILLED_TOURIST_OBJECT_SIZE; ++i) {
				InputStream is = null;
				// An asset that cannot be opened or read leaves its slot null while later files
				// are still read; with startfrom 100, 100.txt lands in res[0] and 121.txt in
				// res[21].
				try {
					is = ctx.getAssets().open(i + ".txt");
					int size = is.available();
					byte[] buffer = new byte[size];
					is.read(buffer);
					is.close();
					// new String(buffer) decodes the bytes with the platform default charset.
					res[i-startfrom] = new String(buffer);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
	    	
	    	return res;
	    } else {
	    	// Először lekérdezzük a szükséges toid-okat. Ezután pedig ezeket a "chunk-okra" szedjük.
		    hr = new HttpRequest("http://cycleservice.example/Interface/GetTouristObjectIDList.ashx");
			try {
				// The ID list request sends no body; its reply must parse as a JSON array of IDs.
				hr.post();
				
				// Átalakítás JSONArray-á
				JSONArray idList = new JSONArray(hr.getResponse());
				int listLength = idList.length();
				
				// One HttpRequest is reused for every per-ID post; setData replaces the body
				// before each post.
				hr = new HttpRequest("http://cycleservice.example/Interface/GetTouristObject.ashx");
				
				// Chunk count is listLength / 50 + 1: 120 IDs give 3 chunks (0-49, 50-99,
				// 100-119), and 100 IDs also give 3, the last covering no IDs.
				int multiplier = listLength / 50 ;
				res = new String[multiplier+1];
				for (int y=0;y<multiplier+1;y++) {
					String dataString = "{tourism_object: [";
					
					for (int i=y*50;i<(y+1)*50 && i<listLength;i++) {
						// getString puts the ID text straight into the body, e.g. an ID of 123
						// sends {"toid":123}.
						hr.setData("{\"toid\":" + idList.getString(i) + "}");
						hr.post();
						
						try {
							// Lekérdezzük a visszatérési értéket.
							String manipulatedResponse = manipulateTOResponse(hr.getResponse());
							if (manipulatedResponse != null)
								dataString += manipulatedResponse + ", ";
						} catch (JSONException e) {
							// A reply that is not valid JSON or has a wrong-typed field skips just
							// that object; an exception from post instead leaves both loops, and
							// the array is returned with later chunks still null.
							continue;
						}
					}
					
					// With no usable objects the text is "{tourism_object: [" and has no comma to
					// cut, so the chunk holds an empty list.
					int lastIndexOf = dataString.lastIndexOf(",");
					
					// Each appended object ends with ", ", so when one was added the last comma is
					// that separator and cutting there removes both comma and space.
					if (lastIndexOf != -1) dataString = dataString.substring(0, lastIndexOf);
					dataString += "] }";
					res[y] = dataString;
				}
				return res;
		    } catch (Exception e) {
		    	e.printStackTrace();
		    }
	    }
	    
	    return res;
	}
	
	/**
	 * Online only: fetches six fixed tourist objects by ID into one "{ tourism_object: [...] }"
	 * text; in prefilled mode it returns null without any request.
	 */
	public static String getTourismObjects(boolean fromPrefilledDb) {
	    HttpRequest hr = new HttpRequest();
	    String dataString = null;
	    
	    if (!fromPrefilledDb) {
		    hr = new HttpRequest("http://cycleservice.example/Interface/GetTouristObject.ashx");
		    
		    try {
		    	// Each ID has its own try block so one failed request does not stop the rest; the
		    	// first sets the opening text, the middle ones append with a trailing ", ", and
		    	// the last adds the closing "] }".
		    	hr.setData("{\"toid\":51409}");
		    	hr.post();
		    	dataString = "{ tourism_object: [" + manipulateTOResponse(hr.getResponse()) + ", ";
		    } catch (Exception e) {
		    	e.printStackTrace();
		    }
		    try {
		    	hr.setData("{\"toid\":530443}");
		    	hr.post();
		    	dataString += manipulateTOResponse(hr.getResponse()) + ", ";
		    } catch (Exception e) {
		    	e.printStackTrace();
		    }
		    try {
		    	hr.setData("{\"toid\":76660}");
		    	hr.post();
		    	dataString += manipulateTOResponse(hr.getResponse()) + ", ";
		    } catch (Exception e) {
		    	e.printStackTrace();
		    }
		    try {
		    	hr.setData("{\"toid\":76665}");
		    	hr.post();
		    	dataString += manipulateTOResponse(hr.getResponse()) + ", ";
		    } catch (Exception e) {
		    	e.printStackTrace();
		    }
		    try {
		    	hr.setData("{\"toid\":76650}");
		    	hr.post();
		    	dataString += manipulateTOResponse(hr.getResponse()) + ", ";
		    } catch (Exception e) {
		    	e.printStackTrace();
		    }
		    try {
		    	hr.setData("{\"toid\":61070}");
		    	hr.post();
		    	dataString += manipulateTOResponse(hr.getResponse()) + "] }";
		    } catch (ClientProtocolException e) {
		    	e.printStackTrace();
		    } catch (IOException e) {
		    	e.printStackTrace();
		    } catch (Exception e) {
		    	e.printStackTrace();
		    }
	    }

	    return dataString;
	}
	
	/**
	 * Fetches every fuel station into one "{fuel_station: [...] }" text with no chunking. A failed
	 * ID list request returns null; a failure part way returns the text built so far, without its
	 * closing "] }".
	 */
	public static String getFuelStations() {
	    HttpRequest hr = new HttpRequest();
	    String dataString = null;
	    
		// Először lekérdezzük a szükséges fsid-okat
	    hr = new HttpRequest("http://cycleservice.example/Interface/GetFillingStationIDList.ashx");
		try {
			hr.post();
			
			// Átalakítás JSONArray-á
			JSONArray idList = new JSONArray(hr.getResponse());
			int listLength = idList.length();
			
			hr = new HttpRequest("http://cycleservice.example/Interface/GetFillingStation.ashx");
			
			dataString = "{fuel_station: [";
			for (int i=0;i<listLength;i++) {
				hr.setData("{\"fsid\":" + idList.getString(i) + "}");
				hr.post();
				
				// Ha nem az utolsó elem
				if (i != listLength-1) {
					// Lekérdezzük a visszatérési értéket.
					String manipulatedResponse = manipulateFSResponse(hr.getResponse());
					if (manipulatedResponse != null)
						dataString += manipulatedResponse + ", ";
				} else {
					// Lekérdezzük a visszatérési értéket.
					String manipulatedResponse = manipulateFSResponse(hr.getResponse());
					// The last ID gets no trailing separator so the list ends on an object rather
					// than a comma.
					if (manipulatedResponse != null)
						dataString += manipulatedResponse;
				}
				
			}
			
			dataString += "] }";
			
			return dataString;
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	    
	    return dataString;
	}
	
	/**
	 * Online counterpart of getFuelStations split into chunks of 50 IDs, each "{fuel_station:
	 * [...] }"; prefilled mode returns null, as does a failed ID list request.
	 */
	public static String[] getChunkedFuelStations(boolean fromPrefilledDb) {
	    HttpRequest hr = new HttpRequest();
	    String dataString = null;
	    String[] res = null;
	    
	    if (!fromPrefilledDb) {
			// Először lekérdezzük a szükséges fsid-okat. Ezután pedig ezeket a "chunk-okra" szedjük.
		    hr = new HttpRequest("http://cycleservice.example/Interface/GetFillingStationIDList.ashx");
			try {
				hr.post();
				
				// Átalakítás JSONArray-á
				JSONArray idList = new JSONArray(hr.getResponse());
				int listLength = idList.length();
				
				hr = new HttpRequest("http://cycleservice.example/Interface/GetFillingStation.ashx");
				
				int multiplier = listLength / 50 ;
				res = new String[multiplier+1];
				for (int y=0;y<multiplier+1;y++) {
					dataString = "{fuel_station: [";
					
					// The comma is left off both for the overall last ID and for the last ID of
					// each full chunk: with 120 IDs, IDs 49 and 99 close chunks 0 and 1, and ID
					// 119 closes chunk 2.
					for (int i=y*50;i<(y+1)*50 && i<listLength;i++) {
						hr.setData("{\"fsid\":" + idList.getString(i) + "}");
						hr.post();
						
						// Ha nem az utolsó elem
						if (i != listLength-1 && i != (y+1)*50-1) {
							// Lekérdezzük a visszatérési értéket.
							String manipulatedResponse = manipulateFSResponse(hr.getResponse());
							// A null from manipulateFSResponse drops the station, and if that was
							// the chunk's last id the text before "]" still ends with ", ".
							if (manipulatedResponse != null)
								dataString += manipulatedResponse + ", ";
						} else {
							// Lekérdezzük a visszatérési értéket.
							String manipulatedResponse = manipulateFSResponse(hr.getResponse());
							if (manipulatedResponse != null)
								dataString += manipulatedResponse;
						}
						
					}
					
					// A chunk with no IDs, as when the count is an exact multiple of 50, becomes
					// "{fuel_station: [] }".
					dataString += "] }";
					res[y] = dataString;
				}
				
				return res;
		    } catch (Exception e) {
		    	e.printStackTrace();
		    }
	    }
	    
	    // A failure after res is created falls through to here, so chunks already built are kept
	    // and the remaining slots stay null.
	    return res;
	}
	
	/**
	 * Online only: posts to the trip list service and returns "{trip: [...]}" holding the reshaped
	 * array; prefilled mode or a failed request returns null.
	 */
	public static String getTrips(boolean fromPrefilledDb) {
	    HttpRequest hr = new HttpRequest();
	    String dataString = null;
	    
	    if (!fromPrefilledDb) {
		    hr = new HttpRequest("http://cycleservice.example/Interface/GetTripList.ashx");
		    
		    try {
		    	hr.post();
		    	// manipulateTripResponse never throws and gives "[]" for an unparseable reply, so
		    	// only the request itself can leave dataString null.
		    	dataString = "{trip: " + manipulateTripResponse(hr.getResponse()) + "}";
		    } catch (Exception e) {
		    	e.printStackTrace();
		    }
	    }
	    
	    return dataString;
	}
	
	/**
	 * Reshapes one tourist object reply: renames ID to id, rejects objects without usable
	 * coordinates, and turns each of the four ServiceSight objects into a one-element array.
	 * Returns the object text or null; a JSONException from a non-JSON reply or a wrong-typed
	 * field goes to the caller.
	 */
	private static String manipulateTOResponse(String response) throws JSONException {
		// Táblaszerkezet szintű átalakítás pl.: minden objektum
		// Mezőszerkezet szintű átalakítás pl.: enumok
		// Mezőszintű átalakítás pl.: mezőId átalakítása
		
		// Template adatok
		JSONObject outerObject = new JSONObject(response);
		if (outerObject.isNull("ID"))
			return null;
		
		long id = outerObject.getLong("ID");
		outerObject.remove("ID");
		outerObject.put("id", id);
		
		if (outerObject.isNull("Latitude"))
			return null;
		
		// A coordinate of exactly 0 is treated like a missing one, so an object lying at latitude
		// 0 or longitude 0 is dropped.
		double latitude = outerObject.getDouble("Latitude");
		
		if (latitude == 0)
			return null;
		
		if (outerObject.isNull("Longitude"))
			return null;
		
		double longitude = outerObject.getDouble("Longitude");
		
		if (longitude == 0)
			return null;

	    // Amilyen natural van, ahány elembe tesszük be - mindegyikbe beletesszük
	    if (!outerObject.isNull("ServiceSightNatural")) {
		    // getJSONObject requires the field to be an object; a value sent as an array throws
		    // JSONException to the caller.
		    JSONObject innerObject = outerObject.getJSONObject("ServiceSightNatural");
		    outerObject.remove("ServiceSightNatural");
		    if (innerObject != null) {
		    	JSONArray array = new JSONArray();
		    	array.put(innerObject);
		    	// Re-adding under the same key keeps the field name while changing its shape, e.g.
		    	// {"ServiceSightNatural":{...}} becomes {"ServiceSightNatural":[{...}]}.
		    	outerObject.put("ServiceSightNatural", array);
		    }
	    }
	    
	    // Amilyen church van, ahány elembe tesszük be - mindegyikbe beletesszük
    	if (!outerObject.isNull("ServiceSightChurch")) {
		    JSONObject innerObject = outerObject.getJSONObject("ServiceSightChurch");
		    outerObject.remove("ServiceSightChurch");
		    if (innerObject != null) {
		    	JSONArray array = new JSONArray();
		    	array.put(innerObject);
		    	outerObject.put("ServiceSightChurch", array);
		    }
    	}
    	
    	// Amilyen monument van, ahány elembe tesszük be - mindegyikbe beletesszük
    	if (!outerObject.isNull("ServiceSightMonument")) {
		    JSONObject innerObject = outerObject.getJSONObject("ServiceSightMonument");
		    outerObject.remove("ServiceSightMonument");
		    if (innerObject != null) {
		    	JSONArray array = new JSONArray();
		    	array.put(innerObject);
		    	outerObject.put("ServiceSightMonument", array);
		    }
    	}
    	
    	// Amilyen museum van, ahány elembe tesszük be - mindegyikbe beletesszük
    	if (!outerObject.isNull("ServiceSightMuseum")) {
		    JSONObject innerObject = outerObject.getJSONObject("ServiceSightMuseum");
		    outerObject.remove("ServiceSightMuseum");
		    if (innerObject != null) {
		    	JSONArray array = new JSONArray();
		    	array.put(innerObject);
		    	outerObject.put("ServiceSightMuseum", array);
		    }
    	}

		return outerObject.toString();
	}
	
	/**
	 * Flattens one fuel station reply into a single-level object: address, gps and contactInfo
	 * fields are copied to the top level, opening hours are optional, and services is copied as an
	 * array. Returns the object text or null.
	 */
	private static String manipulateFSResponse(String response) throws JSONException {
	    JSONObject result = new JSONObject();
	    
	    // A reply that is not JSON, or any missing required field, including services, makes the
	    // whole station null.
	    try {
	    	JSONObject row = new JSONObject(response);
	    	result.put("stationID", row.getInt("stationID"));
	    	result.put("stationName", row.getString("stationName"));
	    	
	    	JSONObject tmp = row.getJSONObject("address");
	    	// Every address, gps and contact field is required; any absent one, or a gps value of
	    	// the wrong type, makes the station null.
	    	result.put("country", tmp.getString("country"));
	    	result.put("county", tmp.getString("county"));
	    	result.put("city", tmp.getString("city"));
	    	result.put("zipcode", tmp.getString("zipcode"));
	    	result.put("houseAddress", tmp.getString("houseAddress"));
	    	
	    	tmp = row.getJSONObject("gps");
	    	result.put("latitude", tmp.getDouble("latitude"));
	    	result.put("latitudeSpecified", tmp.getBoolean("latitudeSpecified"));
	    	result.put("longitude", tmp.getDouble("longitude"));
	    	result.put("longitudeSpecified", tmp.getBoolean("longitudeSpecified"));
	    	
	    	tmp = row.getJSONObject("contactInfo");
	    	result.put("phoneNumber", tmp.getString("phoneNumber"));
	    	result.put("email", tmp.getString("email"));
	    	
	    	tmp = row.getJSONObject("openedHours");
	    	// Missing opening hour entries default to an empty string, but the openedHours object
	    	// itself must exist.
	    	try {
		    	result.put("openedSummerWeekDay", tmp.getString("openedSummerWeekDay"));
			} catch (JSONException e) {
				result.put("openedSummerWeekDay", "");
			}
	    	try {
		    	result.put("openedSummerSaturday", tmp.getString("openedSummerSaturday"));
			} catch (JSONException e) {
				result.put("openedSummerSaturday", "");
			}
	    	try {
		    	result.put("openedSummerSunday", tmp.getString("openedSummerSunday"));
			} catch (JSONException e) {
				result.put("openedSummerSunday", "");
			}
	    	try {
		    	result.put("openedWinterWeekDay", tmp.getString("openedWinterWeekDay"));
			} catch (JSONException e) {
				result.put("openedWinterWeekDay", "");
			}
	    	try {
		    	result.put("openedWinterSaturday", tmp.getString("openedWinterSaturday"));
			} catch (JSONException e) {
				result.put("openedWinterSaturday", "");
			}
	    	try {
		    	result.put("openedWinterSunday", tmp.getString("openedWinterSunday"));
			} catch (JSONException e) {
				result.put("openedWinterSunday", "");
			}
	    	try {
		    	result.put("winterToSummerDateSpecified", tmp.getBoolean("winterToSummerDateSpecified"));
			} catch (JSONException e) {
				// The two date flags fall back to the string "" rather than false, so readers of
				// these keys may get either a boolean or a string.
				result.put("winterToSummerDateSpecified", "");
			}
	    	try {
		    	result.put("summerToWinterDateSpecified", tmp.getBoolean("summerToWinterDateSpecified"));
			} catch (JSONException e) {
				result.put("summerToWinterDateSpecified", "");
			}
	    	
	    	result.put("services", row.getJSONArray("services"));
	    } catch (JSONException e) {
	    	return null;
	    }
	    
	    return result.toString();
	}
	
	/**
	 * Rebuilds the trip list reply as a JSON array of flat trip objects with a fixed set of keys.
	 * Returns "[]" if the reply is not a JSON array; a bad row is skipped without affecting the
	 * others.
	 */
	private static String manipulateTripResponse(String response) {
        JSONArray resultArray = new JSONArray();
        String s = "[]";
        
        try {
	        JSONArray responseArray = new JSONArray(response);
	        for (int i = 0; i < responseArray.length(); i++) {
	            try {
	                JSONObject row = responseArray.getJSONObject(i);	
	                JSONObject result = new JSONObject();
	                
	                // id, tripname, username, region, triptype, tripdifficulty, lenghttrip,
	                // estimatedtime, kmz and createdate are required; any missing one throws and
	                // the outer catch skips the row.
	                result.put("id", row.getInt("id"));
	                result.put("tripname", row.getString("tripname"));
	                result.put("username", row.getString("username"));
	                result.put("region", row.getString("region"));
	                result.put("triptype", row.getString("triptype"));
	                result.put("tripdifficulty", row.getString("tripdifficulty"));
	                result.put("lenghttrip", row.getString("lenghttrip"));
	                result.put("estimatedtime", row.getString("estimatedtime"));
	                
	                // Rows whose kmz does not end in ".kmz" are skipped; the check is case
	                // sensitive, so "route.KMZ" is dropped.
	                String kmz = row.getString("kmz");
	                
	                if (!kmz.endsWith(".kmz"))
	                	continue;
	                else
	                	result.put("kmz", kmz);
	                
	                result.put("createdate", row.getString("createdate"));
	               
	                try {
	                	// Optional string fields default to "" when absent, and the three numeric
	                	// ones at the end default to 0.
	                	result.put("description", row.getString("description"));
	                } catch (JSONException e) {
	                	result.put("description", "");
	                }
	                try {
	                	result.put("image", row.getString("image"));
	                } catch (JSONException e) {
	                	result.put("image", "");
	                }
	                try {
	                	result.put("rating", row.getString("rating"));
	                } catch (JSONException e) {
	                	result.put("rating", "");
	                }
	                try {
	                	result.put("leveldiffernce", row.getString("leveldiffernce"));
	                } catch (JSONException e) {
	                	result.put("leveldiffernce", "");
	                }
	                try {
	                	result.put("sights", row.getString("sights"));
	                } catch (JSONException e) {
	                	result.put("sights", "");
	                }
	                try {
	                	result.put("kmz_path", row.getString("kmz_path"));
	                } catch (JSONException e) {
	                	result.put("kmz_path", "");
	                }
	                try {
	                	result.put("trackid", row.getString("trackid"));
	                } catch (JSONException e) {
	                	result.put("trackid", "");
	                }
	                try {
	                	result.put("fuelstations", row.getString("fuelstations"));
	                } catch (JSONException e) {
	                	result.put("fuelstations", "");
	                }
	                try {
	                	result.put("firstLocationLat", row.getString("firstLocationLat"));
	                } catch (JSONException e) {
	                	result.put("firstLocationLat", "");
	                }
	                try {
	                	result.put("updatedate", row.getString("updatedate"));
	                } catch (JSONException e) {
	                	result.put("updatedate", "");
	                }
	                try {
	                	result.put("firstLocationLon", row.getString("firstLocationLon"));
	                } catch (JSONException e) {
	                	result.put("firstLocationLon", "");
	                }
	                try {
	                	// avgvote is read as a double, uservote and ispublished as ints; a value
	                	// that cannot be coerced falls back to 0 just like a missing one.
	                	result.put("avgvote", row.getDouble("avgvote"));
	                } catch (JSONException e) {
	                	result.put("avgvote", 0);
	                }
	                try {
	                	result.put("uservote", row.getInt("uservote"));
	                } catch (JSONException e) {
	                	result.put("uservote", 0);
	                }
	                try {
	                	result.put("ispublished", row.getInt("ispublished"));
	                } catch (JSONException e) {
	                	result.put("ispublished", 0);
	                }
	                resultArray.put(result);
                } catch (JSONException e) {
	                continue;
	            }
	        }
	        // Reached only when the reply parsed as an array; otherwise s keeps its "[]" start
	        // value.
	        s = resultArray.toString();
        } catch (JSONException e) {}
        
        return s;
	}
}
