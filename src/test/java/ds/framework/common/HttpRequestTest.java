/*
 * Drives HttpRequest in the three ways the app calls it, against a local backend started once for
 * the class: a GET whose added pairs become the query string, a form POST with a header and
 * non-ASCII text, and a POST of a raw JSON body. Each test checks the reply parsed with org.json,
 * and the form test also reads back what the backend kept.
 */
package ds.framework.common;

import static org.junit.Assert.assertEquals;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.BackendServer;

/**
 * HttpRequest against the backend stand-in, used the way the app's callers use it.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {

	@BeforeClass
	public static void startServer() throws Exception {
		BackendServer.start();
	}

	@Test
	public void getSendsTheDataAsQueryString() throws Exception {
		// as WeatherWidget asks for the forecast of a position
		HttpRequest hr = new HttpRequest("http://free.worldweatheronline.com/feed/weather.ashx");
		hr.addData("key", "YOUR_API_KEY");
		hr.addData("format", "json");
		hr.addData("q", 46.92 + "," + 17.89);
		hr.addData("num_of_days", 2);
		hr.get();

		assertEquals(200, hr.getStatusCode());
		JSONArray days = new JSONObject(hr.getResponse()).getJSONObject("data").getJSONArray("weather");
		assertEquals(2, days.length());
		// the Balaton forecast of the seed, not the Budapest one
		assertEquals(26, days.getJSONObject(0).getInt("tempMaxC"));
	}

	@Test
	public void postSendsTheDataAsUtf8FormBodyWithTheHeaders() throws Exception {
		// A token is fetched first: the authorize URL answers with a redirect whose Location
		// header holds the token after #access_token=, and turning off redirects keeps that header
		// readable instead of following it.
		HttpURLConnection login = (HttpURLConnection) new URL("https://foursquare.com/oauth2/authenticate"
				+ "?client_id=c&response_type=token&redirect_uri=http://cb.example/&display=touch").openConnection();
		login.setInstanceFollowRedirects(false);
		// If the fragment is missing, split()[1] throws, so the test fails before any check-in is
		// posted.
		String token = login.getHeaderField("Location").split("#access_token=")[1];

		// as Foursquare checks in, over https
		HttpRequest hr = new HttpRequest();
		hr.addHeader("Accept", "application/json");
		hr.setUrl("https://api.foursquare.com/v2/checkins/add");
		hr.addData("venueId", "4f7a1c00e4b0a1b2c3d40001");
		hr.addData("venue", null);
		// Accented letters, an ampersand and an equals sign must be percent-encoded as UTF-8 in
		// the form body, or the kept shout would be cut at & or = or garbled.
		hr.addData("shout", "Szép idő & jó kávé = 100%");
		hr.addData("broadcast", "public");
		hr.addData("ll", "47.5335,19.0648");
		hr.addData("oauth_token", token);
		hr.addData("v", "20120601");
		hr.post();

		assertEquals(200, hr.getStatusCode());
		assertEquals(200, new JSONObject(hr.getResponse(false)).getJSONObject("meta").getInt("code"));
		// The backend keeps check-ins in order across tests, so the last entry is the one just
		// posted.
		List<Map<String, Object>> checkins = BackendServer.kept("checkins");
		Map<String, Object> checkin = checkins.get(checkins.size() - 1);
		assertEquals("Szép idő & jó kávé = 100%", checkin.get("shout"));
		assertEquals("47.5335,19.0648", checkin.get("ll"));
	}

	@Test
	public void postSendsTheRawDataAsBodyAndReadsTheUtf8Reply() throws Exception {
		// as TripDataScreen loads a trip's comments
		HttpRequest hr = new HttpRequest("http://tripservice.example/Interface/FillingStation/GetComments.ashx");
		hr.setData("{\"trackid\":\"1\"}");
		hr.post();

		JSONArray comments = new JSONArray(hr.getResponse());
		assertEquals(1, comments.length());
		// The accented comment only matches if the reply is decoded as UTF-8.
		assertEquals("Reggel szinte üres, nagyon élveztem.", comments.getJSONObject(0).getString("comment"));
	}
}
