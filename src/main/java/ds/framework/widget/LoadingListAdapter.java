/*
 * Builds list rows for an adapter. A position that has an item gets the regular template row,
 * while an out-of-range or null item gets a loading row whose image animation is started through a
 * Template.
 */
package ds.framework.widget;

import android.view.View;
import android.view.ViewGroup;

import ds.framework.R;
import ds.framework.common.Common;
import ds.framework.screen.AbsScreen;
import ds.framework.template.Template;

public abstract class LoadingListAdapter<T> extends TemplateListAdapter<T> {

	private int mLoadingRowLayoutId;

    public LoadingListAdapter(AbsScreen in, int rowLayoutId, int loadingRowLayoutId) {
        super(in, rowLayoutId);
        mLoadingRowLayoutId = loadingRowLayoutId;
	}

    @Override
	public View getView(int index, View cv, ViewGroup parent) {
    	View v = cv;

		if (index < getCount() && getItem(index) != null)
			v = super.getView(index, cv, parent);
		else {
			// The recycled view is not reused here, so its children are removed and its tag
			// cleared before a fresh loading row is inflated.
			if (v instanceof ViewGroup) {
				Common.removeAllViewsRec((ViewGroup) v);
				v.setTag(null);
			}
			v = mIn.inflate(mLoadingRowLayoutId, parent);
			Template t = new Template(mIn, -1, v);
			t.setItems(new Template.TItem[] {
					new Template.TItem(R.id.x_loading_image, null, Template.IMAGE_ANIMATION_START) });
			t.fill();
        }

    	return v;
    }
}
