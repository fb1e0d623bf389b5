/*
 * Logs the allocated native heap size in bytes at error level under the tag "E".
 */
package ds.framework.common;

import android.util.Log;

public class Debug {
	public static void logNativeHeapAllocatedSize() {
		Log.e("E", String.valueOf(android.os.Debug
				.getNativeHeapAllocatedSize()));
	}
}
