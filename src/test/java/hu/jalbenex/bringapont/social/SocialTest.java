/*
 * Exercises Social with Foursquare and Twitter through a ScreenGroup whose current screen starts
 * as "from", and answers the sign-in WebView as a browser would. signIn waits for the
 * WebViewScreen, reads the page it loaded, and passes the redirect address to its page client.
 * Afterwards the group must be back on the from screen. Listeners count completions in mDone, and
 * Launcher.runUntil waits for each expected count, so the steps run in order. What reached
 * BackendServer is read back through kept to check what was sent.
 */
package hu.jalbenex.bringapont.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.webkit.WebView;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ds.framework.Global;
import ds.framework.Settings;
import ds.framework.screen.Screen;
import ds.framework.screen.ScreenGroup;
import ds.framework.template.TemplateTest.ScreenActivity;
import hu.jalbenex.bringapont.Launcher;
import hu.jalbenex.bringapont.R;
import hu.jalbenex.bringapont.social.ABSService.OnCheckinListener;
import hu.jalbenex.bringapont.social.ABSService.OnGetVenuesListener;
import hu.jalbenex.bringapont.social.ABSService.OnPostListener;
import hu.jalbenex.bringapont.social.Foursquare.Venue;
import stubserver.BackendServer;

/**
 * Foursquare venues and check-in, and a Twitter status, signing in through the WebView against the
 * stand-ins of both services.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialTest {

	private ScreenGroup mGroup;
	private Screen mFrom;
	private Social mSocial;
	private int mDone;

	@Before
	public void setUp() throws Exception {
		BackendServer.start();
		ScreenActivity activity = Robolectric.buildActivity(ScreenActivity.class).setup().get();
		Global.settings = new Settings(activity);
		// The Foursquare client id set here shows up in the sign-in page address checked below.
		Global.settings.foursquareClient = "bringapont-foursquare";
		Global.settings.foursquareCallbackUrl = "http://bringapont.example/foursquare";
		Global.settings.twitterClient = "bringapont-twitter";
		Global.settings.twitterClientSecret = "bringapont-twitter-secret";
		Global.settings.twitterCallbackUrl = "http://bringapont.example/twitter";
		mGroup = new ScreenGroup(activity);
		activity.setScreen(mGroup);
		activity.setContentView(mGroup.getContainer());
		mFrom = new Screen(activity, R.layout.x_no_connection);
		mGroup.addScreen("from", mFrom);
		mGroup.switchTo("from");
		// Social is tied to the from screen, which the group must return to after each sign-in.
		mSocial = new Social(mFrom);
	}

	@After
	public void tearDown() {
		BackendServer.stop();
		Global.settings = null;
	}

	/**
	 * Plays the browser: opens the sign-in page the WebView was given and hands the page client the
	 * address the page redirects to.
	 * 
	 * @return the sign-in page
	 */
	private String signIn() throws Exception {
		// The WebViewScreen does not appear at once, so signIn waits until it is the current
		// screen.
		Launcher.runUntil(() -> mGroup.getCurrent() instanceof WebViewScreen);
		WebView web = (WebView) mGroup.getCurrent().findViewById(R.id.webview);
		String page = shadowOf(web).getLastLoadedUrl();
		// a short link on the page, a phone number, stays with the WebView
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:112"));
		// The redirect address is handed to onPageStarted, and the group is expected to be back on
		// the from screen right after.
		shadowOf(web).getWebViewClient().onPageStarted(web, Launcher.redirect(page), null);
		assertSame(mFrom, mGroup.getCurrent());
		return page;
	}

	@Test
	public void foursquareSignsInListsTheVenuesNearbyByNameAndChecksIn() throws Exception {
		Social.ToVenues near = new Social.ToVenues(Social.FOURSQUARE);
		near.lat.set(47.5335);
		near.lng.set(19.0648);
		mSocial.getVenues(near);
		OnGetVenuesListener counted = new OnGetVenuesListener() {
			@Override
			public void onGetVenues() {
				mDone++;
			}

			@Override
			public void onGetVenuesFailure() {
			}
		};
		// The counting listener is set once getVenues has been called, before the sign-in
		// finishes, so mDone counts this request.
		mSocial.mCurrentService.setGetVenuesListener(counted);
		String page = signIn();
		assertTrue(page, page.startsWith("https://foursquare.com/oauth2/authenticate?client_id=bringapont-foursquare&"));
		Launcher.runUntil(() -> mDone == 1);
		List<Venue> venues = ((Foursquare) mSocial.mCurrentService).getVenuesArrayList();
		assertEquals(3, venues.size());
		assertEquals("Bringás Büfé", venues.get(0).name);
		assertEquals("Duna-parti kilátó", venues.get(1).name);
		assertEquals("Árkád Kávézó", venues.get(2).name);
		// Each venue's header is the first letter of its name; this order puts Árkád Kávézó after
		// Duna-parti kilátó.
		assertEquals("D", venues.get(1).header);

		// the token is kept, so checking in only asks to confirm
		Social.ToCheckin at = new Social.ToCheckin(Social.FOURSQUARE);
		at.venueId.set(venues.get(1).venueId);
		at.lat.set(47.5322);
		at.lng.set(19.062);
		at.message.set("Pihenő");
		mSocial.checkin(at);
		mSocial.mCurrentService.setOnCheckinListener(new OnCheckinListener() {
			@Override
			public void onCheckin() {
				mDone++;
			}

			@Override
			public void onCheckinFailure() {
			}
		});
		assertSame(mFrom, mGroup.getCurrent());
		// Confirming the dialog starts the check-in with the kept token, without a new sign-in.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Launcher.runUntil(() -> mDone == 2);
		List<Map<String, Object>> checkins = BackendServer.kept("checkins");
		// The newest kept check-in is the one checked.
		Map<String, Object> checkin = checkins.get(checkins.size() - 1);
		assertEquals("Duna-parti kilátó", ((Map<?, ?>) checkin.get("venue")).get("name"));
		assertEquals("Pihenő", checkin.get("shout"));
		// ll is the latitude and then the longitude, joined by a comma as the doubles print.
		assertEquals("47.5322,19.062", checkin.get("ll"));

		// by the lake a name starts with a small letter and shares its letter's header
		near.lat.set(46.9550);
		near.lng.set(17.8910);
		mSocial.getVenues(near);
		mSocial.mCurrentService.setGetVenuesListener(counted);
		Launcher.runUntil(() -> mDone == 3);
		venues = ((Foursquare) mSocial.mCurrentService).getVenuesArrayList();
		// Kisfaludy strand shares the K of the venue before it, so its header is null.
		assertEquals("kikötői büfé K, Kisfaludy strand null", venues.get(0).name + " " + venues.get(0).header + ", " + venues.get(1).name + " " + venues.get(1).header);
	}

	@Test
	public void twitterSignsInPostsTheStatusAndSignsInAgainWhenTheTokenIsRefused() throws Exception {
		Social.ToPost post = new Social.ToPost(Social.TWITTER, new OnPostListener() {
			@Override
			public void onPost() {
				mDone++;
			}

			@Override
			public void onPostFailure() {
			}
		});
		post.message.set("Szép kör volt");
		mSocial.postMessage(post);
		String page = signIn();
		assertTrue(page, page.startsWith("https://api.twitter.com/oauth/authorize?oauth_token="));
		Launcher.runUntil(() -> mDone == 1);
		// The token saved in preferences after sign-in must be the one the server received with
		// the status.
		String token = Global.settings.getPreferences().getString("twitter-token", null);
		List<Map<String, Object>> statuses = BackendServer.kept("statuses");
		Map<String, Object> status = statuses.get(statuses.size() - 1);
		assertEquals("Szép kör volt", status.get("text"));
		assertEquals(token, status.get("token"));

		// restarted, the stand-in has forgotten the token: the post is refused and signs in again
		BackendServer.stop();
		BackendServer.start();
		post.message.set("Még egy kör");
		mSocial.postMessage(post);
		signIn();
		Launcher.runUntil(() -> mDone == 2);
		// The restarted server's list of statuses holds only this post, so index 0 is the new
		// message.
		assertEquals("Még egy kör", BackendServer.kept("statuses").get(0).get("text"));
		// The new sign-in replaced the stored token.
		assertNotEquals(token, Global.settings.getPreferences().getString("twitter-token", null));
	}
}
