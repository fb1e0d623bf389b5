/*
 * Frame layout with no behaviour of its own beyond its two constructors.
 */
package ds.framework.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class TabbedView extends FrameLayout {
	public TabbedView(Context context) {
		this(context, null);
	}

	public TabbedView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
