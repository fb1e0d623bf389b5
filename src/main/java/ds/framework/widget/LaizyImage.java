/*
 * Binds one image URL to an ImageView and shows a default resource until an ImageLoader delivers
 * the bitmap. loadAndSet stores the URL in the view's tag and the pending callback under a second
 * tag. It tries an immediate lookup first, and otherwise registers the callback with the loader.
 * When run, the callback fetches the bitmap on a background thread and posts it back through a
 * Handler. The bitmap is set only if the view's tag still holds this URL. The view and loader are
 * held only until recycle, which setImage calls after a successful set.
 */
package ds.framework.widget;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.widget.ImageView;

import ds.framework.R;
import ds.framework.common.AnimationStarter;
import ds.framework.datatypes.WString;
import ds.framework.io.ImageLoader;

public class LaizyImage {
	/**
	 * setUrl(WString) replaces a null argument with an empty WString.
	 */
	private WString mUrl = new WString();
	private int mDefaultResource;
	
	// Управление анимацией и загрузкой миниатюры
	private boolean mImageIsAnimated;
	private boolean mDefaultIsAnimated;
	private boolean mIsThumbnail;
	
	private ImageView mImageView;
	private ImageLoader mImageLoader;
	private Runnable mCallback;
	private OnImageLoadedListener mOnImageLoadedListener;
	/**
	 * True once a bitmap has been set; recycle clears it. While it is false, loadAndSet shows the
	 * default resource.
	 */
	private boolean mLoaded;
	
	/**
	 * Shared by all instances. It decides whether loadAndSet's immediate lookup uses the loader's
	 * fast getters, and noThreadForDownloaded turns it off for every instance.
	 */
	private static boolean sFast = true;
	
	/**
	 * Every other constructor ends here, with flags it does not take set to false.
	 */
	public LaizyImage(WString url, int defaultResourceId, boolean imageIsAnimated, boolean defaultIsAnimated, boolean isThumbnail) {
		mUrl = url;
		mDefaultResource = defaultResourceId;
		mImageIsAnimated = imageIsAnimated;
		mDefaultIsAnimated = defaultIsAnimated;
		mIsThumbnail = isThumbnail;
	}
	
	public LaizyImage(int defaultResourceId) {
		this("", defaultResourceId);
	}
	
	public LaizyImage(String url, int defaultResourceId) {
		this(new WString(url), defaultResourceId);
	}
	
	public LaizyImage(WString url, int defaultResourceId) {
		this(url, defaultResourceId, false, false);
	}
	
	public LaizyImage(String url, int defaultResourceId, boolean imageIsAnimated, boolean defaultIsAnimated) {
		this(new WString(url), defaultResourceId, imageIsAnimated, defaultIsAnimated);
	}
	
	public LaizyImage(WString url, int defaultResourceId, boolean imageIsAnimated, boolean defaultIsAnimated) {
		this(url, defaultResourceId, imageIsAnimated, defaultIsAnimated, false);
	}
	
	public LaizyImage(int defaultResourceId, boolean isThumbnail) {
		this("", defaultResourceId, isThumbnail);
	}
	
	public LaizyImage(String url, int defaultResourceId, boolean isThumbnail) {
		this(new WString(url), defaultResourceId, isThumbnail);
	}
	
	public LaizyImage(WString url, int defaultResourceId, boolean isThumbnail) {
		this(url, defaultResourceId, false, false, isThumbnail);
	}
	
	public LaizyImage(String url, int defaultResourceId, boolean imageIsAnimated, boolean defaultIsAnimated, boolean isThumbnail) {
		this(new WString(url), defaultResourceId, imageIsAnimated, defaultIsAnimated, isThumbnail);
	}
	
	public void setUrl(String url) {
		mUrl = new WString(url);
	}
	
	public void setUrl(WString url) {
		if( url == null ) {
			mUrl = new WString();
		} else {
			mUrl = url;
		}
	}
	
	public void setOnImageLoadedListener(OnImageLoadedListener listener) {
		mOnImageLoadedListener = listener;
	}
	
	public void needThumbnail(boolean areWeInNeedOfAThumbnail) {
		mIsThumbnail = areWeInNeedOfAThumbnail;
	}
	
