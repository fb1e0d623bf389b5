package ds.framework.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import ds.framework.Defines;
import ds.framework.Global;
import ds.framework.R;
import ds.framework.Settings;
import ds.framework.db.Db;
import ds.framework.screen.AbsScreen;
import ds.framework.screen.AbsScreenGroup;
import ds.framework.screen.NavigationInterface;

/**
 * The core activity class of this Framework
 * 
 * It handles the life cycle for each Screen and its sub screens
 * <p>
 * 
 * To use it:
 * <ul>
 * <li>Extend it in your Activities</li>
 * <li>Instantiate a new Screen (Screen or (nested) ScreenGroup) and set it as the first screen</li>
 * <li>For each user interaction (onResume, onPause, onKeyUp, onActivityResult, etc),
 * the AbsScreenActivity passes the event to the Screen</li> 
 * <ul>
 * <p>
 * 
 * TODOs:
 * <ul>
 * <li>At the moment, each dialog and screen is captured here to get current screen. Very ugly implementation!</li>
 * </ul>
 *
 */
abstract public class AbsScreenActivity extends Activity implements InterfaceScreenActivity {
	
	// ============================================================================ 
    // Members
    // ============================================================================ 
	
	/**
	 * Calls should use these:
	 * @see #__getBaseDb()
	 * @see #__getSettings()
	 */
    Db mDb;
    /**
     * Cached on first use; a Global.settings assigned later is not picked up.
     */
    Settings mSettings;
    
    private boolean mOptionsMenuCreated;
    
    /**
     * The very basic layout inflater
     */
    private LayoutInflater mInflater;
    
    /**
     * The current screen dialog, if any
     */
    private ScreenDialog mCurrentScreenDialog;
    
    protected AbsScreen mScreen;
    
    protected long mBackKeyDownTime;
    
    private int mOrientation;
    /**
     * Set by restart() so that onDestroy starts a new instance.
     */
    boolean mIsRestart = false;
    
