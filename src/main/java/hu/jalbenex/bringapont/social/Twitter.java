/*
 * Connects to Twitter with OAuth 1.0a through the signpost library and posts status updates signed
 * by the consumer. Login reuses a token and secret saved in preferences when a token exists.
 * Otherwise it fetches a request token on a worker thread and shows the authorization page in a
 * web view. It then reads oauth_verifier from the redirect URL and exchanges it on a second thread
 * for an access token and secret. These are saved under "twitter-token" and
 * "twitter-token-secret". createConsumer must run before signing so the consumer carries the
 * stored token, and a token error while posting clears the token and restarts login.
 */
package hu.jalbenex.bringapont.social;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.webkit.WebView;

import ds.framework.Global;
import ds.framework.common.HttpRequest;
import ds.framework.screen.Screen;

import hu.jalbenex.bringapont.R;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONObject;

public class Twitter extends ABSService {
	/**
	 * The same consumer instance must be used from retrieveRequestToken through
	 * retrieveAccessToken because it holds the request token in between.
	 */
	private CommonsHttpOAuthConsumer mConsumer;
	private CommonsHttpOAuthProvider mProvider;
	String mRequestSecret;
	String mRequestToken;
	String mTokenSecret;
	Twitter mTwitter;
	Integer mSubJob;
	
	public Twitter(Screen from) {
		super(from, Social.TWITTER);
	}

	protected void setService() {
		mClient = Global.settings.twitterClient;
		mClientSecret = Global.settings.twitterClientSecret;
		mCallbackURL = Global.settings.twitterCallbackUrl;
		mToken = Global.settings.getPreferences().getString("twitter-token",null);
		// The secret is loaded alongside the token because signing needs both.
		mTokenSecret = Global.settings.getPreferences().getString("twitter-token-secret",null);
	}

	// LOGOUT =====================================================================================
	public void logout() {
		mToken = null;
		mTokenSecret = null;
		
		SharedPreferences.Editor pe = Global.settings.getPreferencesEditor();
		pe.remove("twitter-token");
		pe.remove("twitter-token-secret");
		pe.commit();
		
		if (mOnLogoutListener!=null) {
			mOnLogoutListener.onLogout(Social.TWITTER);
			mOnLogoutListener = null;
		}
	}

	// LOGIN ======================================================================================
	public void login() {
		// With a saved token the listener fires and is cleared before onLogin, without any network
		// call.
		if (mToken!=null) {
			if (mOnLoginListener!=null) {
				mOnLoginListener.onLogin(Social.TWITTER);
				mOnLoginListener = null;
			}
			onLogin();
		} else {
			// mToken is null here, so createConsumer always builds a fresh consumer without a
			// token for this flow.
			createConsumer();
			mProvider = new CommonsHttpOAuthProvider(
		            "https://api.twitter.com/oauth/request_token",
		            "https://api.twitter.com/oauth/access_token",
		            "https://api.twitter.com/oauth/authorize");
			// In OAuth 1.0a the verifier from the callback must be passed to retrieveAccessToken.
			mProvider.setOAuth10a(true);
	
			new ServiceLoaderThread() {
				String authUrl;
				// Guards the redirect handler so that a later onPageStarted carrying the same
				// verifier does not start a second token exchange.
				boolean verified;

				protected boolean runCycle() {
					verified = false;
					try {
						// Network call on the worker thread. It returns the authorization URL tied
						// to the new request token.
						authUrl = mProvider.retrieveRequestToken(mConsumer, mCallbackURL);
						return true;
					} catch (Exception e) {
						// SOMETHING WENT WRONG
						return false;
					}
				}

				protected void onFinished() {
					super.onFinished();
					
					enterWebViewScreen();
		        	loadUrlInWebView(authUrl, new SocialWebViewClient() {	
						@Override
						public void onPageStarted(WebView view, String url, Bitmap favicon) {
							super.onPageStarted(view, url, favicon);
							String fragment = "oauth_verifier=";
							int start = url.indexOf(fragment);
							if (!verified && start>-1) {
								// The verifier ends at the next '&' or at the URL's end. For
								// example, "...?oauth_token=t&oauth_verifier=v1&x=y" yields "v1".
								int end = url.indexOf('&', start);
								if (end==-1) end = url.length();
								final String verifier = url.substring(start+fragment.length(), end);
								verified = true;
								leaveWebViewScreen();

								new ServiceLoaderThread() {
					            	protected boolean runCycle() {
					            		try {
											mProvider.retrieveAccessToken(mConsumer, verifier);
											
											// After the exchange, the consumer holds the access
											// token and secret, which are copied into fields and
											// preferences.
											mToken = mConsumer.getToken();
											mTokenSecret = mConsumer.getTokenSecret();
											
											SharedPreferences.Editor pe = Global.settings.getPreferencesEditor();
											pe.putString("twitter-token", mToken);
											pe.putString("twitter-token-secret", mTokenSecret);
											pe.commit();
											return true;
										} catch (Exception e) {
											// SOMETHING WENT WRONG
											return false;
										}
					            	}

									protected void onFinished() {
										super.onFinished();
										if (mOnLoginListener!=null) {
											mOnLoginListener.onLogin(Social.TWITTER);
											mOnLoginListener = null;
										}
										onLogin();
									}
									
									// On a failed exchange, the listener gets onLoginFailure and
									// onLogin is not called.
									protected void onFailure() {
										super.onFailure();
										if (mOnLoginListener!=null) {
											mOnLoginListener.onLoginFailure(Social.TWITTER);
											mOnLoginListener = null;
										}
									}
				            	}.start();
							}
						} 
					});
				}
				
				// A failure to get a request token also reports onLoginFailure, and the web view
				// is never opened.
				protected void onFailure() {
					if (mOnLoginListener!=null) {
						mOnLoginListener.onLoginFailure(Social.TWITTER);
						mOnLoginListener = null;
					}
				}
			}.start();
		}
	}

