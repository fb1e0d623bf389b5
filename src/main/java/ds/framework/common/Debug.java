package ds.framework.common;

import android.util.Log;

public class Debug {
	public static void logNativeHeapAllocatedSize() {
		// Writes the native heap allocated size in bytes at error level with tag "E".
		Log.e("E", new StringBuilder( String.valueOf(android.os.Debug
				.getNativeHeapAllocatedSize())).toString());
	}
}
