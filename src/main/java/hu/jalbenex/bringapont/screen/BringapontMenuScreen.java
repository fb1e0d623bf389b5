package hu.jalbenex.bringapont.screen;

import ds.framework.app.InterfaceScreenActivity;
import ds.framework.screen.FramedScreen;
import ds.framework.screen.TabbedSubScreen;

import hu.jalbenex.bringapont.R;

/**
 * The bike points menu: a counties tab whose group holds the county list and the bike points of
 * the chosen county.
 */
public class BringapontMenuScreen extends FramedScreen
{
	/**
	 * Built by the field initializer, after FramedScreen's constructor, and added in this class's
	 * constructor.
	 */
	private final TabSubScreen mTabScreen = new TabSubScreen(this, R.id.tab_button_container, R.id.tabbed_view);

	public BringapontMenuScreen(InterfaceScreenActivity in)
	{
		super(in, R.layout.bringapont_tab);
		addSubScreen(mTabScreen);
	}

	class TabSubScreen extends TabbedSubScreen
	{
		public TabSubScreen(FramedScreen container, int tabButtonContainerResId, int tabViewResId)
		{
			super(container, tabButtonContainerResId, tabViewResId);
		}

		@Override
		public void addTabs()
		{
			// The only tab.
			addTab(new CountyGroupScreen());
		}

		class CountyGroupScreen extends TabScreenGroup
		{
			public CountyGroupScreen()
			{
				super(TabSubScreen.this);
				// The county list sends the chosen county to "bringapont_group".
				addScreen("bringapont_county_list", new BringapontCountyListScreen(TabSubScreen.this));
				// The key must stay "bringapont_group", where the county list sends the chosen
				// county.
				addScreen("bringapont_group", new BringapontGroupScreen(getIn()));
				// The group opens on the county list.
				setStartScreen("bringapont_county_list");
			}
		}
	}
}