	// POST MESSAGE ===============================================================================
	protected void postMessage() {
		new PostInThread() {
			HttpRequest mRequest;
			boolean needLogin;
			
			public boolean runCycle() {
				needLogin = false;
				// The stored token and secret are put on the consumer before signing.
				createConsumer();

				mRequest = getPreparedRequest();
				mRequest.setUrl("https://twitter.com/statuses/update.json");
				mRequest.addData("status", mMessage.get());
				
				HttpPost httpPost = mRequest.postCreate();
				try {
					// Turns off Expect: 100-continue, so the body is sent at once rather than
					// after a 100 Continue reply.
					httpPost.getParams().setBooleanParameter("http.protocol.expect-continue", false);
					// Signing comes after the status parameter is added and before execution,
					// because the signature covers the request.
					mConsumer.sign(httpPost);
					mRequest.postExecute(httpPost);
					return true;
				} catch (Exception e) {
					// SOMETHING WENT WRONG
					return false;
				}
			}
			
			public boolean onCycleFinished() {
				boolean ret = false;
				try {
					JSONObject resp = new JSONObject(mRequest.getResponse(false));
					// An error text containing "oken" (which matches "token" and "Token") is
					// treated as stale credentials. Any other error text is shown through
					// setError.
					if (resp.has("error")) {
						String error = resp.getString("error");
						if (error.indexOf("oken")!=-1) {
							needLogin = true;
						} else {
							setError(R.string.x_error_from_twitter, resp.getString("error"));
						}
					} else if (mRequest.getStatusCode()==HttpStatus.SC_OK) {
						ret = true;
					}
				} catch (Exception e) {
					// MALFORMED JSON - SOMETHING WENT WRONG
				}
				return ret;
			}
			
			public void onFailure() {
				if (needLogin) {
					// The token is cleared so that login runs the web flow instead of reusing it.
					mToken = null;
					login();
				} else {
					super.onFailure();
				}
			}
		}.start();
	}

	/**
	 * A fresh consumer is built only when there is no token or no consumer yet. Otherwise the
	 * existing one gets the saved token and secret again.
	 */
	private void createConsumer() {
		if (mToken==null || mConsumer==null) mConsumer = new CommonsHttpOAuthConsumer(mClient, mClientSecret);
		if (mToken!=null) mConsumer.setTokenWithSecret(mToken, mTokenSecret);
	}
}
