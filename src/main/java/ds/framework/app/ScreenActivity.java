/*
 * Runs an activity's startup: on resume it either shows a working screen again or shows a splash
 * screen while an InitializationThread first initializes Global and then runs the subclass's
 * initialize(). mState is a set of STATE_ bit flags that the lifecycle callbacks, the thread's
 * callbacks and the language dialog all read and change. __startWorking is the one place that
 * swaps the splash for the real screen and sets the state to exactly STATE_WORKING. When no
 * language is saved, a language choice dialog runs beside the local phase, and whichever of the
 * thread finishing or the user choosing comes last starts working.
 */
package ds.framework.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.view.Menu;
import android.view.View;

import ds.framework.Defines;
import ds.framework.Global;
import ds.framework.R;
import ds.framework.io.BackgroundThread;
import ds.framework.io.BackgroundThreadWDialog;
import ds.framework.io.ConnectionChecker;
import ds.framework.screen.AbsScreen;
import ds.framework.screen.AbsScreenGroup;
import ds.framework.screen.Replacement;
import ds.framework.screen.ScreenGroup;

public abstract class ScreenActivity extends AbsScreenActivity implements
		ConnectionChecker.ConnectionChangedListener {

	/**
	 * Bit flags combined in mState; STATE_MASK covers all four, so masking with it also clears any
	 * higher bits.
	 */
	protected final static int STATE_NONE = 0x00;
	protected final static int STATE_LANGUAGE_SELECT = 0x01;
	protected final static int STATE_INITIALIZING = 0x02;
	protected final static int STATE_WORKING = 0x04;
	protected final static int STATE_PAUSING = 0x08;
	protected final static int STATE_MASK = 0x0F;

	private InitializationThread mInitializer;
	private Dialog mLanguageDialog;
	protected AbsScreen mSplashScreen;

	/**
	 * Splash layout; null disables the splash just as EXTRA_NO_SPLASH does.
	 */
	protected Integer mSplashRes = R.layout.x_splash_screen;
	/**
	 * Minimum time in ms the splash stays up, measured from the start of the global init phase.
	 */
	protected int mSplashDur = Defines.SPLASHSCREEN_SHOWTIME;
	/**
	 * When true, a progress dialog is shown during initialization even while a splash is on
	 * screen.
	 */
	protected boolean mForcedInitDialog = false;

	/**
	 * Boxed Integer; every compound assignment boxes a new object, so synchronized blocks lock
	 * mStateLock instead.
	 */
	private Integer mState = STATE_NONE;
	private final Object mStateLock = new Object();

	/**
	 * Last reported connectivity; null until the first callback, so the first report never counts
	 * as a reconnection.
	 */
	private Boolean mConnectionState;
	/**
	 * Set by a settings result in onActivityResult and consumed in onStartWorking.
	 */
	private boolean mSettingsChanged = false;

	@Override
	public void onStart() {
		super.onStart();
		// Global may have been stopped in onStop, so the activity, settings and database are set
		// up again on every start.
		ensureGlobal();
	}

	@Override
	public void onResume() {
		// Clearing the pause bit first lets __startWorking proceed later in this call.
		mState &= ~STATE_PAUSING;

		if (mScreen == null) {
			setScreen(getStartingScreen());
		}
		assert (mScreen != null);

		AbsScreen savedScreen = mScreen;

		// Without an initialized Global or with a fresh state, earlier work is discarded: WORKING
		// is dropped, a running initializer is interrupted, and every background thread is paused
		// and removed before initialization starts over.
		if (mState == STATE_NONE || !Global.isInitialized()) {
			mState &= (STATE_MASK & ~STATE_WORKING);
			mScreen = null;
			if (mInitializer != null) {
				mInitializer.requestInterrupt();
				mInitializer = null;
			}

			BackgroundThread.pauseAll();
			BackgroundThread.removeAll();
		}
		else if (Global.db != null) {
			Global.db.open();
		}

		// During super.onResume mScreen holds either the splash (when restarting) or null; the
		// real screen is put back into it afterwards.
		boolean noSplash = getIntent().getBooleanExtra(Defines.EXTRA_NO_SPLASH, false)
				|| mSplashRes == null;
		if (mScreen == null && !noSplash) {
			mScreen = mSplashScreen = createSplashScreen();
		}
		else {
			if (noSplash) {
				mSplashScreen = null;
			}
			mScreen = null;
		}

		super.onResume();
		if (mSplashScreen != null) {
			setContentView(mSplashScreen.getRoot());
		}

		mScreen = savedScreen;

		// Exactly STATE_WORKING means no initialization or language choice is pending, so the
		// screen is shown at once; any other value starts or resumes initialization.
		if (mState == STATE_WORKING) {
			__startWorking();
		}
		else {
			mState |= STATE_INITIALIZING;
			startInitialization();
		}
	}

	private void ensureGlobal() {
		Global.setActivity(this);
		if (Global.settings == null) {
			Global.settings = __getSettings();
			Global.settings.initialize();
		}

		if (Global.db != null) {
			Global.db.open();
		}
	}

	protected void startInitialization() {
		ProgressDialog d = null;
		// With no splash nothing is on screen during init, so a progress dialog is used instead.
		if (mForcedInitDialog || mSplashScreen == null) {
			d = BackgroundThreadWDialog.getNewDialog(this,
					R.string.x_loading_please_wait);
		}

		// An initializer paused in onPause is resumed with the new dialog rather than started
		// again.
		if (mInitializer == null) {
			mInitializer = getInitializator(d);
			mInitializer.start();
		}
		else {
			mInitializer.setDialog(d);
			mInitializer.resume();
		}
	}

	protected InitializationThread getInitializator(final ProgressDialog d) {
		return new InitializationThread(d);
	}

	@Override
	public void beforeStartWorking() {
		// The locale is reapplied before the screen is built, and connectivity callbacks are
		// registered only while working.
		Global.settings.forceLocale();

		if (Global.connectionChecker != null) {
			Global.connectionChecker.registerReceiver(this);
		}
	}

	@Override
	public void onStartWorking() {
		if (mSettingsChanged) {
			onSettingsChanged();
		}
	}

	@Override
	public void onPause() {
		// Makes any __startWorking call return early until the next resume.
		mState |= STATE_PAUSING;

		if (mInitializer != null) {
			mInitializer.pause();
		}

		// An open language dialog is dropped along with its flag.
		if (mLanguageDialog != null) {
			mLanguageDialog.dismiss();
			mLanguageDialog = null;
			mState &= ~STATE_LANGUAGE_SELECT;
		}

		BackgroundThread.pauseAll();

		onStopWorking();
		super.onPause();
	}

	public void onStopWorking() {
		if (Global.connectionChecker != null) {
			Global.connectionChecker.unregisterReceiver();
		}
	}

	@Override
	public void onStop() {
		__stop();
		super.onStop();
	}

	protected void beforeStop() {
	}

	@Override
	public void reset() {
		// Acts only once fully working; a ScreenGroup is first rewound to its first screen.
		if (mState == STATE_WORKING) {
			if (mScreen instanceof ScreenGroup) {
				((ScreenGroup) mScreen).goBackToFirst();
			}
			super.reset();
		}
	}

	/**
	 * Splash replacement that locks portrait while shown and restores the previously requested
	 * orientation on leave.
	 */
	public class SplashScreen extends Replacement {
		private int mStartingOrientation;

		public SplashScreen(InterfaceScreenActivity in, int layout) {
			super(in, layout);
			mForcedClearOnLeave = true;
		}

		@Override
		public void enter() {
			super.enter();
			mStartingOrientation = getRequestedOrientation();
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		@Override
		public void leave() {
			setRequestedOrientation(mStartingOrientation);
			super.leave();
		}
	}

	public AbsScreen createSplashScreen() {
		return new SplashScreen(this, mSplashRes);
	}

	protected abstract AbsScreen getStartingScreen();

	protected abstract boolean initialize();

	protected void onInitializationFailure() {
	}

	/**
	 * Runs initialization in two cycles, STATE_GLOBAL calling __initialize and then STATE_LOCAL
	 * calling the subclass initialize(); its callbacks move mState toward working.
	 */
	protected class InitializationThread extends BackgroundThreadWDialog {

		public static final int STATE_GLOBAL = 0;
		public static final int STATE_LOCAL = 1;

		/**
		 * Phase of the next runCycle; reset() rewinds to the global phase and makes the thread
		 * continuous again.
		 */
		int state = STATE_GLOBAL;
		/**
		 * Uptime when the global phase began, the base for all splash timing.
		 */
		long time;

		@Override
		public synchronized void reset() {
			super.reset();
			mContinuous = true;
			state = STATE_GLOBAL;
		}

		public InitializationThread(ProgressDialog dialog) {
			super(true, dialog);
			forbidRegistering();
		}

		@Override
		protected boolean runCycle() {
			boolean invokeOnFinished = false;

			switch (state) {
			case STATE_GLOBAL:
				time = SystemClock.uptimeMillis();
				__initialize();
				invokeOnFinished = true;
				break;
			case STATE_LOCAL:
				// The subclass result is passed back unchanged as this cycle's return value.
				invokeOnFinished = initialize();
			}
			return invokeOnFinished;
		}

		@Override
		public boolean onCycleFinished() {
			switch (state) {
			case STATE_GLOBAL:
				state = STATE_LOCAL;
				// -1 means no saved language: the choice dialog is posted to the UI thread, and
				// the loading dialog waits for the choice.
				if (Global.settings.currentLanguage == -1) {
					mState |= STATE_LANGUAGE_SELECT;
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							__showLanguageSelectDialog();
						}
					});
				}
				else {
					// Remaining splash time. Example: mSplashDur 400 with 150 ms already
					// elapsed gives a 250 ms wait; clamped to at least 1.
					long wait = mSplashDur - SystemClock.uptimeMillis()
							+ time;
					if (wait < 1) {
						wait = 1;
					}
					// Shows the loading dialog once the splash time is up, but only if
					// initialization is still running by then.
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							synchronized (mStateLock) {
								if ((mState & STATE_INITIALIZING) != 0) {
									showLoadingDialog(InitializationThread.this);
								}
							}
						}
					}, wait);
				}
				break;
			case STATE_LOCAL:
				/* up to next invoke: onFinished */
				mContinuous = false;
				// Sleeps this background thread for the rest of the splash time so the splash
				// shows for at least mSplashDur; for example 400 ms with 500 ms elapsed gives
				// -100, and there is no sleep.
				long weWait = mSplashDur - SystemClock
						.uptimeMillis() + time;
				if (mSplashScreen != null && weWait > 0) {
					try {
						Thread.sleep(weWait);
					}
					catch (InterruptedException e) {
					}
				}
			}

			return super.onCycleFinished();
		}

		@Override
		public boolean onCycleFailure() {
			// Stops further cycles and clears INITIALIZING.
			mContinuous = false;
			synchronized (mStateLock) {
				mState &= (STATE_MASK & ~STATE_INITIALIZING);
			}
			return super.onCycleFailure();
		}

		@Override
		public void onFinished() {
			synchronized (mStateLock) {
				mState &= (STATE_MASK & ~STATE_INITIALIZING);
				// A pending language choice defers starting; the dialog's click handler starts
				// working instead.
				if ((mState & STATE_LANGUAGE_SELECT) == 0) {
					Global.setInitialized(true);
					__startWorking();
					mInitializer = null;
				}
			}
			super.onFinished();
		}

		@Override
		public void onFailure() {
			// A language dialog still open is dismissed, then the subclass hook runs after the
			// base failure handling.
			if (mLanguageDialog != null && mLanguageDialog.isShowing()) {
				mLanguageDialog.dismiss();
				mLanguageDialog = null;
			}

			super.onFailure();
			onInitializationFailure();
		}

		private void __showLanguageSelectDialog() {
			assert ((mState & STATE_LANGUAGE_SELECT) != 0);

			if (mLanguageDialog == null || !mLanguageDialog.isShowing()) {
				final String langs[] = getResources().getStringArray(
						R.array.valid_languages);
				// With fewer than two languages there is nothing to choose, so the flag is cleared
				// and the loading dialog shown.
				if (langs.length < 2) {
					synchronized (mStateLock) {
						mState &= ~STATE_LANGUAGE_SELECT;
						showLoadingDialog(this);
					}
				}
				else {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							ScreenActivity.this);
					builder.setTitle(R.string.x_prompt_select_language);
					final String langValues[] = getResources().getStringArray(
							R.array.valid_language_values);
					// langs and langValues are parallel arrays: the label at index which maps to
					// langValues[which], parsed as an int.
					mLanguageDialog = builder.setSingleChoiceItems(langs, -1,
							new android.content.DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Global.settings.currentLanguage = Integer.parseInt(langValues[which]);
									Global.settings.saveCurrentLanguage();
									try {
										Thread.sleep(400);
									}
									catch (InterruptedException e) {
									}
									Global.settings.forceLocale();

									mLanguageDialog = null;
									dialog.dismiss();
									synchronized (mStateLock) {
										mState &= ~STATE_LANGUAGE_SELECT;
										// If the thread has already finished, initialization is
										// completed here; otherwise the loading dialog covers the
										// rest of the local phase.
										if ((mState & STATE_INITIALIZING) == 0) {
											Global.setInitialized(true);
											__startWorking();
										}
										else {
											showLoadingDialog(InitializationThread.this);
										}
									}
								}
							}).show();
					// Not cancelable, so a language must be chosen.
					mLanguageDialog.setCancelable(false);
				}
			}
		}
	}

	@Override
	public void onConnectionChanged(boolean connected) {
		// Only a false-to-true change calls onConnectionValidated: null to true only records, true
		// to false records, false to true validates.
		if (mConnectionState != null && connected != mConnectionState && connected) {
			onConnectionValidated();
		}
		mConnectionState = connected;
	}

	public void onConnectionValidated() {
		// Passed on only when fully working and a screen exists.
		if (mState == STATE_WORKING && mScreen != null) {
			mScreen.onConnectionValidated();
		}
	}

	protected void onSettingsChanged() {
		mSettingsChanged = false;
		renewOptionsMenu();

		// reset() runs with mForcedInitDialog forced on; the previous value is restored
		// afterwards.
		boolean save = mForcedInitDialog;
		mForcedInitDialog = true;
		reset();
		mForcedInitDialog = save;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		ensureGlobal();
		// A settings result only sets the flag; the change is applied in onStartWorking once the
		// activity works again.
		switch (requestCode) {
		// settings screen result
		case Defines.ACTIVITY_ID_SETTINGS:
			if (Global.settings.onSettingsChanged(resultCode, data)) {
				mSettingsChanged = true;
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// No options menu while WORKING is not set.
		return (mState & STATE_WORKING) == 0 ? false : super
				.onPrepareOptionsMenu(menu);
	}

	private void __initialize() {
		// Removes all background threads before Global is initialized with the base database.
		BackgroundThread.removeAll();
		Global.initialize(__getBaseDb());
	}

	protected Integer getInitState() {
		return mState;
	}

	private void __stop() {
		beforeStop();
		Global.stop();
	}

	private void __startWorking() {
		// Returns while pausing or before Global is initialized; a later resume or init callback
		// calls this again.
		if ((mState & STATE_PAUSING) != 0 || !Global.isInitialized()) {
			return;
		}

		beforeStartWorking();

		// Assigning rather than OR-ing clears all other flags.
		mState = STATE_WORKING;

		if (mSplashScreen != null) {
			mSplashScreen.leave();
			mSplashScreen = null;
		}

		setContentView();
		mScreen.enter();
		BackgroundThread.resumeAll();
		onStartWorking();
	}

	protected void setContentView() {
		View root;

		if (mScreen instanceof AbsScreenGroup) {
			root = ((AbsScreenGroup) mScreen).getContainer();
		}
		else {
			mScreen.createRoot();
			root = mScreen.getRoot();
		}

		// A root that already has a parent is not set again.
		if (root.getParent() == null) {
			setContentView(root);
		}
	}

	protected void showLoadingDialog(InitializationThread init) {
		// Does nothing if the thread already has a dialog, so repeated calls show at most one.
		if (init.getDialog() == null) {

			ProgressDialog d = BackgroundThreadWDialog.getNewDialog(this,
					R.string.x_loading_please_wait);
			d.setCancelable(false);
			init.setDialog(d);
			init.showDialog();
		}
	}
}
