package ds.framework.widget;

import android.database.Cursor;

import ds.framework.data.CursorEntry;
import ds.framework.screen.Screen;

/**
 * Adapter over a Cursor; a null cursor reads as an empty list.
 */
public abstract class CursorTemplateAdapter extends AbsTemplateAdapter<CursorEntry> {
	protected Cursor mCursor;
	
	public CursorTemplateAdapter(Screen in, int rowResourceId, Cursor cursor) {
		super(in, rowResourceId);
		mCursor = cursor;
	}
	
	@Override
	public int getCount() {
		return mCursor != null ? mCursor.getCount() : 0;
	}
	
	@Override
	public CursorEntry getItem(int position) {
		// Returns null when the cursor cannot reach the position, for example past the end.
		return mCursor != null && mCursor.moveToPosition(position) ? getLoadedEntry() : null;
	}
	
	/**
	 * На этом этапе курсор передвинут на нужную позицию. Требуется создать и
	 * вернуть элемент на основании данных в курсоре.
	 */
	public abstract CursorEntry getLoadedEntry();
}
