package hu.jalbenex.bringapont.screen;

import ds.framework.app.InterfaceScreenActivity;
import ds.framework.screen.ScreenGroup;

/**
 * The info menu: a group opening on the advice and news tabs.
 */
public class InfoMenuScreenGroup extends ScreenGroup
{
	public InfoMenuScreenGroup(InterfaceScreenActivity in)
	{
		super(in);
		addScreen("news_advice_info", new NewsAdviceInfoScreen(in));
		// The start key must match the key given to addScreen.
		setStartScreen("news_advice_info");
	}
}
