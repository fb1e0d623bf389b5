package hu.jalbenex.bringapont.social;

import android.content.Intent;
import android.graphics.Bitmap;

import ds.framework.datatypes.WDouble;
import ds.framework.datatypes.WString;
import ds.framework.screen.Screen;

/**
 * Social dispatches requests to a service chosen by the type code inside a To object.
 */
public class Social {

	/**
	 * These type codes are arbitrary; getService only handles FOURSQUARE and TWITTER.
	 */
	public static final int FACEBOOK = 123111;
	public static final int FOURSQUARE = 123112;
	public static final int GOWALLA = 123113;
	public static final int TWITTER = 123114;

	/**
	 * This holds the last service created, so onActivityResult is sent to it.
	 */
	public ABSService mCurrentService;
	private Screen mIn;

	public Social(Screen in) {
		mIn = in;
	}
				
	// CHECKIN CLASS ==================================================================
	public static class ToCheckin extends ToPost {
		public final WString venueId = new WString();
		public final WDouble lat = new WDouble();
		public final WDouble lng = new WDouble();
		
		public ToCheckin(int type) {
			this(type,null);
		}
		
		public ToCheckin(int type, ABSService.OnPostListener callback) {
			super(type,callback);
		}
	}	

	// GET VENUES CLASS ===============================================================
	public static class ToVenues extends ToPost {
		public final WDouble lat = new WDouble();
		public final WDouble lng = new WDouble();
		
		public ToVenues(int type) {
			this(type,null);
		}
		
		public ToVenues(int type, ABSService.OnPostListener callback) {
			super(type,callback);
		}
	}		
	
	// TO-DO CLASS ====================================================================
	public static class To {
		public int type;
		
		public To(int type) {
			this.type = type;
		}
	}
	
	// TO POST CLASS ==================================================================
	public static class ToPost extends To {
		public final WString message = new WString();
		public ABSService.OnPostListener callback;
		
		public ToPost(int type) {
			this(type,null);
		}
		
		public ToPost(int type, ABSService.OnPostListener callback) {
			super(type);
			this.callback = callback;
		}
	}

	// TO POST W PHOTO ================================================================
	public static class ToPostWPhoto extends ToPost {
		public Bitmap bmpPhoto;
		
		public ToPostWPhoto(int type) {
			super(type);
		}
		
		public ToPostWPhoto(int type, ABSService.OnPostListener callback) {
			super(type,callback);
		}
	}
	// FUNCTIONS ======================================================================
	
	/*
	 * Check in and leave a message
	 * @param checkin: ToCheckin class (type of the service, messsage, coordinates and the venue id)
	 */
	public void checkin(ToCheckin checkin) {
		mCurrentService = getService(checkin);
		mCurrentService.setOnPostListener(checkin.callback);
		// A new service is created on every call; an unsupported type gives null and throws
		// NullPointerException here.
		mCurrentService.checkin(checkin.venueId, checkin.lat, checkin.lng, checkin.message);
	}
	
	/*
	 * Get the nearby venues from a service
	 * @param ToVenues class (type of the service, coordinates)
	 */
	public void getVenues(ToVenues venues) {
		mCurrentService = getService(venues);
		mCurrentService.setOnPostListener(venues.callback);
		// The message field of ToVenues is passed on although a venue search has no text.
		mCurrentService.getVenues(venues.lat, venues.lng, venues.message);
	}
	
	/*
	 * Posts a message to the timeline
	 * @param ToPost class (type of the service, message)
	 */
	public void postMessage(ToPost post) {
		mCurrentService = getService(post);
		mCurrentService.setOnPostListener(post.callback);
		mCurrentService.postMessage(post.message);
	}
	
	/*
	 * Posts a photo to the timeline
	 * @param ToPostWPhoto class ToPost class extension with a Bitmap field (type of the service, message, bitmap)
	 */
	public void postPhotoByteArray(ToPostWPhoto post) {
		mCurrentService = getService(post);
		mCurrentService.setOnPostListener(post.callback);
		mCurrentService.postPhotoByteArray(post);
	}
	
	/*
	 * Posts a photo to the timeline from the gallery
	 * @param To class (type of the service)
	 */
	public void postPhotoFromGallery(To to) {
		mCurrentService = getService(to);
		// No post listener is attached for gallery posts.
		mCurrentService.postPhotoFromGallery();
	}

	/*
	 * Returns the service by the type
	 * @param post: to-post class
	 */
	private ABSService getService(To post) {
		ABSService service = null;
		try {
			switch (post.type) {
			case FOURSQUARE:
				service = new Foursquare(mIn);
				break;
			case TWITTER:
				service = new Twitter(mIn);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			service = null;
		}
		return service;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// This throws NullPointerException if no request was made before, or if the last type had
		// no service.
		mCurrentService.onActivityResult(requestCode, resultCode, data);
	}
}
