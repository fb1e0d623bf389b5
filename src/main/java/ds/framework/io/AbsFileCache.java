package ds.framework.io;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Disk cache with one file per id in a cache directory: on the external storage when it is
 * mounted, else in the application's cache directory. When the files together exceed maxSize
 * bytes, the oldest ones are deleted; a maxSize of 0 or less sets no limit. Subclasses turn
 * objects into file content and back, and may keep a memory cache behind getFast.
 */
public abstract class AbsFileCache<T> implements InterfaceCache<String, T> {

	private final File mDir;
	private Long mMaxSize;

	public AbsFileCache(Context context, String dirName, Long maxSize) {
		// External storage is used only while mounted; otherwise files go to the app's cache
		// directory, which the system may clear.
		final File root = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ?
				Environment.getExternalStorageDirectory() : context.getCacheDir();
		final File dir = new File(root, dirName);
		// mDir is null when the directory can't be made; then nothing is stored and get always
		// returns null.
		mDir = dir.isDirectory() || dir.mkdirs() ? dir : null;
		mMaxSize = maxSize;
	}

	protected abstract T getObjectFromStream(FileInputStream inStream);

	protected abstract void putObjectIntoStream(T value, FileOutputStream outStream);

	public Long getMaxSize() {
		return mMaxSize;
	}

	public void changeMaxSize(long maxSize) {
		mMaxSize = maxSize;
		trim();
	}

	/**
	 * @return the file of the id, or null when there is no cache directory
	 */
	public File getOutFile(String id) {
		if (mDir == null) {
			return null;
		}
		// an id may hold "/" (the image cache's ids are URLs); encoded, it stays one file in mDir
		return new File(mDir, Uri.encode(id));
	}

	@Override
	public boolean has(String id) {
		final File file = getOutFile(id);
		return file != null && file.exists();
	}

	@Override
	public T get(String id) {
		final File file = getOutFile(id);
		if (file == null || !file.exists()) {
			return null;
		}

		T object = null;
		try {
			final FileInputStream inStream = new FileInputStream(file);
			try {
				// A failing read returns null, the same as a missing file.
				object = getObjectFromStream(inStream);
			} finally {
				inStream.close();
			}
		} catch (IOException e) {
		}
		return object;
	}

	/**
	 * Memory only; this class keeps nothing in memory.
	 */
	@Override
	public T getFast(String id) {
		return null;
	}

	/**
	 * Writes the object into the id's file; a null object removes the file.
	 */
	@Override
	public T put(String id, T object) {
		if (object == null) {
			remove(id);
			return null;
		}

		final File file = getOutFile(id);
		if (file != null) {
			try {
				final FileOutputStream outStream = new FileOutputStream(file);
				try {
					putObjectIntoStream(object, outStream);
				} finally {
					outStream.close();
				}
			} catch (IOException e) {
			}
			// Trimming after every write keeps the total near maxSize; the new file has the latest
			// modified time, so it is deleted last.
			trim();
		}
		return object;
	}

	@Override
	public void remove(String id) {
		final File file = getOutFile(id);
		if (file != null) {
			file.delete();
		}
	}

	private synchronized void trim() {
		// A null, zero or negative maxSize means no limit.
		if (mDir == null || mMaxSize == null || mMaxSize <= 0) {
			return;
		}

		final File[] files = mDir.listFiles();
		if (files == null) {
			return;
		}
		long size = 0;
		for (File file : files) {
			size += file.length();
		}
		if (size <= mMaxSize) {
			return;
		}

		// Oldest modification first; get() doesn't touch the time, so a file's age counts from its
		// last write.
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.compare(a.lastModified(), b.lastModified());
			}
		});
		// Deletes until the total fits: 120 bytes against a limit of 100, with files of 30, 50 and
		// 40 bytes from oldest, removes only the 30-byte one.
		for (int i = 0; i < files.length && size > mMaxSize; i++) {
			size -= files[i].length();
			files[i].delete();
		}
	}
}
