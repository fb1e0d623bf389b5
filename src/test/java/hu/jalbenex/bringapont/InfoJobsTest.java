package hu.jalbenex.bringapont;

import static hu.jalbenex.bringapont.Launcher.shown;
import static hu.jalbenex.bringapont.Launcher.text;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs 18 and 19 of issue 12: the news of the sources chosen in the settings, and the advice.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoJobsTest {

	/** The shown list of that id, once it has rows. */
	private static ListView rows(View root, int id) throws Exception {
		// Waits for laid-out rows, not just the list, because the children are read right after.
		Launcher.runUntil(() -> shown(root, id) != null && ((ListView) shown(root, id)).getChildCount() > 0);
		return (ListView) shown(root, id);
	}

	/** Clicks the first row of the shown list and waits for the entry. */
	private static void openFirst(View root) throws Exception {
		ListView list = rows(root, R.id.lv_list);
		// Clicks position 0, handing over its view and adapter id as a tap would.
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		Launcher.runUntil(() -> shown(root, R.id.tv_content) != null);
	}

	@Test
	public void theNewsOfTheSourcesChosenInTheSettingsListAndOpen() throws Exception {
		MolBringapontActivity activity = Launcher.launch();
		// Tab index 2 of the profile section holds the settings.
		View settings = Launcher.tab(activity, R.id.main_menu_profile, 2);
		Launcher.runUntil(() -> shown(settings, R.id.btn_settings_info) != null);
		shown(settings, R.id.btn_settings_info).performClick();
		// The source picker opens as a dialog, so its views are looked up in the dialog's window.
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		View first = rows(dialog, R.id.lv_rss_links).getChildAt(0);
		assertEquals("Kerékpáros hírek", text(first, R.id.tv_title));
		// Ticking the first source's box selects it; OK stores the choice.
		shown(first, R.id.chk_chk).performClick();
		shown(dialog, R.id.btn_ok).performClick();

		// the next start syncs the news of that source only
		View root = Launcher.tab(Launcher.launch(), R.id.main_menu_info, 1);
		ListView news = rows(root, R.id.lv_list);
		// Only the chosen source's two items are expected, in this order.
		assertEquals(2, news.getCount());
		assertEquals("Új kerékpársáv a Váci úton", text(news.getChildAt(0), R.id.tv_title));
		assertEquals("Tavaszi szerviznap", text(news.getChildAt(1), R.id.tv_title));
		openFirst(root);
		assertEquals("Új kerékpársáv a Váci úton", text(root, R.id.tv_title));
		assertEquals("2012-05-28 10:15", text(root, R.id.tv_date));
		assertEquals("A 2,1 km hosszú kerékpársávot hétfőtől lehet használni.", text(root, R.id.tv_content));
		// its picture, the stand-in's 16x16 one
		Launcher.runUntil(() -> ((ImageView) shown(root, R.id.iv_image)).getDrawable().getIntrinsicWidth() == 16);
	}

	@Test
	public void anAdviceOpensFromTheList() throws Exception {
		// Tab index 0 of the info section is the advice list.
		View root = Launcher.tab(Launcher.launch(), R.id.main_menu_info, 0);
		openFirst(root);
		assertEquals("Helyes nyeregmagasság", text(root, R.id.tv_title));
		// the newer of its two dates
		assertEquals("2012-05-10 12:00", text(root, R.id.tv_date));
		assertEquals("Ha a nyereg túl alacsony, a térd hamar elfárad; ha túl magas, a csípő billeg.", text(root, R.id.tv_content));
	}
}
