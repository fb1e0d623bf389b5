/*
 * Calls AbsCommunicationThread.useRequest directly, with two null leading arguments: it posts a
 * JSON object to a URL and returns the parsed reply, or null. BackendServer is started once for
 * the whole class and answers the service.example addresses used here.
 */
package hu.jalbenex.bringapont.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.BackendServer;

/**
 * useRequest, the JSON call of the app's server jobs, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AbsCommunicationThreadTest {

	@BeforeClass
	public static void startServer() throws Exception {
		BackendServer.start();
	}

	@Test
	public void replyComesBackParsed() throws Exception {
		// as User logs in: the password goes Base64-encoded
		JSONObject login = new JSONObject();
		login.put("email", "teszt@example.com");
		// Base64.DEFAULT ends its output with a line break, so trim removes it before the value
		// goes into the JSON.
		login.put("password", new String(Base64.encode("titok123".getBytes(), Base64.DEFAULT)).trim());
		JSONObject user = (JSONObject) AbsCommunicationThread.useRequest(null, null,
				"http://service.example/Interface/Loginservice.ashx", login);
		// The reply is cast to JSONObject, so this service's answer is expected to be an object
		// rather than an array.
		assertEquals(1, user.getInt("userid"));
		assertEquals("Teszt Elek", user.getString("nickname"));
	}

	@Test
	public void unreachableServerOrErrorReplyGivesNull() throws Exception {
		int closedPort;
		// Binding port 0 lets the system pick a free port, and try-with-resources closes the
		// socket at once. The request therefore goes to a port nobody listens on.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			closedPort = socket.getLocalPort();
		}
		assertNull(AbsCommunicationThread.useRequest(null, null,
				"http://127.0.0.1:" + closedPort + "/Interface/Loginservice.ashx", new JSONObject()));
		// a JSON body that comes with an error status
		assertNull(AbsCommunicationThread.useRequest(null, null,
				"http://service.example/Interface/NoSuchService.ashx", new JSONObject()));
	}
}
