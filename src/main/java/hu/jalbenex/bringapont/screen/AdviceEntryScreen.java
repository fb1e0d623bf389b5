/*
 * Shows one advice on the news entry layout: an entry received by transport is kept in mEntry and
 * a refresh is requested, and defineTemplate then binds its fields.
 */
package hu.jalbenex.bringapont.screen;

import ds.framework.screen.TabbedSubScreen;
import ds.framework.template.Template;
import ds.framework.widget.LaizyImage;

import hu.jalbenex.bringapont.R;
import hu.jalbenex.bringapont.data.AdviceListLoader;

/**
 * Single advice view, on the news entry layout; mEntry must be set through a transport before the
 * template is built.
 */
public class AdviceEntryScreen extends TabbedSubScreen.TabScreen
{
	AdviceListLoader.CursorAdviceEntry mEntry;

	public AdviceEntryScreen(TabbedSubScreen tabbedContainerScreen)
	{
		super(tabbedContainerScreen, R.layout.news_entry);
		mForcedClearOnLeave = true;
	}

	@Override
	public boolean onTransport(String from, Object data)
	{
		// Null data, as on a back step, keeps the former entry and asks for no refresh.
		if (data != null)
		{
			mEntry = (AdviceListLoader.CursorAdviceEntry)data;
			requestRefresh();
		}
		return super.onTransport(from, data);
	}

	@Override
	protected Template.TItem[] defineTemplate()
	{
		// The image view gets two items: one loads the picture lazily over an empty placeholder,
		// and the other ties the view's visibility to the image value.
		return new Template.TItem[]{
				new Template.TItem(R.id.tv_title, mEntry.title),
				new Template.TItem(R.id.tv_date, mEntry.date),
				new Template.TItem(R.id.iv_image, new LaizyImage(mEntry.image, R.drawable.x_empty)),
				new Template.TItem(R.id.iv_image, mEntry.image, Template.VISIBLE),
				new Template.TItem(R.id.tv_content, mEntry.content, Template.FROM_HTML_W_LINK)
		};
	}
}
