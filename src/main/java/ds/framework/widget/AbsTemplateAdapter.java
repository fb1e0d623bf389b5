/*
 * Base list adapter that builds each row with a Template. getView inflates the row layout through
 * the screen, or reuses a recycled view whose tag holds a Template. It then asks the subclass for
 * the row's item descriptions and fills them in. Subclasses supply getCount, getItem and
 * defineRowTemplate, which getView calls once per row with the item cast to T.
 */
package ds.framework.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import ds.framework.common.Common;
import ds.framework.screen.AbsScreen;
import ds.framework.template.Template;

public abstract class AbsTemplateAdapter<T> extends BaseAdapter {
	protected AbsScreen mIn = null;
	private int mRowLayoutId = 0;
	
	public AbsTemplateAdapter(AbsScreen in, int rowLayoutId) {
		super();
		mIn = in;
		mRowLayoutId = rowLayoutId;
	}
	
	public AbsScreen getIn() {
		return mIn;
	}
	
	@Override
	public long getItemId(int position) {
		// The row id is just the position, and getView hands it to the Template as its id.
		return position;
	}
	
	public void reset() {
		notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup viewParent) {
		Template template = null;
		
		if( convertView == null ) {
			convertView = mIn.inflate(mRowLayoutId, viewParent);
			template = new Template(mIn, (int) getItemId(position), convertView);
			convertView.setTag(template);
		} else {
			template = (Template) convertView.getTag();
			// A recycled view with no Template in its tag has its children removed. The recursive
			// call with a null convert view then takes the inflate branch and builds a fresh row.
			if( template == null ) {
				// Вью без шаблона: очищаем её и создаём строку заново.
				if( convertView instanceof ViewGroup ) {
					Common.removeAllViewsRec((ViewGroup) convertView);
				}
				
				return getView(position, null, viewParent);
			} else {
				template.setId((int) getItemId(position));
				template.setRoot(convertView);
			}
		}
		
		T item = (T) getItem(position);
		
		template.setItems(defineRowTemplate(item, position));
		template.fill();
		
		return convertView;
	}
	
	/**
	 * Создает шаблон вьюшек для строки.
	 * @param item
	 * @param position
	 */
	protected abstract Template.TItem[] defineRowTemplate(T item, int position);
}
