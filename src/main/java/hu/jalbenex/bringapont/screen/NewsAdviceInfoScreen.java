/*
 * Hosts a tabbed frame with an advice tab and a news tab, added in that order; each tab is a group
 * that starts on its list screen and moves on to its entry screen. Back presses are handed to the
 * active tab's group first.
 */
package hu.jalbenex.bringapont.screen;

import ds.framework.app.InterfaceScreenActivity;
import ds.framework.screen.FramedScreen;
import ds.framework.screen.TabbedSubScreen;

import hu.jalbenex.bringapont.R;

public class NewsAdviceInfoScreen extends FramedScreen
{

	private TabSubScreen mTabScreen = new TabSubScreen(this, R.id.tab_button_container, R.id.tabbed_view);;
	
	public NewsAdviceInfoScreen(InterfaceScreenActivity in)
	{
		super(in, R.layout.news_advice_info);
		addSubScreen(mTabScreen);
	}

	@Override
	public boolean onGoBack()
	{
		TabbedSubScreen.TabScreenGroup currentGroup = (TabbedSubScreen.TabScreenGroup)mTabScreen.getActiveTab();
		// Returns false when the group stepped back inside the tab, and true when it was already
		// at its start screen.
		return !currentGroup.goBack();
	}

	class TabSubScreen extends TabbedSubScreen {

		public TabSubScreen(FramedScreen container, int tabButtonContainerResId, int tabViewResId)
		{
			super(container, tabButtonContainerResId, tabViewResId);
		}
		
		@Override
		public void addTabs() {
			addTab(new AdviceGroupScreen());
			addTab(new NewsGroupScreen());
		}
		
		class AdviceGroupScreen extends TabScreenGroup
		{
			public AdviceGroupScreen()
			{
				super(TabSubScreen.this);
				addScreen("advice_list", new AdviceListScreen(TabSubScreen.this));
				addScreen("advice_data", new AdviceEntryScreen(TabSubScreen.this));
				setStartScreen("advice_list");
			}
		}
		class NewsGroupScreen extends TabScreenGroup
		{
			public NewsGroupScreen()
			{
				super(TabSubScreen.this);
				addScreen("news_list", new NewsListScreen(TabSubScreen.this));
				addScreen("news_data", new NewsEntryScreen(TabSubScreen.this));
				setStartScreen("news_list");
			}
		}
	}
}
