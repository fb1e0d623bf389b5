package hu.jalbenex.bringapont.screen;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.widget.ImageView;

import ds.framework.Defines;
import ds.framework.app.InterfaceScreenActivity;
import ds.framework.screen.Screen;

import hu.jalbenex.bringapont.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * A screen that picks a photo from the gallery into mBitmap, shrunk to fit Defines' photo bounds.
 * <p/>
 * The pick is started on the activity of getIn(), so a screen shown in a dialog must return the
 * dialog's host there; the activity passes the result back to the dialog's current screen.
 */
public abstract class AbsPhotoUploadScreen extends Screen
{
	/**
	 * Only results carrying this code are taken as a picked photo.
	 */
	private static final int REQUEST_SELECT_PHOTO = 4301;

	/**
	 * The picked photo, or null while none is picked.
	 */
	protected Bitmap mBitmap;

	public AbsPhotoUploadScreen(InterfaceScreenActivity in, int layoutId)
	{
		super(in, layoutId);
	}

	/**
	 * Opens the gallery; the picked image arrives in onActivityResult.
	 */
	protected void selectPhoto()
	{
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		photoPickerIntent.setType("image/*");
		((Activity)getIn().getContext()).startActivityForResult(photoPickerIntent, REQUEST_SELECT_PHOTO);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_SELECT_PHOTO && resultCode == Activity.RESULT_OK)
		{
			try {
				// the bounds are read first, so a large photo is decoded already shrunk
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				// This pass fills only outWidth and outHeight.
				decode(data, options);
				int sampleSize = 1;
				// Halves until both sides fit. With a width bound of 1024, a 3000-wide photo gives
				// 4 (3000/2 = 1500, 3000/4 = 750).
				while (options.outWidth / sampleSize > Defines.MAX_PHOTO_WIDTH || options.outHeight / sampleSize > Defines.MAX_PHOTO_HEIGHT) {
					sampleSize *= 2;
				}
				// New options, so the second pass decodes pixels rather than bounds only.
				options = new BitmapFactory.Options();
				options.inSampleSize = sampleSize;
				Bitmap bitmap = decode(data, options);
				// An undecodable image keeps the previous photo.
				if (bitmap != null) {
					mBitmap = bitmap;
					((ImageView)findViewById(R.id.iv_photo)).setImageBitmap(mBitmap);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for every request code, so other results still get to the base screen.
		super.onActivityResult(requestCode, resultCode, data);
	}

	private Bitmap decode(Intent data, BitmapFactory.Options options) throws IOException
	{
		// Opened anew for each pass, since a stream is read only once.
		InputStream in = getIn().getContext().getContentResolver().openInputStream(data.getData());
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}
}
