package ds.framework.common;

import android.net.Uri;

/**
 * Encoding helpers.
 */
public class Encode {
	
	/**
	 * Escapes the characters a url may not hold, such as spaces and accented letters, and keeps
	 * the ones that build it (":/?&=#" and the like) and existing %-escapes.
	 */
	public static String urlEncodeUrl(String url) {
		// '%' is kept, so "a%20b" stays as is instead of becoming "a%2520b".
		return Uri.encode(url, ":/?&=#@;+$,-_.!~*'()%[]");
	}
}
