/*
 * Connects the app to Foursquare. It reads the client credentials and any saved token from the
 * global settings. When no token is saved, it gets one through a web-view OAuth flow. Check-ins
 * and nearby-venue searches run on worker-thread subclasses supplied by the base service. The
 * token is shared state: login stores it under "foursquare-token", logout removes it, and both
 * request builders send it as oauth_token. A successful venue search replaces the list that
 * getVenuesArrayList returns with a name-sorted list of Venue objects.
 */
package hu.jalbenex.bringapont.social;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.webkit.WebView;

import ds.framework.Global;
import ds.framework.screen.Screen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class Foursquare extends ABSService {
	/**
	 * Null until a venue search parses successfully. Each success assigns a new list, so a caller
	 * holding an earlier list keeps the earlier results.
	 */
	private ArrayList<Venue> mRequestedVenuesArrayList;
	
	public Foursquare(Screen from) {
		super(from, Social.FOURSQUARE);		
	}

	public ArrayList<Venue> getVenuesArrayList() {
		return mRequestedVenuesArrayList;
	}
	
	protected void setService() {
		mClient = Global.settings.foursquareClient;
		mClientSecret = Global.settings.foursquareClientSecret;
		mCallbackURL = Global.settings.foursquareCallbackUrl;
		// A null token here means no token was saved, which makes login open the web view instead
		// of reusing a token.
		mToken = Global.settings.getPreferences().getString("foursquare-token",null);
	}

	// LOGOUT =====================================================================================
	public void logout() {
		// The in-memory token and the stored one are both cleared, so the next login starts the
		// web flow again.
		mToken = null;		
		SharedPreferences.Editor pe = Global.settings.getPreferencesEditor();
		pe.remove("foursquare-token");
		pe.commit();
		
		if (mOnLogoutListener!=null) {
			mOnLogoutListener.onLogout(Social.FOURSQUARE);
			// The listener is cleared after it fires, so one registration gets one callback.
			mOnLogoutListener = null;
		}
	}

	// LOGIN ======================================================================================
	public void login() {
		// A saved token goes straight to onLogin, and on this path mOnLoginListener is not called.
		if (mToken!=null) {
			onLogin();
		} else {
			enterWebViewScreen();
	        // With response_type=token the token comes back in the redirect URL's fragment rather
	        // than from a separate exchange request.
	        String url = "https://foursquare.com/oauth2/authenticate?client_id="+ mClient +
	        			 "&response_type=token" +
	        			 "&redirect_uri="+ mCallbackURL +
	        			 "&display=touch";
			loadUrlInWebView(url, new SocialWebViewClient() {	
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url, favicon);

					String fragment = "#access_token=";
					int start = url.indexOf(fragment);
					// Pages without the fragment are ignored, so the sign-in pages inside the flow
					// load normally.
					if (start>-1) {
						// The token is everything after the marker up to the end of the URL, so
						// "...#access_token=abc" yields "abc".
						mToken = url.substring(start+fragment.length(), url.length());						
						SharedPreferences.Editor pe = Global.settings.getPreferencesEditor();
						pe.putString("foursquare-token", mToken);
						pe.commit();
						// The token is stored and the web view closed before the listener and
						// onLogin run.
						leaveWebViewScreen();
						
						if (mOnLoginListener!=null) {
							mOnLoginListener.onLogin(Social.FOURSQUARE);
							mOnLoginListener = null;
						}
						
						onLogin();
					}
				}
			}); 
		}
	}

	// CHECKIN ====================================================================================
	protected void checkin() {
		// Check in Thread
		new CheckinThread() {
			protected boolean runCycle() {
				// Send the request to foursquare
				mRequest = getPreparedRequest();
				mRequest.setUrl("https://api.foursquare.com/v2/checkins/add");
				if (!mVenueId.isEmpty()) {
					mRequest.addData("venueId", mVenueId.get());
				}
				mRequest.addData("venue", null);
				if (!mMessage.isEmpty()) {
					mRequest.addData("shout", mMessage.get());
				}
				mRequest.addData("broadcast", "public");				
				if (!mLat.isEmpty()) {
					// The coordinates are sent as "lat,lng", for example "47.5,19.04".
					mRequest.addData("ll", mLat +","+ mLng);
				}
				mRequest.addData("oauth_token", mToken);
				mRequest.addData("v", "20120601");
				
				boolean ret = false;
				try {
					mRequest.post();
					// True here only means the post completed without an exception. Whether the
					// response reports success is decided in onCycleFinished.
					ret = true;
				} catch (Exception e) {
					// SOMETHING WENT WRONG
				}
				return ret;
			}

			protected boolean onCycleFinished() {
				// CHECK THE RESPONSE
				boolean ret = false;
				try {
					// Check the response from foursquare
					String resp = mRequest.getResponse(false);
					JSONObject jsonObj = new JSONObject(resp);
					JSONObject jsonMeta = jsonObj.getJSONObject("meta");
					int code = jsonMeta.getInt("code");
					// A check-in counts as successful only when meta.code is 200. A body that is
					// not JSON, or one without meta, leaves the result false.
					ret = (code==200);
				} catch (Exception e) {
					// SOMETHING WENT WRONG
				}
				return ret;
			}
		}.start();
	}

	// GET VENUES =================================================================================
	protected void getVenues() {
		new GetVenuesThread() {
			protected boolean runCycle() {
				// Get the list of the venues from foursquare
				mRequest = getPreparedRequest();
				mRequest.setUrl("https://api.foursquare.com/v2/venues/search");
				if (!mLat.isEmpty()) {
					mRequest.addData("ll", mLat +","+ mLng);
				}
				mRequest.addData("llAcc", 1000f);
				mRequest.addData("oauth_token", mToken); 
				mRequest.addData("v", "20120601");

				boolean ret = false;
				try {
					mRequest.get();
					ret = true;
				} catch (Exception e) {
					// SOMETHING WENT WRONG
				}
				return ret;
			}
			
			protected boolean onCycleFinished() {
				// CHECK THE RESPONSE AND FILL THE VENUE LIST
				String resp = mRequest.getResponse(false);
				boolean ret = false;
				try {
					// Check the response from foursquare
					JSONObject jsonObj = new JSONObject(resp);
					JSONObject jsonMeta = jsonObj.getJSONObject("meta");
					int code = jsonMeta.getInt("code");
					if (code==200) {
						// Parse the response if it's OK
						JSONObject jsonResponse = new JSONObject(resp).getJSONObject("response");
						JSONArray jsonVenues = jsonResponse.getJSONArray("venues");
						int numOfItems = jsonVenues.length();
						// The list is rebuilt from the parsed venues on every successful search.
						mRequestedVenuesArrayList = new ArrayList<Venue>();
						for (int i=0; i<numOfItems; i++) {
							JSONObject jsonItem = jsonVenues.getJSONObject(i);
							Venue v = new Venue(jsonItem.getString("name"), jsonItem.getString("id"));
							mRequestedVenuesArrayList.add(v);
						}

						// Sort the venues by their names
						Collections.sort(mRequestedVenuesArrayList, new Comparator<Venue>() {
						    public int compare(Venue v1, Venue v2) {
						        return v1.name.compareToIgnoreCase(v2.name);
						    }
						});
						
						// Mark the first venue of each starting letter with a header
						Character lastHeader = null;
						// Each venue's first letter is upper-cased before comparing. Sorted names
						// "Bar", "bistro", "Cafe" get the headers "B", null, "C". An empty name
						// makes charAt throw, and the catch turns the whole search into a failure.
						for (int i=0; i<numOfItems; i++) {
							Venue v = mRequestedVenuesArrayList.get(i);
							Character currentHeader = Character.toUpperCase(v.name.charAt(0));
							if (!currentHeader.equals(lastHeader)) {
								mRequestedVenuesArrayList.get(i).header = currentHeader.toString();
								lastHeader = currentHeader;
							} else {
								mRequestedVenuesArrayList.get(i).header = null;
							}
						}
						
						ret = true;
					}
				} catch (Exception e) {
					// SOMETHING WENT WRONG
					ret = false;
				}
				return ret;
			}
		}.start();		
	}

	/**
	 * header is set only on the first venue of each starting-letter group and is null on the rest.
	 */
	public class Venue {
		public String name;
		public String venueId;
		public String header;
		
		public Venue(String venueName, String id) {
			name = venueName;
			venueId = id;
		}
	}
}
