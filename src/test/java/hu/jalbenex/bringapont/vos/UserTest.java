/*
 * Checks login and registration through User against a freshly started BackendServer, with Global
 * settings backed by a Robolectric Activity. Each call is started through result(), which waits
 * until the shared listener records "success" or "error: " plus the server's message. The tests
 * also check what User restores from the preferences and what the server keeps for a new account.
 */
package hu.jalbenex.bringapont.vos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ds.framework.Global;
import ds.framework.Settings;
import hu.jalbenex.bringapont.Launcher;
import hu.jalbenex.bringapont.vos.User.OnUserTaskListener;
import stubserver.BackendServer;

/**
 * Logging in and registering an account against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UserTest {

	private Activity mActivity;
	private String mResult;
	/**
	 * Records only the last outcome; result() clears it before each job so that one answer is read
	 * per call.
	 */
	private final OnUserTaskListener mListener = new OnUserTaskListener() {
		@Override
		public void onUserTaskError(String message) {
			mResult = "error: " + message;
		}

		@Override
		public void onUserTaskSuccess() {
			mResult = "success";
		}
	};

	@Before
	public void setUp() throws Exception {
		BackendServer.start();
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		Global.settings = new Settings(mActivity);
	}

	@After
	public void tearDown() {
		BackendServer.stop();
		Global.settings = null;
	}

	/** Runs a login or registration and waits for what the listener is told. */
	private String result(Runnable job) throws InterruptedException {
		mResult = null;
		job.run();
		Launcher.runUntil(() -> mResult != null);
		return mResult;
	}

	@Test
	public void loginRefusesAWrongPasswordWithTheServersMessageAndKeepsTheRightOne() throws Exception {
		final User user = new User(mActivity);
		user.email = "anna@example.com";
		user.password = "titok123";
		// The server's refusal text reaches the listener unchanged, after the "error: " prefix.
		assertEquals("error: Wrong e-mail address or password.", result(() -> user.startLogin(mActivity, mListener)));
		assertFalse(user.isLogged());

		user.password = "bringa";
		assertEquals("success", result(() -> user.startLogin(mActivity, mListener)));
		// Id, name and picture address are filled in from the server's login reply.
		assertEquals("2", user.id);
		assertEquals("Kerekes Anna", user.username);
		assertEquals("http://service.example/media/pics/user_2.png", user.picUrl);
		// the password is not kept in the preferences
		assertFalse(Global.settings.getPreferences().contains("saved_password"));

		// the login outlives the app: a new start restores it from the preferences
		User restored = new User(mActivity);
		// The constructor restores the login from the preferences without any server call.
		assertTrue(restored.isLogged());
		assertEquals("2", restored.id);
		// The restored address is found in savedEmail; email is not checked here.
		assertEquals("anna@example.com", restored.savedEmail);
		assertEquals("http://service.example/media/pics/user_2.png", restored.picUrl);
	}

	@Test
	public void registeringRefusesATakenAddressAndLogsTheNewAccountIn() throws Exception {
		final User user = new User(mActivity);
		user.email = "teszt@example.com";
		user.password = "jelszo";
		user.username = "Uj Bringas";
		// The server refuses this address because it is already in use, with the message shown.
		assertEquals("error: The username is already in use.", result(() -> user.startRegistering(mActivity, mListener)));
		assertFalse(user.isLogged());

		user.email = "uj@example.com";
		user.userPic = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		assertEquals("success", result(() -> user.startRegistering(mActivity, mListener)));
		List<Map<String, Object>> users = BackendServer.kept("users");
		Map<String, Object> account = users.get(users.size() - 1);
		assertEquals("uj@example.com", account.get("email"));
		// The server receives the password exactly as it was typed.
		assertEquals("jelszo", account.get("password"));
		assertEquals(String.valueOf(account.get("userid")), user.id);
		assertEquals("Uj Bringas", user.username);
		// the picture went up with the account, and the server's address for it is kept
		assertTrue(user.picUrl, user.picUrl.startsWith("http://service.example/media/pics/"));
		assertEquals(account.get("picture"), user.picUrl);
		// After upload, the bitmap is dropped and only the server's address for it is kept in
		// picUrl.
		assertNull(user.userPic);
		assertEquals(user.id, Global.settings.getPreferences().getString("logged_in_userid", null));
	}

	@Test
	public void registeringWithEmailAfterAFacebookSignUpSendsTheNicknameAndPicture() throws Exception {
		final User user = new User(mActivity);
		// Facebook's authorize calls back at once, so this sign-up completes without any dialog.
		assertEquals("success", result(() -> user.startRegisteringFacebook(mActivity, mListener)));
		user.email = "uj@example.com";
		user.password = "jelszo";
		user.username = "Uj Bringas";
		user.userPic = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		assertEquals("success", result(() -> user.startRegistering(mActivity, mListener)));
		List<Map<String, Object>> users = BackendServer.kept("users");
		// The username is sent to the server in the "nickname" field.
		assertEquals("Uj Bringas", users.get(users.size() - 1).get("nickname"));
		assertTrue(user.picUrl, user.picUrl.startsWith("http://service.example/media/pics/"));
	}
}
