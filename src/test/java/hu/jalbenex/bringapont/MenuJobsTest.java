package hu.jalbenex.bringapont;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The options menu's five sections, and BACK through them.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {

	@Test
	public void eachMenuItemShowsItsSectionAndBackReturns() throws Exception {
		final MolBringapontActivity activity = Launcher.launch();
		int[] items = { R.id.main_menu_track, R.id.main_menu_trip, R.id.main_menu_bringap, R.id.main_menu_info, R.id.main_menu_profile, R.id.main_menu_track };
		// a text of each section's first screen: the map's search, the regions, the counties,
		// the first advice, the login of the profile
		String[] texts = { activity.getString(R.string.title_search), activity.getString(R.string.s_or_choose_from_map),
				activity.getString(R.string.s_mol_county_text), "Láncápolás", activity.getString(R.string.title_login_reg),
				activity.getString(R.string.title_search) };
		for (int i = 1; i < items.length; i++) {
			shadowOf(activity).clickMenuItem(items[i]);
			expect(activity, texts[i]);
		}
		// BACK goes through them again in reverse order, and from the first screen leaves the app
		for (int i = items.length - 2; i >= 0; i--) {
			back(activity);
			expect(activity, texts[i]);
		}
		assertFalse(activity.isFinishing());
		back(activity);
		assertTrue(activity.isFinishing());
	}

	private static void expect(final MolBringapontActivity activity, final String text) throws Exception {
		Launcher.runUntil(() -> Launcher.find(activity.getWindow().getDecorView(), text) != null);
		boolean onMap = text.equals(activity.getString(R.string.title_search));
		assertEquals(onMap ? View.VISIBLE : View.GONE, activity.findViewById(R.id.container_map).getVisibility());
	}

	private static void back(MolBringapontActivity activity) throws Exception {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}
}