	public synchronized void loadAndSet(ImageView imageView, final ImageLoader imageLoader) {
		if( imageView == null ) {
			return;
		}
		
		// While a load is pending on the view, its tag holds that load's URL; setImage clears the
		// tag once a bitmap is shown.
		Object oldUrl = imageView.getTag();
		
		if( oldUrl != null ) {
			if( oldUrl.equals(mUrl) ) {
				return;
			}
			// На вьюшке висит другой урл: снимаем его загрузку из лоадера
			imageLoader.remove((String) oldUrl, (Runnable) imageView.getTag(R.integer.tag_runnable));
			
			// recycle drops this instance's hold on its previous view and loader before it takes
			// the new ones. It also resets mLoaded, so the default can be shown again.
			recycle();
		}
		
		mImageView = imageView;
		mImageLoader = imageLoader;
		
		String urlToLoad = mUrl.get();
		
		// If the lookup returns a bitmap, it is set at once and no callback is registered. With
		// sFast set, the loader's fast getters are used; otherwise its regular getters are used,
		// still on the calling thread.
		if( !mUrl.isEmpty() && !urlToLoad.equals(mImageView.getTag()) ) {
			Bitmap bitmap = getImage(sFast);
			if( bitmap != null ) {
				setImage(bitmap);
				
				return;
			}
		}
		
		// The default is shown only when nothing has loaded since the last recycle and a default
		// resource exists, with 0 meaning none.
		if( !mLoaded && mDefaultResource != 0 ) {
			showDefault();
		}
		
		// Without a URL only the default is shown and nothing is requested from the loader.
		if( mUrl.isEmpty() ) return;
		
		// The loader runs this when the URL is ready. It clears mCallback and gives up if the view
		// has since been bound to another URL.
		mCallback = new Runnable() {
			@Override
			public void run() {
				mCallback = null;
				
				if( mUrl == null || !checkView() ) {
					return;
				}
				
				// Небольшая задержка перед получением загруженного изображения
				final Handler handler = new Handler();
				
				new Thread() {
					public void run() {
						try {
							sleep(100);
						} catch(InterruptedException e) {}
						
						final Bitmap image = getImage();
						if( image != null ) {
							handler.post(new Runnable() {
								public void run() {
									if( checkView() ) {
										setImage(image);
									}
								}
							});
						}
					}
				}.start();
			}
			
			private boolean checkView() {
				// Only a view whose tag still equals this URL accepts the image, so a view rebound
				// to another URL is left alone.
				return mImageView != null && mUrl.get().equals((String) mImageView.getTag());
			}
		};
		
		// Both tags are stored so that a later loadAndSet on the same view can remove this request
		// from the loader.
		mImageView.setTag(urlToLoad);
		mImageView.setTag(R.integer.tag_runnable, mCallback);
		
		mImageLoader.load(mUrl.get(), mCallback);
	}
	
	private Bitmap getImage() {
		return getImage(false);
	}
	
	/**
	 * With mIsThumbnail set, the thumbnail is tried first and the full image is the fallback. The
	 * fast variant calls the loader's fast getters instead. It returns null when there is no
	 * loader or the URL is empty.
	 */
	private Bitmap getImage(boolean fast) {
		Bitmap bitmap = null;
		
		if( mImageLoader != null && mUrl != null && !mUrl.isEmpty() ) {
			if( !fast ) {
				if( mIsThumbnail )
					bitmap = mImageLoader.getThumbnail(mUrl.get());
				
				if( bitmap == null ) {
					bitmap = mImageLoader.getItem(mUrl.get());
				}
			} else {
				if( mIsThumbnail ) {
					bitmap = mImageLoader.getThumbnailFast(mUrl.get());
				}
				
				if( bitmap == null ) {
					bitmap = mImageLoader.getItemFast(mUrl.get());
				}
			}
		}
		
		return bitmap;
	}
	
	private void setImage(Bitmap bitmap) {
		// Сбрасываем тег с урлом изображения
		mImageView.setTag(null);
		
		if( bitmap != null && mImageView != null ) {
			// A scale type that showDefault saved is restored before the real bitmap is shown.
			if( mImageView.getTag(R.integer.tag_scale_type) != null ) {
				mImageView.setScaleType((ImageView.ScaleType) mImageView.getTag(R.integer.tag_scale_type));
			}
			
			mImageView.setImageBitmap(bitmap);
			
			if( mImageIsAnimated ) {
				AnimationStarter.start(mImageView);
			}
			
			mLoaded = true;
			
			if( mOnImageLoadedListener != null ) {
				mOnImageLoadedListener.onImageLoaded(mImageView, mUrl.get());
			}
			
			// After a successful set the instance releases the view and loader; the view keeps its
			// bitmap.
			recycle();
		}
	}
	
	/**
	 * For an animated default, the scale type is switched to CENTER_INSIDE and the old one is kept
	 * in a tag so it can be restored later. The animation starts only if the view still waits for
	 * this URL and nothing has loaded.
	 */
	private void showDefault() {
		mImageView.setImageResource(mDefaultResource);
		
		if( mDefaultIsAnimated ) {
			ImageView.ScaleType scaleType = mImageView.getScaleType();
			
			if( scaleType != ImageView.ScaleType.CENTER_INSIDE ) {
				mImageView.setTag(R.integer.tag_scale_type, scaleType);
				mImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			}
			
			final Handler handler = new Handler();
			
			new Thread() {
				public void run() {
					// The start check runs in a runnable posted to the Handler's thread, not
					// during this call.
					handler.post(new Runnable() {
						public void run() {
							if( mUrl != null && mImageView != null && mUrl.get().equals((String) mImageView.getTag()) ) {
								if( mDefaultIsAnimated && !mLoaded ) {
									if( mUrl.equals(mImageView.getTag()) ) {
										AnimationDrawable animation = (AnimationDrawable) mImageView.getDrawable();
										if( animation != null ) {
											animation.start();
										}
									}
								}
							}
						}
					});
				}
			}.start();
		}
	}
	
	/**
	 * Resets mLoaded, restores any saved scale type, and drops the view, loader and callback. The
	 * view's tags are left unchanged.
	 */
	public void recycle() {
		mLoaded = false;
		
		if( mImageView != null && mImageView.getTag(R.integer.tag_scale_type) != null ) {
			mImageView.setScaleType((ImageView.ScaleType) mImageView.getTag(R.integer.tag_scale_type));
		}
		
		mImageView = null;
		mImageLoader = null;
		mCallback = null;
	}
	
	/**
	 * Отключает быстрое получение изображения из лоадера.
	 */
	public static void noThreadForDownloaded() {
		sFast = false;
	}
	
	/**
	 * Called after a bitmap has been set, with the view and the URL.
	 */
	public interface OnImageLoadedListener {
		void onImageLoaded(ImageView imageView, String url);
	}
}
