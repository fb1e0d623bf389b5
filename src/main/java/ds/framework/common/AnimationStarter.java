/*
 * Starts the frame animation of an image view or drawable by posting AnimationDrawable.start, from
 * a short-lived background thread, to a Handler bound to the calling thread.
 */
package ds.framework.common;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.widget.ImageView;

public class AnimationStarter {
	public static void start(ImageView view) {
		// The cast throws ClassCastException for a drawable of another type; a null drawable
		// passes the cast and is skipped.
		AnimationDrawable aDrawable = (AnimationDrawable) view.getDrawable();
		if (aDrawable != null) {
			start(aDrawable);
		}
	}

	public static void start(final AnimationDrawable animation) {
		// new Handler() binds to the calling thread's Looper, so the call must come from a looper
		// thread such as the UI thread.
		final Handler h = new Handler();

		Thread t = new Thread() {
			public void run() {
				h.post(new Runnable() {
					public void run() {
						animation.start();
					}
				});
			}
		};
		t.start();
	}

}
