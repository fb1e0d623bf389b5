/*
 * Three list-view calls for reading and setting the scroll position.
 */
package ds.framework.widget;

import android.view.View;

public interface IListView {
	void setSelectionFromTop(int index, int y);
	
	int getFirstVisiblePosition();
	
	View getChildAt(int index);
}
