/*
 * A ScreenDialog that uses the NoConnectionDialog style unless given another, hosts a
 * NoConnectionDialogScreen and cancels on an outside touch.
 */
package ds.framework.app;

import android.view.Gravity;
import android.view.WindowManager;

import ds.framework.R;
import ds.framework.screen.NoConnectionDialogScreen;

/**
 * Class to show a dialog if internet connection is not available
 */
public class NoConnectionDialog extends ScreenDialog {

	
	public NoConnectionDialog(AbsScreenActivity context) {
		this(context, R.style.NoConnectionDialog);
	}
		
    public NoConnectionDialog(AbsScreenActivity context, int style){
		super(context, style);
		// The screen is installed during construction, so it is present before onStart.
		setScreen();
	}
    
    public void setScreen(){
    	setScreen(new NoConnectionDialogScreen(this));
    	setCanceledOnTouchOutside(true);
    }
    
	@Override
	public void onStart() {
		super.onStart();
		
		// The window sits at the bottom left, raised by 12% of the container height.
		WindowManager.LayoutParams wlp = getWindow().getAttributes();
		wlp.gravity = Gravity.BOTTOM | Gravity.LEFT;
		wlp.verticalMargin = 0.12f;
	}

    
}
