/*
 * The host activity's contract: context, orientation, the active screen, inflation, content view
 * and view lookup. AbsScreenActivity implements it.
 */
package ds.framework.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import ds.framework.screen.AbsScreen;
import ds.framework.screen.AbsScreenGroup;

public interface InterfaceScreenActivity{
	public Context getContext();
	
	public int getOrientation();
	
	public void setScreen(AbsScreen screen);
	
	public void setScreen(AbsScreenGroup screen);
	
	public AbsScreen getScreen();

	public abstract View inflate(int layoutId);

	/**
	 * AbsScreenActivity inflates with attachToRoot false, so root only supplies layout parameters.
	 */
	public abstract View inflate(int layoutId, ViewGroup root);
	
	/**
	 * the setContentView method of the activity.
	 * @param view the view to set
	 */
	public void setContentView(View view); 

	public abstract View findViewById(int id);

}
