package ds.framework.common;

import android.util.Base64;

import java.io.File;
import java.io.IOException;

/**
 * File helpers.
 */
public class Files {
	
	/**
	 * Returns the file's content in Base64.
	 */
	public static String toBase64(String path) throws IOException {
		// The whole file is read into memory; NO_WRAP keeps the Base64 on one line.
		byte[] bytes = java.nio.file.Files.readAllBytes(new File(path).toPath());
		return Base64.encodeToString(bytes, Base64.NO_WRAP);
	}
}
