/*
 * ListView that accepts only a ContinuousListAdapter and asks that adapter whether a position is
 * valid.
 */
package ds.framework.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;

public class ContinuousListView extends DSListView {
	protected ContinuousListAdapter<?> mAdapter = null;
	
	public ContinuousListView(Context context) {
        super(context);
    }
	
	public ContinuousListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
	
	public ContinuousListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
    	// A wrong adapter type fails here with a clearer message before the parent list sees it. A
    	// null adapter passes the cast and is stored as null.
    	try {
            this.mAdapter = (ContinuousListAdapter<?>)adapter;
        } catch(ClassCastException e) {
            throw new ClassCastException("Adapter must be a ContinuousListAdapter!");
        } 
    	
    	super.setAdapter(this.mAdapter);
    }
    
    @Override
    public boolean isValidPosition(int position) {
    	// With no adapter set, every position counts as invalid.
    	return mAdapter == null ? false : mAdapter.isValidPosition(position);
    }
}
