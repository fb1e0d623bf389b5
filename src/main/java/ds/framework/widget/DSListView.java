package ds.framework.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView that tells which data positions (headers and footers excluded) hold an item, so
 * clicks on other rows can be ignored.
 */
public class DSListView extends ListView {
	
	public DSListView(Context context) {
		super(context);
	}
	
	public DSListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public DSListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public boolean isValidPosition(int position) {
		// Positions count from the first row after the headers. For example, 12 rows with 1 header
		// and 1 footer make 0 to 9 valid.
		return position >= 0 && position < getCount() - getHeaderViewsCount() - getFooterViewsCount();
	}
}