    // ============================================================================ 
    // Inherited functions. Solely delegation
    // ============================================================================
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // Used by onConfigurationChanged to detect a real orientation change before rebuilding the
        // screen.
        mOrientation = getResources().getConfiguration().orientation;
    }
    
    @Override
	public void onPause() {
    	if (mScreen != null) {
    		// The screen is left before the superclass pause and entered after the superclass
    		// resume, so it always sees a running activity.
    		mScreen.leave();
    	}
        super.onPause();
    }

    @Override
	public void onResume() {    	
    	super.onResume();
    	
        if (mScreen != null) {
        	mScreen.enter();
        }
    }
    
    @Override
    public void onDestroy() {
    	if (mScreen != null) {
    		// The screen is recycled even on restart, before the replacement instance is launched.
    		mScreen.recycle();
    	}
    	super.onDestroy();
    	
    	if (mIsRestart) {
    		/**
    		 * restart() was called: start a new instance without splash screen
    		 */
    		final Intent i = new Intent(this, getClass());
    		i.putExtra(Defines.EXTRA_NO_SPLASH, true);
    		finish();
    		// Posted so that startActivity runs after this destroy finishes, and the new instance
    		// starts without the splash extra being lost.
    		new Handler().post(new Runnable() {
				@Override
				public void run() {
					startActivity(i);
				}
			});
		}
    }
    
    
    // ============================================================================ 
    // Getter
    // ============================================================================

    
   /*
    * Use this to retrieve the data base.
    * Prefers the global data base, otherwise asks getBaseDb().
    */
    Db __getBaseDb() {
    	// The global database wins over getBaseDb(); whichever is found first is cached for the
    	// activity's lifetime.
    	if (mDb == null) {
	        if (Global.db == null) {
	        	mDb = getBaseDb();
	        } else {
	        	mDb = Global.db;
	        }
        }
        
        return mDb;
    }
    
    Settings __getSettings() {
    	if (mSettings == null) {
    		if (Global.settings == null) {
    			mSettings = getSettings();
    		} else {
    			mSettings = Global.settings;
    		}
    	}
    	return mSettings;
    }
	
    
    // ============================================================================ 
    // Public functions
    // ============================================================================
    
    /**
     * 
	 * Destroy the current activity. After the activity is being destroyed, a new one is started
	 * with default settings.
	 * 
	 */
	public void restart() {
		mIsRestart = true;
		// finish() leads to onDestroy, where mIsRestart triggers the relaunch.
		finish();
	}
	
	public void reset() {
		// Precondition: a screen was set; the call fails with null.
		mScreen.recycle();
		mScreen.show();
	}
	
	
	public void setScreen(AbsScreen screen) {
		if (screen instanceof AbsScreenGroup) {
			// A group is routed to the overload that gives it a view container.
			setScreen((AbsScreenGroup)screen);
		}
		else {
			mScreen = screen;
		}
	}

	public void setScreen(AbsScreenGroup screen) {
		// Re-setting the same group keeps its existing container.
		if (screen != mScreen) {
			mScreen = screen;
			if (((AbsScreenGroup)mScreen).getContainer()==null){
				ViewGroup container = (ViewGroup) inflate(R.layout.x_screengroup_container);
				((AbsScreenGroup)mScreen).setContainer(container, "absScreenActivity");
				Log.i("absScreenActivity", "sets mContainer");
			}
		}
	}
	
	public AbsScreen getScreen() {
		return mScreen;
	}

	@Override
	public View findViewById(int id) {
		return super.findViewById(id);
	}
	
	public void renewAllScreens() {
		if ( mScreen != null ) {
    		mScreen.invalidate();
    		mScreen.refresh();
    	}
	}
    
    // ============================================================================ 
    // Public utility methods
    // ============================================================================

	/*
	 * Use this method to initialize the data base to use by your app.
	 */
	protected abstract Db getBaseDb();  
	
	/*
	 * Implement this to retrieve the settings.
	 */
	protected abstract Settings getSettings();

    
    // ============================================================================ 
    // Inherited protected functions
    // ============================================================================
	
	/**
	 * use this method to execute something before onStartWorking() is called
	 */
	public abstract void beforeStartWorking();
	
	/**
	 * use this method to start working after startup has finished
	 */
	public abstract void onStartWorking();
	
  	// ============================================================================
  	// Optimization methods
    public void renewOptionsMenu(){
    	// The menu is rebuilt on the next onPrepareOptionsMenu call.
    	mOptionsMenuCreated = false;
    }

    
	// ============================================================================ 
    // Public Interface Implementation

    public Context getContext() {
    	return this;
    }
    
    public int getOrientation() {
    	return mOrientation;
    }
    
    protected void onNewIntent(android.content.Intent intent) {
    	if (mScreen != null) {
    		mScreen.onNewIntent(intent);
    	}
    };
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// don't respond to press + hold 
		if (event.getRepeatCount() != 0) {
			// Repeated key events from press and hold are not passed to the screen.
			return super.onKeyDown(keyCode, event);
		}
		// back key
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// navigating screen first
			if (mScreen == null || 
					!(mScreen instanceof NavigationInterface) ||
					!((NavigationInterface)mScreen).goBack()) {
				// Back falls through to the default, usually finishing, unless a navigating screen
				// consumed it.
				return super.onKeyDown(keyCode, event);
			}
			return true;
		}
		else if (mScreen != null) {
			if (!mScreen.onKeyDown(keyCode, event)) {
				return super.onKeyDown(keyCode, event);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (mScreen != null) {
			if (mScreen.onKeyUp(keyCode, event))
				return true;
		}
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (Global.settings != null) {
			// Android resets the locale on configuration changes, so the chosen language is forced
			// again.
			Global.settings.setLanguage();
			
			/* only re-show the screen if the orientation really changed */
			if (mScreen != null && mOrientation != newConfig.orientation) {
				mOrientation = newConfig.orientation;
				// The cached width, height and density are stale after rotation.
				Global.clearScreenInfo();
				
				mScreen.show();
			}
		}
	}
	
	/**
	 * 
	 * @param layoutId
	 * @return
	 */
	public View inflate(int layoutId){
		return mInflater.inflate(layoutId, null);
	}

	public View inflate(int layoutId, ViewGroup root){
		return mInflater.inflate(layoutId, root, false);
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mOptionsMenuCreated = true;
        return true;
    }
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (mOptionsMenuCreated == false ) {
			menu.clear();
			onCreateOptionsMenu(menu);
		}
		return mScreen == null ? false : mScreen.onPrepareOptionsMenu(menu); 
	}
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
		// Assumes a screen is set; starting an activity without one throws.
		mScreen.leave();
	}
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(mCurrentScreenDialog != null){
			AbsScreen dialogscreen;
			
			try{
				// A dialog hosting a group forwards the result to its current child; a plain
				// screen is used directly.
				AbsScreenGroup dialogscreenGroup = (AbsScreenGroup) mCurrentScreenDialog.getScreen();
				dialogscreen = dialogscreenGroup.getCurrent();
			}catch (ClassCastException e) {
				dialogscreen = mCurrentScreenDialog.getScreen();
			}
			// The dialog screen only receives the result while shown, and the activity screen
			// still gets it too.
			if(dialogscreen.isShown()){
				dialogscreen.onActivityResult(requestCode, resultCode, data);
			}
		}
		if (mScreen != null) {
			mScreen.onActivityResult(requestCode, resultCode, data);
		}
		else {
			super.onActivityResult(requestCode, resultCode, data);
		}
    }
	
    public void showToast(int text, int duration) {
    	showToast(getString(text), duration);
    }
	
	public void showToast(String text, int duration){
    	Toast toast = Toast.makeText(this, text, duration);

    	// Relies on the default toast view being a ViewGroup whose first child is a TextView.
    	TextView v = (TextView)((ViewGroup)toast.getView()).getChildAt(0);
    	v.setGravity(Gravity.CENTER);

    	toast.show();
    }
    
    
	//=========================================================
	
	public void setCurrentScreenDialog(ScreenDialog screenDialog) {
		mCurrentScreenDialog = screenDialog;
		
	}
}
