package hu.jalbenex.bringapont;

import static hu.jalbenex.bringapont.Launcher.BRINGAPONTS;
import static hu.jalbenex.bringapont.Launcher.SIGHTS;
import static hu.jalbenex.bringapont.Launcher.pins;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import hu.jalbenex.bringapont.vos.User;

/** Job 28 of issue 12: the profile's settings tab. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

	@Test
	public void theSettingsKeepTheChoicesAndLogOut() throws Exception {
		// the seed user logged in with Facebook on an earlier run; the server track loads at start
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("logged_in_userid", "1").putBoolean("use_facebook", true).commit();
		MolBringapontActivity activity = Launcher.launch();
		// at a church in Szentendre, with its bike point shown
		Launcher.fix(47.6685, 19.0755, 100, 0);
		Launcher.runUntil(() -> pins(activity, BRINGAPONTS) == 1);
		Launcher.tab(activity, R.id.main_menu_profile, 2);
		Launcher.runUntil(() -> activity.findViewById(R.id.chk_facebook) != null && activity.findViewById(R.id.chk_facebook).isShown());
		assertTrue(((CheckBox) activity.findViewById(R.id.chk_facebook)).isChecked());
		assertFalse(((CheckBox) activity.findViewById(R.id.chk_twitter)).isChecked());

		// a social service and a map category turned on hold on the next start; the map shows the
		// sight at once, and drops it when the category is turned off
		activity.findViewById(R.id.chk_twitter).performClick();
		activity.findViewById(R.id.chk_sight).performClick();
		User next = new User(activity);
		assertTrue(next.useTwitter && next.showSight && !next.showHospitality);
		Launcher.runUntil(() -> pins(activity, SIGHTS) == 1);
		activity.findViewById(R.id.chk_sight).performClick();
		Launcher.runUntil(() -> pins(activity, SIGHTS) == 0);
		// nor does it come back when the map is shown again
		Launcher.back(activity);
		Launcher.back(activity);
		Launcher.runUntil(() -> activity.getMapView().isShown());
		assertEquals(0, pins(activity, SIGHTS));
		Launcher.tab(activity, R.id.main_menu_profile, 2);
		Launcher.runUntil(() -> activity.findViewById(R.id.btn_settings_logout) != null && activity.findViewById(R.id.btn_settings_logout).isShown());

		// logout: the user's tracks and Facebook go, and so does the logout button
		assertEquals(1, activity.getTrackDataLists().getAllTrackData().size());
		activity.findViewById(R.id.btn_settings_logout).performClick();
		Launcher.runUntil(() -> !activity.findViewById(R.id.btn_settings_logout).isShown());
		assertFalse(activity.getAppUser().isLogged());
		assertFalse(((CheckBox) activity.findViewById(R.id.chk_facebook)).isChecked());
		assertTrue(((CheckBox) activity.findViewById(R.id.chk_twitter)).isChecked());
		assertEquals(0, activity.getTrackDataLists().getAllTrackData().size());
	}
}
