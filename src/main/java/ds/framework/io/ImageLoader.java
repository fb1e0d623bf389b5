/*
 * Loads images by URL or relative name, keeps them in a shared disk-backed cache, and derives
 * size-limited thumbnails. A download streams the raw bytes straight into the cache file under an
 * encoded name. The bitmap is then read back through ImageCache.get and stored again with put, and
 * that step builds and stores the thumbnail under the id plus THUMBNAIL_EXT. ImageCache keeps two
 * memory tiers over the files: a strong, access-ordered map for small bitmaps and thumbnails,
 * whose evicted entries fall into a map of soft references that also holds larger bitmaps. All
 * static entry points share one cache, built lazily from the current activity.
 */
package ds.framework.io;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

import ds.framework.Global;
import ds.framework.app.ScreenActivity;
import ds.framework.common.Encode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ImageLoader extends LaizyLoader<String, Bitmap> {

    /**
     * Suffix appended to an image id to form its thumbnail key, e.g. "a.png" becomes
     * "a.pngTHUMB_EXT" before encoding.
     */
    private static final String THUMBNAIL_EXT = "THUMB_EXT";

    private static ImageCache cache;

    @Override
    public InterfaceCache<String, Bitmap> getCache() {
        return getStaticCache();
    }

    /**
     * Builds the shared cache on first use, with a directory under the current activity's package
     * name. On every call it compares the cache limit with imageCacheFileSize and calls
     * changeMaxSize when they differ.
     */
    protected static InterfaceCache<String, Bitmap> getStaticCache() {

        if (cache == null) {

            final ScreenActivity cActivity = Global.getCurrentActivity();
            cache = new ImageCache(cActivity, cActivity.getPackageName() + "/images/", Global.settings.imageCacheFileSize);
        }

        if (cache.getMaxSize().longValue() != Global.settings.imageCacheFileSize) {
            cache.changeMaxSize(Global.settings.imageCacheFileSize);
        }

        return cache;
    }

    @Override
    protected boolean download(final String url) {

        // Any error swallowed in downloadImage gives a null bitmap and so false here.
        return (downloadImage(url) != null);
    }

    public static boolean hasImage(final String url) {

        return getStaticCache().has(url);
    }

    /**
     * Tries the cache first (memory, then file) and downloads only on a miss; returns null if both
     * fail.
     */
    public static Bitmap getImage(final String url) {

        Bitmap result = getStaticCache().get(url);

        if (result == null) {
            result = downloadImage(url);
        }

        return result;
    }

    public static Bitmap getThumbnailStatic(final String url) {
        return getThumbnailR(url, true);
    }

    /**
     * The retry passes first=false, which ends the recursion, so a missing thumbnail causes at
     * most one download attempt.
     */
    private static Bitmap getThumbnailR(final String url, boolean first) {

        Bitmap result = ((ImageCache) getStaticCache()).getThumbnail(url);

        if (first && result == null) {
            downloadImage(url);
            result = getThumbnailR(url, false);
        }

        return result;
    }

    public static Bitmap downloadImage(final String fileName) {
        // doDownload and DownloadImageInstance use the static field directly, so it must exist
        // before they run.
        if (cache == null) {
            getStaticCache();
        }
        return new DownloadImageInstance().downloadImage(fileName);
    }

    public static class DownloadImageInstance {

        public DownloadImageInstance() {};

        /**
         * Returns null on any download error and logs every error except a malformed URL.
         */
        public Bitmap downloadImage(final String fileName) {

            Bitmap result = null;

            try {

                doDownload(fileName);
            } catch (MalformedURLException e) {

                return result;
            } catch (OutOfMemoryError e) {

                Log.i("ImageLoader", e.getMessage() + " (" + fileName + ")");
                return result;
            } catch (Exception e) {

                Log.i("ImageLoader", e.getMessage() + " (" + fileName + ", EXC)");
                return result;
            }

            try {
                
                // The download only wrote a file. get decodes it, and put stores the bitmap again,
                // which also creates and saves the thumbnail. If get returns null, the empty catch
                // leaves the result null.
                result = cache.put(fileName, cache.get(fileName));
            }
            catch (NullPointerException e) {
                
            }
            
            return result;
        }
    }

    public static void doDownload(final String fileName) throws MalformedURLException, OutOfMemoryError, Exception {

        String url;

        // Names starting with "http" are full URLs, and other names are appended to imagesUrl. A
        // name shorter than four characters makes substring throw, which downloadImage catches and
        // turns into null.
        if (fileName.substring(0, 4).equals("http")) {
            url = fileName;
        } else {

            try {
                url = Global.settings.imagesUrl + fileName;
            } catch (NullPointerException e) {
                return;
            }
        }

        url = Encode.urlEncodeUrl(url);

        final URL mUrl = new URL(url);
        final HttpURLConnection conn = (HttpURLConnection) mUrl.openConnection();
        conn.setDoInput(true);
        conn.connect();

        final InputStream is = conn.getInputStream();
        // The stream and the connection are closed even when writing to the cache fails.
        try {
            if (cache == null) {
                getStaticCache();
            }
            
            cache.putInStreamIntoOutStream(is, fileName);
        } finally {
            is.close();
            conn.disconnect();
        }
    }

    public Bitmap getThumbnail(final String id) {
        return ((ImageCache) getCache()).getThumbnail(id);
    }

    public Bitmap getThumbnailFast(final String id) {
        return ((ImageCache) getCache()).getThumbnailFast(id);
    }

    public static void deleteImage(final String fileName) {

        cache.remove(fileName);
    }

    @Override
    public synchronized void reset() {

        super.reset();
        getStaticCache();
    }

    public static class ImageCache extends AbsFileCache<Bitmap> {

        /**
         * Soft references let large bitmaps be reclaimed under memory pressure; getFast treats a
         * cleared reference as a miss.
         */
        final HashMap<String, SoftReference<Bitmap>> cache = new HashMap<String, SoftReference<Bitmap>>();

        /**
         * Strongly held bitmaps, bounded by mMaxThumbnailCacheSize.
         */
        private final LinkedHashMap<String, Bitmap> thumbnailCache;
        private int mThumbnailWidth;
        private int mThumbnailHeight;
        int mMaxThumbnailCacheSize;

        public ImageCache(final Context context, final String imageCacheDirName, final Long maxSize) {
            super(context, imageCacheDirName, maxSize);

            // Access order (true) makes the eldest entry the least recently used one.
            // mMaxThumbnailCacheSize is still zero here, so it only sets the initial capacity.
            // removeEldestEntry reads the field at each insertion and so sees the value set below.
            this.thumbnailCache = new LinkedHashMap<String, Bitmap>(mMaxThumbnailCacheSize, 0.75f, true) {

                private static final long serialVersionUID = -32434654754675L;

                @Override
                protected boolean removeEldestEntry(final Map.Entry<String, Bitmap> eldest) {

                    // With a limit of 3, inserting a fourth entry moves the least recently used
                    // one into the soft map and drops it from this map.
                    if (size() > mMaxThumbnailCacheSize) {
                        // evicted thumbnails stay reachable through the soft cache
                        cache.put(eldest.getKey(), new SoftReference<Bitmap>(eldest.getValue()));
                        return true;
                    } else {
                        return false;
                    }
                }
            };

            mMaxThumbnailCacheSize = Global.settings.maxThumbnailCacheSize;
            mThumbnailWidth = Global.settings.thumbnailWidth;
            mThumbnailHeight = Global.settings.thumbnailHeight;
        }

        @Override
        public boolean has(final String id) {
            // Files are named by the encoded id, so the lookup must encode it as well.
            return super.has(encode(id));
        }

        @Override
        public Bitmap get(final String id) {

            // Memory is checked first; the file is decoded only on a miss.
            Bitmap image = getFast(id);

            if (image == null) {

                image = super.get(encode(id));

                if (image != null) {

                    final int oWidth = image.getWidth();
                    final int oHeight = image.getHeight();

                    // Bitmaps within the thumbnail bounds are held strongly and larger ones only
                    // softly. With 100x100 bounds, an 80x60 image goes to thumbnailCache and a
                    // 400x200 one to the soft map.
                    if (oWidth <= mThumbnailWidth && oHeight <= mThumbnailHeight) {
                        thumbnailCache.put(id, image);
                    } else {
                        cache.put(id, new SoftReference<Bitmap>(image));
                    }
                }
            }

            return image;
        }

        @Override
        public Bitmap getFast(final String id) {

            Bitmap ret;

            // The strong map is checked before the soft map.
            ret = thumbnailCache.get(id);

            if (ret == null) {

                final SoftReference<Bitmap> softReference = cache.get(id);

                if (softReference == null || softReference.get() == null) {
                    ret = null;
                } else {
                    ret = softReference.get();
                }
            }

            return ret;
        }

        /**
         * The file is kept under the encoded id, the memory maps under the raw one.
         */
        @Override
        public void remove(final String id) {
            super.remove(encode(id));
            cache.remove(id);
            thumbnailCache.remove(id);
        }

        public Bitmap getThumbnail(final String id) {
            return get(id + THUMBNAIL_EXT);
        }

        public Bitmap getThumbnailFast(final String id) {
            return getFast(id + THUMBNAIL_EXT);
        }

        @Override
        public Bitmap put(final String id, Bitmap image) {

            // The disk entry is keyed by the encoded id and the memory entries by the raw id.
            final String encodedId = encode(id);

            super.put(encodedId, image);
            cache.put(id, new SoftReference<Bitmap>(image));

            // A thumbnail width below 1 disables thumbnail creation.
            if (mThumbnailWidth >= 1) {

                if (image == null) {
                    image = null;
                } else {

                    final String thumbId = id + THUMBNAIL_EXT;

                    final int width = image.getWidth();
                    final int height = image.getHeight();

                    final Bitmap bmpThumbnail;

                    // Images already within the bounds keep their own size.
                    if (width <= mThumbnailWidth && height <= mThumbnailHeight) {
                        bmpThumbnail = Bitmap.createBitmap(image);
                    } else {
                        // The smaller ratio is used for both axes, so the thumbnail fits both
                        // bounds and keeps its aspect. A 400x200 image with 100x100 bounds gives
                        // ratios 0.25 and 0.5, so both become 0.25 and the thumbnail is 100x50.
                        float scaleWidth = ((float) mThumbnailWidth) / width;
                        float scaleHeight = ((float) mThumbnailHeight) / height;

                        if (scaleWidth < scaleHeight) {
                            scaleHeight = scaleWidth;
                        } else {
                            scaleWidth = scaleHeight;
                        }

                        // CREATE A MATRIX FOR THE MANIPULATION
                        final Matrix matrix = new Matrix();
                        // RESIZE THE BIT MAP
                        matrix.postScale(scaleWidth, scaleWidth);

                        bmpThumbnail = Bitmap.createBitmap(image, 0, 0, width, height, matrix, true);
                    }

                    if (bmpThumbnail != null) {

                        // The thumbnail goes both to file and to the strong map, so it can still
                        // be found after eviction.
                        super.put(encode(thumbId), bmpThumbnail);
                        thumbnailCache.put(thumbId, bmpThumbnail);
                    }
                }
            }

            // Returns the argument, so downloadImage's result is the full-size bitmap and not the
            // thumbnail.
            return image;
        }

        @Override
        protected Bitmap getObjectFromStream(final FileInputStream inStream) {

            Bitmap bitmap;

            try {

                // On OutOfMemoryError the strong thumbnails are cleared to release memory, and the
                // miss is reported as null.
                bitmap = BitmapFactory.decodeStream(inStream);
            } catch (OutOfMemoryError e) {

                thumbnailCache.clear();

                bitmap = null;
            }

            return bitmap;
        }

        @Override
        protected void putObjectIntoStream(final Bitmap value, final FileOutputStream outStream) {

            if (value != null) {

                try {

                    // PNG is lossless, so the quality argument has no effect; an OutOfMemoryError
                    // here is swallowed.
                    value.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                } catch (OutOfMemoryError e) {

                }
            }
        }

        /**
         * Copies the raw download to the cache file without decoding, so no memory entry or
         * thumbnail exists yet. If getOutFile gives no file, the stream is decoded and stored
         * through put instead.
         */
        void putInStreamIntoOutStream(final InputStream inStream, final String outFilename) throws Exception {

            final String id = encode(outFilename);
            final File outFile = getOutFile(id);
            FileOutputStream outStream;

            if (outFile != null) {

                outStream = new FileOutputStream(outFile);

                try {
                    final byte[] buffer = new byte[1024];

                    int read;

                    // read returns -1 at end of stream. Only the count read into each chunk is
                    // written, so a final partial 1024-byte buffer is not padded.
                    while ((read = inStream.read(buffer)) != -1) {
                        outStream.write(buffer, 0, read);

                    }
                } finally {
                    outStream.close();
                }
            } else {

                put(outFilename, BitmapFactory.decodeStream(inStream));
            }
        }

        private String encode(String filename) {

            return filename.replace(".", "-&-&-").replace("://", "-(-)-");
        }
    }

    static class FlushedInputStream extends FilterInputStream {

        public FlushedInputStream(final InputStream inputStream) {
            super(inputStream);
        }

        @Override
        public long skip(final long n) throws IOException {

            long totalBytesSkipped = 0L;

            while (totalBytesSkipped < n) {

                long bytesSkipped = in.skip(n - totalBytesSkipped);
                if (bytesSkipped == 0L) {

                    final int b = read();

                    if (b < 0) {
                        break;
                    } else {
                        bytesSkipped = 1;
                    }
                }
                totalBytesSkipped += bytesSkipped;
            }
            return totalBytesSkipped;
        }
    }
}
