/*
 * Stand-in for the app's backend (cycleservice.example, service.example, tripservice.example,
 * tracks.example, api.example, tripshare.example) and for the third-party services it calls (the
 * weather feed, Foursquare, Twitter and the Facebook Graph API), for the tests and the launcher.
 * One in-memory server on 127.0.0.1, http on port 80 and https on port 443, which tells the
 * services apart by the Host header. It starts from the seed data in stubs/server/data.json and
 * keeps what the clients send until it is stopped.
 * stubs/hosts maps the names to 127.0.0.1 and stubs/server.p12 holds its certificate; the clients
 * take that file as their trust store.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class BackendServer {
	/** Password of stubs/server.p12, both as key store and as trust store. */
	private static final String PASSWORD = "stubpass";

	/** Search radius around a position or a route, in metres. */
	private static final double NEAR = 1000;
	/** A 16x16 PNG, served for images nobody uploaded and as Facebook pictures. */
	private static final byte[] PICTURE = Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAOklEQVR42mP4TyJgQOPbzLJBQ/g0YKrG1MNAUDWaHgZiVCPrYSBSNVzPiNVAcrCSE3HkJA1yEh8xAABtN9HcKDTnlQAAAABJRU5ErkJggg==");
	private static final String JSON = "application/json; charset=utf-8";
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

	private static BackendServer sRunning;

	private final HttpServer mHttp;
	private final HttpsServer mHttps;
	private final Map<String, Object> mSeed;
	private final List<Map<String, Object>> mUsers, mTracks, mTrips;
	private final List<Map<String, Object>> mCheckins = new ArrayList<Map<String, Object>>();
	private final List<Map<String, Object>> mStatuses = new ArrayList<Map<String, Object>>();
	private final List<Map<String, Object>> mFeed = new ArrayList<Map<String, Object>>();
	/** Served files by "host/path". */
	private final Map<String, byte[]> mMedia = new HashMap<String, byte[]>();
	/** Twitter request tokens with their secret, callback and verifier. */
	private final Map<String, Map<String, Object>> mRequestTokens = new HashMap<String, Map<String, Object>>();
	private final Set<String> mTwitterTokens = new HashSet<String>(), mFoursquareTokens = new HashSet<String>();
	private final SecureRandom mRandom = new SecureRandom();
	private int mNextId = 1000;

	// API ========================================================================================

	/**
	 * Starts the server unless it runs already. Files come from the directory in system property
	 * stubserver.dir, by default "stubs" in the working directory.
	 */
	public static synchronized void start() throws IOException {
		if (sRunning == null) sRunning = new BackendServer(new File(System.getProperty("stubserver.dir", "stubs")));
	}

	/** Stops the server; what it kept is dropped, the next start begins from the seed again. */
	public static void stop() {
		final BackendServer server;
		synchronized (BackendServer.class) {
			server = sRunning;
			sRunning = null;
		}
		// outside the lock, as stopping waits for a request that may be waiting for it
		if (server != null) {
			server.mHttp.stop(0);
			server.mHttps.stop(0);
		}
	}

	/**
	 * A copy of the records kept: "users", "tracks", "trips" (with their "comments" and "votes"),
	 * "checkins" (Foursquare), "statuses" (Twitter) or "feed" (Facebook posts). Empty when the
	 * server is not running.
	 */
	@SuppressWarnings("unchecked")
	public static synchronized List<Map<String, Object>> kept(String what) {
		if (sRunning == null) return new ArrayList<Map<String, Object>>();
		final Map<String, List<Map<String, Object>>> all = new HashMap<String, List<Map<String, Object>>>();
		all.put("users", sRunning.mUsers);
		all.put("tracks", sRunning.mTracks);
		all.put("trips", sRunning.mTrips);
		all.put("checkins", sRunning.mCheckins);
		all.put("statuses", sRunning.mStatuses);
		all.put("feed", sRunning.mFeed);
		return (List<Map<String, Object>>) parse(JSONValue.toJSONString(all.get(what)));
	}

	// SETUP ======================================================================================

	private BackendServer(File dir) throws IOException {
		mSeed = asMap(parse(new String(Files.readAllBytes(new File(dir, "server/data.json").toPath()), UTF_8)));
		mUsers = rows(mSeed.get("users"));
		mTracks = rows(mSeed.get("tracks"));
		mTrips = rows(mSeed.get("trips"));
		for (Map<String, Object> t : mTracks) {
			t.put("kmzurl", putMedia("tracks.example/media/tracks/track_" + s(t, "id") + ".kmz",
					kmz("Track " + s(t, "id"), s(t, "route"))));
			t.remove("route");
		}
		for (Map<String, Object> t : mTrips) finishTrip(t);

		final InetAddress local = InetAddress.getLoopbackAddress();
		final SSLContext ssl;
		try (InputStream in = new FileInputStream(new File(dir, "server.p12"))) {
			final KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(in, PASSWORD.toCharArray());
			final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, PASSWORD.toCharArray());
			ssl = SSLContext.getInstance("TLS", "SunJSSE");
			ssl.init(kmf.getKeyManagers(), null, null);
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
		mHttp = HttpServer.create(new InetSocketAddress(local, 80), 0);
		try {
			mHttps = HttpsServer.create(new InetSocketAddress(local, 443), 0);
		} catch (IOException e) {
			mHttp.stop(0);
			throw e;
		}
		mHttps.setHttpsConfigurator(new HttpsConfigurator(ssl));
		mHttp.createContext("/", this::handle);
		mHttps.createContext("/", this::handle);
		mHttp.start();
		mHttps.start();
	}

	/** Builds a trip's KMZ from its route and works out what the trip list derives from it. */
	private void finishTrip(Map<String, Object> t) {
		final List<double[]> route = points(s(t, "route"));
		double length = 0, min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
		for (int i = 0; i < route.size(); i++) {
			if (i > 0) length += distance(route.get(i - 1)[1], route.get(i - 1)[0], route.get(i)[1], route.get(i)[0]);
			min = Math.min(min, route.get(i)[2]);
			max = Math.max(max, route.get(i)[2]);
		}
		t.put("kmz", putMedia("tripservice.example/media/trip_" + s(t, "id") + ".kmz", kmz(s(t, "tripname"), s(t, "route"))));
		t.put("lenghttrip", String.format(Locale.US, "%.1f", length / 1000));
		t.put("leveldiffernce", String.valueOf(Math.round(max - min)));
		t.put("firstLocationLat", String.valueOf(route.get(0)[1]));
		t.put("firstLocationLon", String.valueOf(route.get(0)[0]));
		final List<String> sights = new ArrayList<String>(), stations = new ArrayList<String>();
		for (Map<String, Object> o : rows(mSeed.get("tourist_objects"))) {
			if (s(o, "ServiceType").equals("1") && toRoute(num(o.get("Latitude")), num(o.get("Longitude")), route) <= NEAR) sights.add(s(o, "ID"));
		}
		for (Map<String, Object> f : rows(mSeed.get("fuel_stations"))) {
			final Map<String, Object> gps = asMap(f.get("gps"));
			if (toRoute(num(gps.get("latitude")), num(gps.get("longitude")), route) <= NEAR) stations.add(s(f, "stationID"));
		}
		t.put("sights", "[" + String.join(",", sights) + "]");
		t.put("fuelstations", "[" + String.join(",", stations) + "]");
		if (!t.containsKey("comments")) t.put("comments", new ArrayList<Object>());
		if (!t.containsKey("votes")) t.put("votes", new LinkedHashMap<String, Object>());
		countVotes(t);
	}

	private void countVotes(Map<String, Object> t) {
		final Map<String, Object> votes = asMap(t.get("votes"));
		double sum = 0;
		for (Object v : votes.values()) sum += num(v);
		final double average = votes.isEmpty() ? 0 : sum / votes.size();
		t.put("avgvote", average);
		t.put("rating", String.valueOf(Math.round(average)));
		t.put("uservote", (long) votes.size());
	}

	/** Parses one JSON value; throws IllegalArgumentException on malformed text. */
	private static Object parse(String text) {
		try {
			return new JSONParser().parse(text);
		} catch (ParseException e) {
			throw new IllegalArgumentException(e.toString());
		}
	}

	// REQUESTS ===================================================================================

	private void handle(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			final Request r = new Request(ex);
			String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).toLowerCase(Locale.ROOT);
			if (host.indexOf(':') > 0) host = host.substring(0, host.indexOf(':'));
			synchronized (BackendServer.class) {
				reply = route(host, ex.getRequestURI().getPath(), r);
			}
		} catch (RuntimeException e) {
			reply = new Reply(400, JSON, JSONValue.toJSONString(obj("message", "Bad request: " + e)));
		}
		ex.getResponseHeaders().set("Content-Type", reply.type);
		if (reply.location != null) ex.getResponseHeaders().set("Location", reply.location);
		ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(reply.body);
		}
	}

	private Reply route(String host, String path, Request r) {
		// The HTTP method is never looked at, so GET and POST reach the same handler. Twitter's
		// statuses/update and Foursquare's checkins/add take only POST.
		switch (host + path) {
			case "cycleservice.example/Interface/Linkservice.ashx":
				return json(mSeed.get("links"));
			case "cycleservice.example/Interface/NewsService.ashx":
				return news(r.json());
			case "cycleservice.example/Interface/Adviceservice.ashx":
				return json(mSeed.get("advice"));
			case "cycleservice.example/Interface/GetTouristObjectIDList.ashx":
				return json(ids(rows(mSeed.get("tourist_objects")), "ID"));
			case "cycleservice.example/Interface/GetTouristObject.ashx":
				return json(orEmpty(find(rows(mSeed.get("tourist_objects")), "ID", r.json().get("toid"))));
			case "cycleservice.example/Interface/GetFillingStationIDList.ashx":
				return json(ids(rows(mSeed.get("fuel_stations")), "stationID"));
			case "cycleservice.example/Interface/GetFillingStation.ashx":
				return json(orEmpty(find(rows(mSeed.get("fuel_stations")), "stationID", r.json().get("fsid"))));
			case "cycleservice.example/Interface/GetTripList.ashx":
				return tripList();
			case "service.example/Interface/Loginservice.ashx":
				return login(r.json());
			case "service.example/Interface/CreateUserService.ashx":
				return createUser(r.json());
			case "service.example/Interface/FBLoginService.ashx":
				return facebookLogin(r.json());
			case "service.example/Interface/CreateFbUserService.ashx":
				return createFacebookUser(r.json());
			case "tracks.example/Interface/AddTrackService.ashx":
				return addTrack(r.json());
			case "api.example/Interface/GetTrackService.ashx":
				return tracks(r.json());
			case "tripshare.example/Interface/SendTripService.ashx":
				return sendTrip(r.json());
			case "tripservice.example/Interface/FillingStation/GetComments.ashx":
				return comments(r.json());
			case "tripservice.example/Interface/FillingStation/AddCommentService.ashx":
				return addComment(r.json());
			case "tripservice.example/Interface/TrackRateService.ashx":
				return rate(r.json());
			case "free.worldweatheronline.com/feed/weather.ashx":
				return weather(r);
			case "foursquare.com/oauth2/authenticate":
				return foursquareLogin(r);
			case "api.foursquare.com/v2/venues/search":
				return venues(r);
			case "api.foursquare.com/v2/checkins/add":
				return checkin(r);
			case "api.twitter.com/oauth/request_token":
				return requestToken(r);
			case "api.twitter.com/oauth/authorize":
				return authorize(r);
			case "api.twitter.com/oauth/access_token":
				return accessToken(r);
			case "twitter.com/statuses/update.json":
				return status(r);
			case "graph.facebook.com/me":
			case "graph.facebook.com/me/feed":
				return graph(path, r);
		}
		final byte[] media = mMedia.get(host + path);
		if (media != null) return new Reply(200, path.endsWith(".kmz") ? "application/vnd.google-earth.kmz" : "image/png", media);
		// A Facebook picture request here gives the same 16x16 PNG with status 200 for any id.
		// Facebook by default answers a picture request with a redirect to the image.
		if (path.startsWith("/media/images/") || path.startsWith("/media/pics/") || (host.equals("graph.facebook.com") && path.endsWith("/picture"))) {
			return new Reply(200, "image/png", PICTURE);
		}
		return new Reply(404, JSON, JSONValue.toJSONString(obj("message", "No such page: " + host + path)));
	}

	// cycleservice.example =======================================================================

	/** News of the asked link ids, all news for none. */
	private Reply news(Map<String, Object> in) {
		final List<String> links = new ArrayList<String>();
		if (in.get("link_ids") instanceof List) for (Object o : (List<?>) in.get("link_ids")) links.add(str(o));
		final List<Object> res = new ArrayList<Object>();
		for (Map<String, Object> n : rows(mSeed.get("news"))) {
			if (links.isEmpty() || links.contains(s(n, "link"))) {
				final Map<String, Object> row = new LinkedHashMap<String, Object>(n);
				row.remove("link");
				res.add(row);
			}
		}
		return json(res);
	}

	private Reply tripList() {
		final List<Object> res = new ArrayList<Object>();
		for (Map<String, Object> t : mTrips) {
			final Map<String, Object> row = obj("id", t.get("id"));
			for (String k : new String[] { "tripname", "username", "region", "triptype", "tripdifficulty", "lenghttrip",
					"estimatedtime", "kmz", "createdate", "updatedate", "description", "image", "rating", "leveldiffernce",
					"sights", "fuelstations", "trackid", "firstLocationLat", "firstLocationLon" }) {
				row.put(k, s(t, k));
			}
			// the client lists a region's trips by the region's id, the one it sends with a shared trip
			for (Map.Entry<String, Object> r : asMap(mSeed.get("regions")).entrySet()) {
				if (r.getValue().equals(t.get("region"))) row.put("region", Long.valueOf(r.getKey()));
			}
			// the client downloads a KMZ whose kmz_path is a tripservice.example/media URL
			row.put("kmz_path", s(t, "kmz"));
			row.put("avgvote", t.get("avgvote"));
			row.put("uservote", t.get("uservote"));
			row.put("ispublished", 1L);
			res.add(row);
		}
		return json(res);
	}

	// service.example ============================================================================

	private Reply login(Map<String, Object> in) {
		final Map<String, Object> u = find(mUsers, "email", in.get("email"));
		if (u == null || !s(u, "password").equals(new String(decode(s(in, "password")), UTF_8))) {
			return message("Wrong e-mail address or password.");
		}
		return user(u);
	}

	private Reply createUser(Map<String, Object> in) {
		if (find(mUsers, "email", in.get("email")) != null) return message("The username is already in use.");
		final long id = nextId();
		final String picture = s(in, "picture").isEmpty() ? ""
				: putMedia("service.example/media/pics/user_" + id + ".png", decode(s(in, "picture")));
		final Map<String, Object> u = obj("userid", id, "email", s(in, "email"), "password",
				new String(decode(s(in, "password")), UTF_8), "nickname", s(in, "nickname"), "picture", picture, "facebookid", "");
		mUsers.add(u);
		return user(u);
	}

	/** Finds the user by Facebook id, or links it to the user of the same e-mail address. */
	private Reply facebookLogin(Map<String, Object> in) {
		Map<String, Object> u = find(mUsers, "facebookid", in.get("facebookid"));
		if (u == null) {
			u = find(mUsers, "email", in.get("email"));
			if (u == null || !s(u, "facebookid").isEmpty()) return message("No user belongs to this Facebook account.");
			u.put("facebookid", s(in, "facebookid"));
		}
		return user(u);
	}

	private Reply createFacebookUser(Map<String, Object> in) {
		if (find(mUsers, "facebookid", in.get("facebookid")) != null || find(mUsers, "email", in.get("email")) != null) {
			return message("The username is already in use.");
		}
		final Map<String, Object> account = find(rows(mSeed.get("facebook")), "id", in.get("facebookid"));
		final Map<String, Object> u = obj("userid", nextId(), "email", s(in, "email"), "password", "",
				"nickname", account == null ? s(in, "email") : s(account, "name"),
				"picture", "http://graph.facebook.com/" + s(in, "facebookid") + "/picture", "facebookid", s(in, "facebookid"));
		mUsers.add(u);
		return user(u);
	}

	private static Reply user(Map<String, Object> u) {
		return json(obj("userid", u.get("userid"), "picture", s(u, "picture"), "nickname", s(u, "nickname")));
	}

	// tracks.example, api.example, tripshare.example ============================================

	private Reply addTrack(Map<String, Object> in) {
		if (find(mUsers, "userid", in.get("userdid")) == null) return message("Unknown user.");
		final long id = nextId();
		final String url = putMedia("tracks.example/media/tracks/track_" + id + ".kmz", decode(s(in, "trackdata")));
		final Map<String, Object> t = obj("id", id, "userid", s(in, "userdid"));
		for (String k : new String[] { "distancetraveled", "elapsedtime", "heightdifference", "averagespeed", "upspeed" }) {
			t.put(k, s(in, k));
		}
		t.put("kmzurl", url);
		mTracks.add(t);
		return json(obj("trackid", id, "kmzfile", url));
	}

	private Reply tracks(Map<String, Object> in) {
		final List<Object> res = new ArrayList<Object>();
		for (Map<String, Object> t : mTracks) {
			if (!s(t, "userid").equals(s(in, "userid"))) continue;
			final Map<String, Object> row = obj("id", t.get("id"));
			for (String k : new String[] { "distancetraveled", "elapsedtime", "heightdifference", "averagespeed", "upspeed", "kmzurl" }) {
				row.put(k, s(t, k));
			}
			res.add(row);
		}
		return json(res);
	}

	/** Makes a trip of an uploaded track, its route taken from the track's KMZ. */
	private Reply sendTrip(Map<String, Object> in) {
		final Map<String, Object> track = find(mTracks, "id", in.get("trackid"));
		if (track == null) return json(obj("result", "error", "message", "Unknown track."));
		final String route = route(mMedia.get(s(track, "kmzurl").substring("http://".length())));
		if (route == null) return json(obj("result", "error", "message", "The track has no route."));
		final long id = nextId();
		final String now = LocalDateTime.now().format(DATE);
		final Map<String, Object> t = obj("id", id, "tripname", s(in, "tripname"), "username", s(in, "username"),
				"region", name("regions", in.get("region")), "triptype", name("triptypes", in.get("triptype")),
				"tripdifficulty", name("difficulties", in.get("tripdifficulty")),
				"estimatedtime", String.valueOf(Math.max(1, (long) Math.ceil(num(track.get("elapsedtime")) / 3600))),
				"description", s(in, "description"), "trackid", s(track, "id"), "createdate", now, "updatedate", now,
				"image", s(in, "image").isEmpty() ? ""
						: putMedia("tripservice.example/media/images/trip_" + id + ".png", decode(s(in, "image"))),
				"route", route);
		finishTrip(t);
		mTrips.add(t);
		return json(obj("result", "success", "tripid", id));
	}

	// tripservice.example ========================================================================

	/** Comments of a trip, newest first. */
	private Reply comments(Map<String, Object> in) {
		final List<Object> res = new ArrayList<Object>();
		final Map<String, Object> t = find(mTrips, "id", in.get("trackid"));
		if (t != null) {
			for (Map<String, Object> c : rows(t.get("comments"))) {
				res.add(obj("comment", s(c, "comment"), "username", s(c, "username"), "createdate", s(c, "createdate")));
			}
			Collections.reverse(res);
		}
		return json(res);
	}

	private Reply addComment(Map<String, Object> in) {
		final Map<String, Object> t = find(mTrips, "id", in.get("trackid"));
		if (t == null) return json(obj("result", "error", "message", "Unknown trip."));
		rows(t.get("comments")).add(obj("comment", s(in, "comment"), "username", s(in, "username"),
				"createdate", LocalDateTime.now().format(DATE)));
		return json(obj("result", "success"));
	}

	/** One vote per user; a new vote replaces the user's earlier one. */
	private Reply rate(Map<String, Object> in) {
		final Map<String, Object> t = find(mTrips, "id", in.get("track_id"));
		final long rate = (long) num(in.get("rate"));
		if (t == null || rate < 1 || rate > 5) return json(obj("result", "error", "message", "Unknown trip or bad rate."));
		asMap(t.get("votes")).put(s(in, "user_id"), rate);
		countVotes(t);
		return json(obj("result", "success"));
	}

	// free.worldweatheronline.com ================================================================

	/** The forecast of the seeded place nearest to q=lat,lon, for num_of_days days from today. */
	private Reply weather(Request r) {
		final double[] q = latLng(r.param("q"));
		// The key parameter is never read, so a request with any key or none gets a forecast. The
		// real weather feed refuses requests without a valid key.
		if (q == null) return json(obj("data", obj("error", list(obj("msg",
				"Unable to find any matching weather location to the query submitted!")))));
		Map<String, Object> best = null;
		for (Map<String, Object> p : rows(mSeed.get("weather"))) {
			if (best == null || distance(q[0], q[1], num(p.get("lat")), num(p.get("lon")))
					< distance(q[0], q[1], num(best.get("lat")), num(best.get("lon")))) best = p;
		}
		final List<Map<String, Object>> days = rows(best.get("days"));
		final int n = r.param("num_of_days").isEmpty() ? 1 : Integer.parseInt(r.param("num_of_days"));
		return json(obj("data", obj("weather", days.subList(0, Math.min(n, days.size())))));
	}

	// Foursquare =================================================================================

	/** The login page: sends the browser on to redirect_uri with a new token in the fragment. */
	private Reply foursquareLogin(Request r) {
		// client_id and response_type are not read and no sign-in page is shown. Foursquare checks
		// the client_id and lets the user sign in and allow access before it redirects.
		if (r.param("redirect_uri").isEmpty()) return new Reply(400, "text/plain", "Missing redirect_uri");
		final String token = token("fsq");
		mFoursquareTokens.add(token);
		return Reply.redirect(r.param("redirect_uri") + "#access_token=" + token);
	}

	/** The seeded venues within NEAR of ll, nearest first. */
	private Reply venues(Request r) {
		if (!mFoursquareTokens.contains(r.param("oauth_token"))) return foursquareError(401, "invalid_auth", "OAuth token invalid or revoked.");
		final double[] ll = latLng(r.param("ll"));
		if (ll == null) return foursquareError(400, "param_error", "Must provide parameter ll");
		// The radius, limit and query parameters are not read, so every seeded venue within NEAR
		// comes back. Foursquare narrows and caps the list by those parameters.
		final List<Map<String, Object>> res = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> v : rows(mSeed.get("venues"))) {
			final long d = Math.round(distance(ll[0], ll[1], num(v.get("lat")), num(v.get("lng"))));
			if (d <= NEAR) res.add(obj("id", s(v, "id"), "name", s(v, "name"),
					"location", obj("lat", v.get("lat"), "lng", v.get("lng"), "distance", d)));
		}
		res.sort((a, b) -> Long.compare((Long) asMap(a.get("location")).get("distance"), (Long) asMap(b.get("location")).get("distance")));
		return json(obj("meta", obj("code", 200L), "response", obj("venues", res)));
	}

	private Reply checkin(Request r) {
		if (!mFoursquareTokens.contains(r.param("oauth_token"))) return foursquareError(401, "invalid_auth", "OAuth token invalid or revoked.");
		final Map<String, Object> venue = find(rows(mSeed.get("venues")), "id", r.param("venueId"));
		if (venue == null) return foursquareError(400, "param_error", "Value " + r.param("venueId") + " is invalid for venue id");
		mCheckins.add(obj("venue", obj("id", s(venue, "id"), "name", s(venue, "name")), "shout", r.param("shout"), "ll", r.param("ll")));
		// The success reply holds only meta. Foursquare's reply to a check-in also carries the new
		// check-in under response.
		return json(obj("meta", obj("code", 200L)));
	}

	private static Reply foursquareError(int code, String type, String detail) {
		return new Reply(code, JSON, JSONValue.toJSONString(obj("meta", obj("code", (long) code, "errorType", type, "errorDetail", detail))));
	}

	// Twitter (OAuth 1.0a; signatures are not checked) ===========================================

	private Reply requestToken(Request r) {
		final String token = token("rt");
		final Map<String, Object> t = obj("secret", token("rs"), "callback", oauth(r).get("oauth_callback"));
		mRequestTokens.put(token, t);
		return new Reply(200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + t.get("secret") + "&oauth_callback_confirmed=true");
	}

	/** The authorize page: grants at once and sends the browser on to the callback with the verifier. */
	private Reply authorize(Request r) {
		final Map<String, Object> t = mRequestTokens.get(r.param("oauth_token"));
		if (t == null) return new Reply(401, "text/plain", "Invalid request token.");
		final String verifier = token("v");
		t.put("verifier", verifier);
		final String callback = s(t, "callback");
		return Reply.redirect(callback + (callback.contains("?") ? "&" : "?") + "oauth_token=" + r.param("oauth_token") + "&oauth_verifier=" + verifier);
	}

	private Reply accessToken(Request r) {
		final Map<String, String> oauth = oauth(r);
		final Map<String, Object> t = mRequestTokens.get(oauth.get("oauth_token"));
		if (t == null || !s(t, "verifier").equals(oauth.get("oauth_verifier"))) return new Reply(401, "text/plain", "Invalid request token.");
		mRequestTokens.remove(oauth.get("oauth_token"));
		final String token = token("at");
		mTwitterTokens.add(token);
		// The reply ends after the token and its secret. Twitter's access_token reply also gives
		// the account's user_id and screen_name.
		return new Reply(200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + token("as"));
	}

	private Reply status(Request r) {
		final String token = oauth(r).get("oauth_token");
		if (!mTwitterTokens.contains(token)) {
			return new Reply(401, JSON, JSONValue.toJSONString(obj("error", "Invalid / expired Token", "request", "/statuses/update.json")));
		}
		// The status is kept with no check of its length or of a repeat. Twitter refuses an
		// over-long or duplicate status, and its reply is the whole tweet object, with id, user
		// and created_at, not just the text.
		mStatuses.add(obj("text", r.param("status"), "token", token));
		return json(obj("text", r.param("status")));
	}

	/** OAuth parameters from the Authorization header, the query and a form body. */
	private static Map<String, String> oauth(Request r) {
		final Map<String, String> res = new HashMap<String, String>(r.params);
		final String header = r.ex.getRequestHeaders().getFirst("Authorization");
		if (header != null && header.startsWith("OAuth ")) {
			final Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
			while (m.find()) res.put(m.group(1), URLDecoder.decode(m.group(2), UTF_8));
		}
		return res;
	}

	// Facebook ===================================================================================

	/**
	 * GET me gives the token's account; POST me/feed keeps the post. The Facebook stand-in makes
	 * its session tokens up itself, so any non-empty token opens a session of the first seeded
	 * account.
	 */
	private Reply graph(String path, Request r) {
		if (r.param("access_token").isEmpty()) {
			return new Reply(400, JSON, JSONValue.toJSONString(obj("error", obj("type", "OAuthException", "message", "Invalid OAuth access token."))));
		}
		final Map<String, Object> account = rows(mSeed.get("facebook")).get(0);
		if (path.equals("/me")) return json(obj("id", s(account, "id"), "name", s(account, "name"), "email", s(account, "email")));
		// Because the method is not checked, a GET on me/feed also keeps a new post here. On
		// Facebook a GET on me/feed reads the feed.
		final Map<String, Object> post = obj("id", s(account, "id") + "_" + nextId());
		for (String k : new String[] { "message", "picture", "link", "name", "caption", "description" }) {
			if (r.params.containsKey(k)) post.put(k, r.param(k));
		}
		mFeed.add(post);
		return json(obj("id", post.get("id")));
	}

	// HELPERS ====================================================================================

	private long nextId() {
		return mNextId++;
	}

	private String token(String prefix) {
		return prefix + new BigInteger(80, mRandom).toString(36);
	}

	private String putMedia(String hostPath, byte[] bytes) {
		mMedia.put(hostPath, bytes);
		return "http://" + hostPath;
	}

	/** The display name of an id in a seed table (regions, triptypes, difficulties). */
	private String name(String table, Object id) {
		return id == null ? "" : asMap(mSeed.get(table)).getOrDefault(str(id), str(id)).toString();
	}

	private static Reply json(Object o) {
		return new Reply(200, JSON, JSONValue.toJSONString(o));
	}

	private static Reply message(String m) {
		return json(obj("message", m));
	}

	private static List<Object> ids(List<Map<String, Object>> rows, String key) {
		final List<Object> res = new ArrayList<Object>();
		for (Map<String, Object> row : rows) res.add(row.get(key));
		return res;
	}

	private static Map<String, Object> find(List<Map<String, Object>> rows, String key, Object value) {
		if (str(value).isEmpty()) return null;
		for (Map<String, Object> row : rows) if (str(row.get(key)).equals(str(value))) return row;
		return null;
	}

	private static Map<String, Object> orEmpty(Map<String, Object> m) {
		return m == null ? new LinkedHashMap<String, Object>() : m;
	}

	/** Base64 with any line breaks and spaces left out. */
	private static byte[] decode(String s) {
		return Base64.getDecoder().decode(s.replaceAll("\\s", ""));
	}

	/** A single-LineString KMZ of "lon,lat,alt lon,lat,alt ..." coordinates. */
	private static byte[] kmz(String name, String coordinates) {
		final String n = name.replace("&", "&amp;").replace("<", "&lt;");
		final String kml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>" + n
				+ "</name><Placemark><name>" + n + "</name><Style><LineStyle><color>ffff0000</color><width>5</width></LineStyle></Style>"
				+ "<LineString><coordinates>" + coordinates + "</coordinates></LineString></Placemark></Document></kml>";
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.putNextEntry(new ZipEntry("doc.kml"));
			zip.write(kml.getBytes(UTF_8));
			zip.closeEntry();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	/** The coordinates of the first LineString in a KMZ, one space apart; null if there are none. */
	private static String route(byte[] kmz) {
		if (kmz == null) return null;
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(kmz))) {
			for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
				if (!e.getName().endsWith(".kml")) continue;
				final Matcher m = Pattern.compile("<LineString>.*?<coordinates>(.*?)</coordinates>", Pattern.DOTALL)
						.matcher(new String(zip.readAllBytes(), UTF_8));
				if (m.find() && !m.group(1).trim().isEmpty()) return m.group(1).trim().replaceAll("\\s+", " ");
			}
		} catch (IOException e) {
			return null;
		}
		return null;
	}

	/** {lon, lat, alt} of each "lon,lat[,alt]". */
	private static List<double[]> points(String coordinates) {
		final List<double[]> res = new ArrayList<double[]>();
		for (String p : coordinates.trim().split("\\s+")) {
			final String[] v = p.split(",");
			res.add(new double[] { Double.parseDouble(v[0]), Double.parseDouble(v[1]), v.length > 2 ? Double.parseDouble(v[2]) : 0 });
		}
		return res;
	}

	private static double[] latLng(String ll) {
		try {
			final String[] v = ll.split(",");
			return new double[] { Double.parseDouble(v[0].trim()), Double.parseDouble(v[1].trim()) };
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** Great-circle distance in metres. */
	private static double distance(double lat1, double lon1, double lat2, double lon2) {
		final double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		final double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}

	/** Distance in metres from a position to the nearest segment of a route, on a flat local map. */
	private static double toRoute(double lat, double lon, List<double[]> route) {
		final double my = 6371000 * Math.PI / 180, mx = my * Math.cos(Math.toRadians(lat));
		double best = Double.MAX_VALUE;
		for (int i = 0; i < route.size(); i++) {
			final double[] a = route.get(i), b = route.get(Math.min(i + 1, route.size() - 1));
			final double px = (lon - a[0]) * mx, py = (lat - a[1]) * my, bx = (b[0] - a[0]) * mx, by = (b[1] - a[1]) * my;
			final double len = bx * bx + by * by;
			final double f = len == 0 ? 0 : Math.max(0, Math.min(1, (px * bx + py * by) / len));
			best = Math.min(best, Math.hypot(px - f * bx, py - f * by));
		}
		return best;
	}

	/** A value as the client's getString sees it; "" for none, whole numbers without ".0". */
	private static String str(Object o) {
		if (o == null) return "";
		if (o instanceof Double && (Double) o == Math.rint((Double) o)) return String.valueOf(((Double) o).longValue());
		return o.toString();
	}

	private static String s(Map<String, Object> m, String key) {
		return str(m.get(key));
	}

	private static double num(Object o) {
		return o instanceof Number ? ((Number) o).doubleValue() : Double.parseDouble(str(o));
	}

	private static Map<String, Object> obj(Object... kv) {
		final Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	private static List<Object> list(Object... items) {
		return new ArrayList<Object>(Arrays.asList(items));
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> asMap(Object o) {
		return (Map<String, Object>) o;
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> rows(Object o) {
		return (List<Map<String, Object>>) o;
	}

	/** A request's body, read as UTF-8, and its parameters from the query and a form body. */
	private static final class Request {
		final HttpExchange ex;
		final String body;
		final Map<String, String> params = new LinkedHashMap<String, String>();

		Request(HttpExchange ex) throws IOException {
			this.ex = ex;
			final byte[] bytes = ex.getRequestBody().readAllBytes();
			body = new String(bytes, UTF_8).trim();
			form(ex.getRequestURI().getRawQuery());
			if (!body.startsWith("{") && !body.startsWith("[")) form(body);
		}

		String param(String key) {
			final String v = params.get(key);
			return v == null ? "" : v;
		}

		/** The JSON object of the body, or the parameters where no JSON body came. */
		Map<String, Object> json() {
			if (body.startsWith("{")) return asMap(parse(body));
			return new LinkedHashMap<String, Object>(params);
		}

		private void form(String text) {
			if (text == null || text.isEmpty()) return;
			for (String pair : text.split("&")) {
				final int eq = pair.indexOf('=');
				if (eq < 0) params.put(URLDecoder.decode(pair, UTF_8), "");
				else params.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
			}
		}
	}

	private static final class Reply {
		final int status;
		final String type;
		final byte[] body;
		String location;

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		Reply(int status, String type, String body) {
			this(status, type, body.getBytes(UTF_8));
		}

		static Reply redirect(String url) {
			final Reply r = new Reply(302, "text/html", "<html><body><a href=\"" + url + "\">continue</a></body></html>");
			r.location = url;
			return r;
		}
	}
}
