/*
 * Registers the station list, detail and map screens, together with trip and sight screens, under
 * their transport names, and starts on "bringapont_list". The detail screen is created with
 * related trips turned on.
 */
package hu.jalbenex.bringapont.screen;

import ds.framework.app.InterfaceScreenActivity;
import ds.framework.screen.ScreenGroup;

public class BringapontGroupScreen extends ScreenGroup
{
	public BringapontGroupScreen(InterfaceScreenActivity in)
	{
		super(in);
		addScreen("bringapont_list",new BringapontListScreen(in));
		addScreen("bringapont_data",new BringapontDataScreen(in,true));
		addScreen("bringapont_map",new BringapontMapScreen(in));
		addScreen("trip_data",new TripDataScreen(in,false));
		addScreen("trip_map",new TripMapScreen(in));
		addScreen("sight_data",new SightDataScreen(in,false,false));
		addScreen("sight_map",new SightMapScreen(in));
		
		setStartScreen("bringapont_list");
		
		
	}
}
