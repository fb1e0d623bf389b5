package hu.jalbenex.bringapont.social;

import android.webkit.WebView;

import ds.framework.app.InterfaceScreenActivity;
import ds.framework.screen.Screen;

import hu.jalbenex.bringapont.R;

/**
 * Screen with a single WebView, where the social services show their sign-in pages. The service
 * sets the page client on the view itself and leaves the screen with goBack().
 */
public class WebViewScreen extends Screen {

	public WebViewScreen(InterfaceScreenActivity in) {
		super(in, R.layout.x_webview);
		// Views are dropped on leave, so the next visit builds a new WebView and no earlier
		// sign-in page shows again.
		mForcedClearOnLeave = true;
	}

	/**
	 * Loads the url into the web view.
	 * 
	 * @param url
	 */
	public void loadUrl(String url) {
		((WebView) findViewById(R.id.webview)).loadUrl(url);
	}
}
