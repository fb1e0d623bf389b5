/*
 * Launches the app and checks that it opens on the map track screen, with the map container
 * visible and the track button shown, and that the news, trip and county loaders already return
 * rows. It then feeds the activity a configuration that differs only in the hidden keyboard and
 * checks that the screen measures array in Global is still the same object.
 */
package hu.jalbenex.bringapont;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.res.Configuration;
import android.view.View;

import ds.framework.Global;
import ds.framework.screen.ScreenGroup;
import hu.jalbenex.bringapont.data.CountyListLoader;
import hu.jalbenex.bringapont.data.NewsListLoader;
import hu.jalbenex.bringapont.data.TripListLoader;
import hu.jalbenex.bringapont.screen.MapTrackScreen;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void theAppStartsOnTheMapWithTheSyncedData() throws Exception {
		MolBringapontActivity activity = Launcher.launch();
		assertTrue(((ScreenGroup) activity.getScreen()).getCurrent() instanceof MapTrackScreen);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.container_map).getVisibility());
		assertTrue(activity.findViewById(R.id.btn_track).isShown());
		assertTrue(new NewsListLoader().loadList().size() > 0);
		assertTrue(new TripListLoader().loadList().size() > 0);
		assertTrue(new CountyListLoader().loadList().size() > 0);

		// a keyboard change is no rotation: the screen's measures stay
		float[] measures = Global.sScreenInfo;
		// The copy starts from the current configuration, so the keyboard flag is the only
		// difference the activity sees.
		Configuration keyboard = new Configuration(activity.getResources().getConfiguration());
		keyboard.keyboardHidden = Configuration.KEYBOARDHIDDEN_YES;
		activity.onConfigurationChanged(keyboard);
		// assertSame checks identity, so even a recomputed array holding equal values would fail
		// here.
		assertSame(measures, Global.sScreenInfo);
	}
}
