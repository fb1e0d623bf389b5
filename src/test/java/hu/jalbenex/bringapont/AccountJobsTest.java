/*
 * Drives the app's account flows end to end: logging in with email and password, a refused
 * password, signing in through a social account twice, registering with a gallery photo, the
 * register form's checks, and the profile's totals. The helpers open a profile tab, the login
 * dialog or the register form, type and click, and each waits with Launcher.runUntil until its
 * view is shown, because the screens fill in later. Results are checked on screen and in what
 * BackendServer keeps.
 */
package hu.jalbenex.bringapont;

import static hu.jalbenex.bringapont.Launcher.shown;
import static hu.jalbenex.bringapont.Launcher.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import hu.jalbenex.bringapont.io.AbsCommunicationThread;
import stubserver.BackendServer;

/**
 * Jobs 20 to 23 of issue 12: logging in, Facebook, registering with a photo, the profile's totals.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	private static void type(View root, int id, String text) {
		((EditText) shown(root, id)).setText(text);
	}

	/** Opens the profile section's tab of that index; returns the window's root. */
	private static View profileTab(MolBringapontActivity activity, int tab) throws Exception {
		View root = Launcher.tab(activity, R.id.main_menu_profile, tab);
		// Each tab is waited for by a view that only it shows: tab 2 by the settings checkbox, tab
		// 1 by the list, tab 0 by the length total.
		Launcher.runUntil(() -> shown(root, tab == 2 ? R.id.chk_facebook : tab == 1 ? R.id.lv_list : R.id.tv_length) != null);
		return root;
	}

	/** The profile tab's login button → the login dialog. */
	private static Dialog openLogin(MolBringapontActivity activity) throws Exception {
		shown(profileTab(activity, 0), R.id.btn_login).performClick();
		// The dialog is taken as the latest one shown, so nothing else may open a dialog between
		// the click and this call.
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The profile tab has a button with the same id, so the dialog's readiness is looked for
		// in its own decor view.
		Launcher.runUntil(() -> shown(dialog.getWindow().getDecorView(), R.id.btn_login) != null);
		return dialog;
	}

	private static void click(View root, int id) throws Exception {
		Launcher.runUntil(() -> shown(root, id) != null);
		shown(root, id).performClick();
	}

	/** Logs in from the profile tab with the email and password; returns the login dialog. */
	private static Dialog logIn(MolBringapontActivity activity, String email, String password) throws Exception {
		Dialog login = openLogin(activity);
		View form = login.getWindow().getDecorView();
		type(form, R.id.et_email, email);
		type(form, R.id.et_password, password);
		click(form, R.id.btn_login);
		return login;
	}

	/** The login dialog's register button → the register form, filled in. */
	private static View registerForm(MolBringapontActivity activity, String email, String password, String again) throws Exception {
		View form = openLogin(activity).getWindow().getDecorView();
		// The first click on the register button switches the dialog to the register form, marked
		// by the second password field; a later click on the same id submits it, as
		// registerWithAProfilePhoto does.
		click(form, R.id.btn_register);
		Launcher.runUntil(() -> shown(form, R.id.et_password_again) != null);
		type(form, R.id.et_username, "Uj Bringas");
		type(form, R.id.et_email, email);
		type(form, R.id.et_password, password);
		type(form, R.id.et_password_again, again);
		return form;
	}

	private static void waitForToast(String text) throws Exception {
		Launcher.runUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Each test meets the stand-in as its seed data has it, and leaves it so. */
	@Before
	@After
	public void startFromTheSeed() {
		// Runs before and after each test; stopping lets the next start begin from the seed, and
		// theProfileTotalsTheUsersTracks starts it itself because it posts before the app is
		// launched.
		BackendServer.stop();
	}

	@Test
	public void logInWithEmailAndPasswordAndTheSavedTracksComeBack() throws Exception {
		MolBringapontActivity activity = Launcher.launch();
		Dialog login = logIn(activity, "teszt@example.com", "titok123");
		Launcher.runUntil(() -> !login.isShowing());

		assertEquals("Teszt Elek", text(profileTab(activity, 0), R.id.tv_username));
		// the tracks tab lists the track the server keeps for the user
		ListView tracks = (ListView) shown(profileTab(activity, 1), R.id.lv_list);
		Launcher.runUntil(() -> tracks.getChildCount() > 0);
		assertEquals(1, tracks.getCount());
		assertEquals("5.2", text(tracks.getChildAt(0), R.id.tv_distance));
	}

	@Test
	public void aWrongPasswordIsRefused() throws Exception {
		MolBringapontActivity activity = Launcher.launch();
		// Anna's password
		Dialog login = logIn(activity, "teszt@example.com", "bringa");
		waitForToast("Wrong e-mail address or password.");
		// A refused login keeps the dialog open and leaves the user logged out.
		assertTrue(login.isShowing());
		assertFalse(activity.getAppUser().isLogged());
	}

	@Test
	public void signInWithFacebookRegistersFirstAndLogsInAfter() throws Exception {
		MolBringapontActivity activity = Launcher.launch();
		// Two passes: the first creates the account and then logs out, the second must find that
		// account again, so the user count stays at three instead of growing.
		for (int i = 0; i < 2; i++) {
			// the Facebook button shows once Facebook is switched on in the settings
			click(profileTab(activity, 2), R.id.chk_facebook);
			Dialog login = openLogin(activity);
			click(login.getWindow().getDecorView(), R.id.btn_login_facebook);
			Launcher.runUntil(() -> !login.isShowing());
			assertEquals("Fodor Fanni", text(profileTab(activity, 0), R.id.tv_username));
			List<Map<String, Object>> users = BackendServer.kept("users");
			// Three users: the two of the seed, as
			// registeringRefusesMismatchedPasswordsAndABadEmail counts them, and the one the first
			// sign-in created, at index 2.
			assertEquals(3, users.size());
			assertEquals("100003456789012", users.get(2).get("facebookid"));
			assertEquals(String.valueOf(users.get(2).get("userid")), activity.getAppUser().id);
			if (i == 0) {
				click(profileTab(activity, 2), R.id.btn_settings_logout);
				assertFalse(activity.getAppUser().isLogged());
			}
		}
	}

	@Test
	public void registerWithAProfilePhoto() throws Exception {
		MolBringapontActivity activity = Launcher.launch();
		View form = registerForm(activity, "uj@example.com", "jelszo", "jelszo");

		// the gallery gives back a 40x30 picture
		click(form, R.id.btn_select_photo);
		// The photo button must start a pick for a result; that same intent is answered below with
		// a file URI.
		Intent pick = shadowOf(activity).peekNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// A 40 by 30 PNG; its width of 40 is what identifies it on the form and later on the
			// profile.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		assertEquals(40, ((ImageView) shown(form, R.id.iv_photo)).getDrawable().getIntrinsicWidth());

		click(form, R.id.btn_register);
		Launcher.runUntil(() -> !form.isShown());
		List<Map<String, Object>> users = BackendServer.kept("users");
		Map<String, Object> account = users.get(users.size() - 1);
		assertEquals("uj@example.com", account.get("email"));
		// The server records a media URL of its own for the uploaded picture, not the local file.
		assertTrue(String.valueOf(account.get("picture")).startsWith("http://service.example/media/pics/"));
		View profile = profileTab(activity, 0);
		assertEquals("Uj Bringas", text(profile, R.id.tv_username));
		// the profile shows the photo the server keeps
		Launcher.runUntil(() -> ((ImageView) shown(profile, R.id.iv_profile_image)).getDrawable().getIntrinsicWidth() == 40);
	}

	@Test
	public void registeringRefusesMismatchedPasswordsAndABadEmail() throws Exception {
		// The second password differs only by an accented letter, which must still count as a
		// mismatch.
		View form = registerForm(Launcher.launch(), "uj@example.com", "jelszo", "jelszó");
		click(form, R.id.btn_register);
		waitForToast("The two passwords differ.");
		type(form, R.id.et_password_again, "jelszo");
		type(form, R.id.et_email, "uj.example.com");
		click(form, R.id.btn_register);
		waitForToast("The e-mail address is not valid.");
		assertEquals(2, BackendServer.kept("users").size());
	}

	@Test
	public void theProfileTotalsTheUsersTracks() throws Exception {
		// a user logged in before, with a second ride uploaded from another phone
		BackendServer.start();
		// This ride belongs to user 1 and is posted straight to the track service before the app
		// starts, so the profile has to total it with the track the seed keeps for that user.
		JSONObject ride = new JSONObject().put("userdid", "1").put("distancetraveled", "2769.5").put("elapsedtime", "2340")
				.put("heightdifference", "13").put("averagespeed", "4.3").put("upspeed", "20").put("trackdata", "");
		AbsCommunicationThread.useRequest(null, null, "http://tracks.example/Interface/AddTrackService.ashx", ride);
		// The saved preferences make the app start logged in as user 1, with no login dialog.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("logged_in_userid", "1").putString("saved_username", "Teszt Elek").commit();
		View root = profileTab(Launcher.start(), 0);
		// Each total covers both rides; the altitude of 15, for example, is the added ride's 13
		// plus what the seed track adds.
		assertEquals("8.0", text(root, R.id.tv_length));
		assertEquals("1.0", text(root, R.id.tv_track_time));
		assertEquals("15", text(root, R.id.tv_track_altitude_diff));
	}
}
