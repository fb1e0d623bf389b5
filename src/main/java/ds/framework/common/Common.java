package ds.framework.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Toast;

import ds.framework.screen.AbsScreen;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.NumberFormat;

/**
 * Static helpers.
 */
public class Common {
	
	/**
	 * Hides the soft keyboard shown for the window of view.
	 */
	public static void hideKeyboard(AbsScreen screen, View view) {
		// A null view has no window token to hide the keyboard from, so nothing is done.
		if(view == null)
			return;
		InputMethodManager imm = (InputMethodManager) screen.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	
	/**
	 * Detaches every view below group, depth first, so the views can be freed.
	 */
	public static void removeAllViewsRec(ViewGroup group) {
		// The count is read once; the recursion empties only the children's groups, so this
		// group's count stays valid.
		int s = group.getChildCount();
		for(int at=0; at<s; at++) {
			View child = group.getChildAt(at);
			if(child instanceof ViewGroup)
				removeAllViewsRec((ViewGroup) child);
		}
		// an AdapterView manages its children itself and refuses removeAllViews()
		if(!(group instanceof AdapterView))
			group.removeAllViews();
	}
	
	/**
	 * Shows a short toast; from another thread it is posted to the UI thread.
	 */
	public static void toastMessage(final Context context, final String message) {
		// On the main looper the toast is shown at once; Toast needs a looper thread, so other
		// threads hand it to the UI thread.
		if(Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		} else {
			postFromThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
	
	public static void toastMessage(Context context, int resId) {
		toastMessage(context, context.getString(resId));
	}
	
	/**
	 * Posts the runnable to the UI thread, also when called from there.
	 */
	public static void postFromThread(Runnable runnable) {
		// A Handler on the main looper can be made from any thread; the runnable always runs
		// later, never inline.
		new Handler(Looper.getMainLooper()).post(runnable);
	}
	
	/**
	 * Makes a bitmap background tile again; it may lose its repeat mode when it is loaded.
	 */
	public static void fixTiledBackground(View view) {
		Drawable background = view.getBackground();
		if(background instanceof BitmapDrawable) {
			// mutate() keeps the tile mode change out of the drawable state shared with other
			// views using the same resource.
			BitmapDrawable bitmap = (BitmapDrawable) background.mutate();
			bitmap.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		}
	}
	
	/**
	 * Formats the number for the default locale with exactly decimals fraction digits.
	 */
	public static String formatNumber(double number, int decimals) {
		NumberFormat format = NumberFormat.getInstance();
		// Equal minimum and maximum fix the digit count: formatNumber(2.5, 2) gives "2.50" in an
		// English locale.
		format.setMinimumFractionDigits(decimals);
		format.setMaximumFractionDigits(decimals);
		return format.format(number);
	}
	
	public static long getCalendarTimeInMillisUTC() {
		// currentTimeMillis counts from the epoch in UTC, whatever the device's time zone.
		return System.currentTimeMillis();
	}
	
	public static boolean checkEmail(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
	
	/**
	 * Returns the Java serialization of the object, or null if it can't be serialized.
	 */
	public static byte[] serializeObject(Object object) {
		// Any failure, such as an object that isn't Serializable, yields null instead of an
		// exception.
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(object);
			out.close();
			return bytes.toByteArray();
		} catch(Exception e) {
			return null;
		}
	}
	
	/**
	 * Returns the object serialized in bytes, or null if they hold none.
	 */
	public static Object deserializeObject(byte[] bytes) {
		// A serialized null also yields null, so callers can't tell it from bad bytes or an
		// unknown class.
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
			Object object = in.readObject();
			in.close();
			return object;
		} catch(Exception e) {
			return null;
		}
	}
	
	/**
	 * Opens the app store on a market:// url.
	 */
	public static void openMarket(Context context, String url, boolean isUrl) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		context.startActivity(intent);
	}
}
