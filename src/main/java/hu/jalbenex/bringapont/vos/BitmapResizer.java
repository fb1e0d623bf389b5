package hu.jalbenex.bringapont.vos;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Segédosztály, melynek segítségével a bitmap típusától (profilkép/útvonal kép)
 * függően a bitmapet a megfelelő méretre tudjuk kicsinyíteni, a képarány megtartásával.
 */

public class BitmapResizer {

	/**
	 * A bitmap is shrunk only if its longer side exceeds this limit. The aspect ratio is always
	 * kept.
	 */
	private static final int PROFILE_PHOTO_WIDTH_PX = 200;
	private static final int PROFILE_PHOTO_HEIGHT_PX = 200;
	
	private static final int TRACK_PHOTO_WIDTH_PX = 400;
	private static final int TRACK_PHOTO_HEIGHT_PX = 400;
	
	public static final int TYPE_PROFILE = 1;
	public static final int TYPE_TRACK = 2;
	
	/**
	 * A bemeneti bitmapet kicsinyíti, ha az nagyobb, mint a paraméterként megkapott type-hoz tartozó maximális méret
	 * @param myBitmap A bemeneti bitmap
	 * @param type A méretezni kívánt bitmap típusa
	 * @return A méretezett bitmap
	 */
	public static Bitmap getResizedBitmap(Bitmap myBitmap, int type) {

		int width = myBitmap.getWidth();
		int height = myBitmap.getHeight();
		
		// Fallback size when type is neither TYPE_PROFILE nor TYPE_TRACK.
		int newWidth = 200;
		int newHeight = 200;

		switch (type) {
		
			case TYPE_PROFILE:
				newWidth = PROFILE_PHOTO_WIDTH_PX;
				newHeight = PROFILE_PHOTO_HEIGHT_PX;
				break;
							
			case TYPE_TRACK:
				newWidth = TRACK_PHOTO_WIDTH_PX;
				newHeight = TRACK_PHOTO_HEIGHT_PX;
				break;		
		}

		float ratio = (float)width/(float)height;
		// A square image (ratio exactly 1) counts as portrait, so its height is the side checked
		// against the limit.
		boolean portrait = ratio > 1f ? false : true;
		
		if(portrait) {
			if(height > newHeight)
			{
				// The height is pinned to the limit and the width follows the ratio. Example:
				// 800x1200 as TYPE_PROFILE gives ratio 0.667, so the result is 133x200.
				newWidth = (int)(newHeight * ratio);

				float scaleWidth = ((float) newWidth) / width;
				float scaleHeight = ((float) newHeight) / height;
				// CREATE A MATRIX FOR THE MANIPULATION
				Matrix matrix = new Matrix();
				
				// RESIZE THE BIT MAP
				matrix.postScale(scaleWidth,scaleHeight);
				// "RECREATE" THE NEW BITMAP
				myBitmap=Bitmap.createBitmap(myBitmap, 0, 0, width, height, matrix, true);
			}

		} else {
			if(width > newWidth)
			{
				// The width is pinned to the limit and the height follows the ratio. Example:
				// 1600x900 as TYPE_TRACK gives ratio 1.778, so the result is 400x225.
				newHeight = (int)(newWidth / ratio);

				float scaleWidth = ((float) newWidth) / width;
				float scaleHeight = ((float) newHeight) / height;
				// CREATE A MATRIX FOR THE MANIPULATION
				Matrix matrix = new Matrix();
				
				// RESIZE THE BIT MAP
				matrix.postScale(scaleWidth,scaleHeight);
				// "RECREATE" THE NEW BITMAP
				myBitmap=Bitmap.createBitmap(myBitmap, 0, 0, width, height, matrix, true);
			}
		}

		
		// If the image was already within the limit, the same instance comes back unscaled.
		return myBitmap;
	}
}
