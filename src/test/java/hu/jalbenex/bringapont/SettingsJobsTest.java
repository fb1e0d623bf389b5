package hu.jalbenex.bringapont;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ds.framework.widget.TabButtonContainer;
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
		shadowOf(activity).clickMenuItem(R.id.main_menu_profile);
		Launcher.runUntil(() -> activity.findViewById(R.id.tab_button_container) != null);
		((TabButtonContainer) activity.findViewById(R.id.tab_button_container)).getButtonAt(2).performClick();
		Launcher.runUntil(() -> activity.findViewById(R.id.chk_facebook) != null && activity.findViewById(R.id.chk_facebook).isShown());
		assertTrue(((CheckBox) activity.findViewById(R.id.chk_facebook)).isChecked());
		assertFalse(((CheckBox) activity.findViewById(R.id.chk_twitter)).isChecked());

		// a social service and a map category turned on hold on the next start
		activity.findViewById(R.id.chk_twitter).performClick();
		activity.findViewById(R.id.chk_sight).performClick();
		User next = new User(activity);
		assertTrue(next.useTwitter && next.showSight && !next.showHospitality);

		// the info dialog: the news sources to follow
		activity.findViewById(R.id.btn_settings_info).performClick();
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		ListView links = (ListView) dialog.findViewById(R.id.lv_rss_links);
		Launcher.runUntil(() -> links.getChildCount() == 3);
		for (int i = 0; i < 3; i++) {
			if (((TextView) links.getChildAt(i).findViewById(R.id.tv_title)).getText().toString().equals("Közlekedés")) {
				links.getChildAt(i).findViewById(R.id.chk_chk).performClick();
			}
		}
		dialog.findViewById(R.id.btn_ok).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(Arrays.asList(3), new User(activity).getUsedRSSLinkIds());

		// logout: the user's tracks and Facebook go, and so does the logout button
		assertEquals(1, activity.getTrackDataLists().getAllTrackData().size());
		activity.findViewById(R.id.btn_settings_logout).performClick();
		Launcher.runUntil(() -> !activity.findViewById(R.id.btn_settings_logout).isShown());
		assertFalse(activity.getUser_2().isLogged());
		assertFalse(((CheckBox) activity.findViewById(R.id.chk_facebook)).isChecked());
		assertTrue(((CheckBox) activity.findViewById(R.id.chk_twitter)).isChecked());
		assertEquals(0, activity.getTrackDataLists().getAllTrackData().size());
	}
}
