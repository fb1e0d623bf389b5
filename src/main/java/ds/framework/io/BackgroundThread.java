package ds.framework.io;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * Work done on a worker thread: runCycle() runs there, once or, while mContinuous is set, again
 * and again; onCycleFinished/onCycleFailure follow each cycle on the same thread. The run ends
 * with onFinished or onFailure, or with onInterrupt when it is interrupted, all three posted to
 * the UI thread through mHandler.
 * Not a java.lang.Thread: each start() runs the work on a new Thread, so a finished instance can
 * be started again. Started instances are kept in a registry for pauseAll/resumeAll/removeAll
 * unless forbidRegistering() was called.
 */
public abstract class BackgroundThread {

	private static final int STATE_NONE = 0;
	protected static final int STATE_INTERRUPTED = 1;
	private static final int STATE_RUNNING = 2;
	private static final int STATE_PAUSED = 3;
	private static final int STATE_FINISHED = 4;

	/**
	 * Shared by all instances; every access synchronizes on it.
	 */
	private static final ArrayList<BackgroundThread> sRegistered = new ArrayList<BackgroundThread>();

	protected boolean mContinuous;
	/**
	 * Made on the main looper, so the end callbacks reach the UI thread whatever thread built the
	 * instance.
	 */
	protected Handler mHandler = new Handler(Looper.getMainLooper());

	private Thread mThread;
	private int mState = STATE_NONE;
	private boolean mPaused;
	private boolean mRegistering = true;
	private int mPriority = Thread.NORM_PRIORITY;

	private final Runnable mFinishedRunnable = new Runnable() {
		@Override
		public void run() {
			onFinished();
		}
	};

	private final Runnable mFailureRunnable = new Runnable() {
		@Override
		public void run() {
			onFailure();
		}
	};

	private final Runnable mInterruptRunnable = new Runnable() {
		@Override
		public void run() {
			onInterrupt();
		}
	};

	public BackgroundThread() {
		this(false);
	}

	public BackgroundThread(boolean continuous) {
		mContinuous = continuous;
	}

	/**
	 * One cycle of the work, on the worker thread.
	 * 
	 * @return true if the cycle succeeded
	 */
	protected abstract boolean runCycle();

	/**
	 * Called on the worker thread after a successful cycle.
	 * 
	 * @return the result of the cycle; the last one decides between onFinished and onFailure
	 */
	protected boolean onCycleFinished() {
		return true;
	}

	/**
	 * Called on the worker thread after a failed cycle.
	 * 
	 * @return the result of the cycle, false by default
	 */
	protected boolean onCycleFailure() {
		return false;
	}

	/** Called on the UI thread when the run ended with success. */
	protected void onFinished() {
	}

	/** Called on the UI thread when the run ended with failure. */
	protected void onFailure() {
	}

	/** Called on the UI thread when the run was interrupted. */
	protected void onInterrupt() {
	}

	/**
	 * Starts the work on a new worker thread.
	 * 
	 * @throws IllegalThreadStateException if a worker of this instance is still running
	 */
	public synchronized void start() {
		// Only a live worker of the current run blocks start; an interrupted worker is no longer
		// mThread.
		if (mThread != null && mThread.isAlive()) {
			throw new IllegalThreadStateException();
		}
		mPaused = false;
		launch();
	}

	public synchronized void restart() {
		reset();
		start();
	}

	/**
	 * Makes the instance ready for a new start: a run still going on is interrupted first.
	 */
	public synchronized void reset() {
		// Only a running or paused run is interrupted; the state is cleared either way.
		requestInterrupt();
		mState = STATE_NONE;
		mPaused = false;
	}

	/**
	 * Lets the worker stop after the current cycle; resume() continues the run.
	 */
	public synchronized void pause() {
		mPaused = true;
	}

	/**
	 * Continues a paused or interrupted run on a new worker, or lets a worker that has not stopped
	 * yet go on.
	 */
	public synchronized void resume() {
		mPaused = false;
		// mThread == null keeps a second worker from starting beside one that hasn't reached its
		// pause check; clearing mPaused lets that one go on.
		if ((mState == STATE_PAUSED || mState == STATE_INTERRUPTED) && mThread == null) {
			launch();
		}
	}

	/**
	 * Interrupts the worker of a run in progress; the run ends here and onInterrupt is posted.
	 * The worker gets Thread.interrupt() and whatever it still does is not reported.
	 */
	public synchronized void requestInterrupt() {
		if (mState == STATE_RUNNING || mState == STATE_PAUSED) {
			mState = STATE_INTERRUPTED;
			if (mThread != null) {
				mThread.interrupt();
				// Clearing mThread is what stops the old worker: at its next check it finds it is
				// no longer mThread and returns without callbacks.
				mThread = null;
			}
			unregister(this);
			mHandler.post(mInterruptRunnable);
		}
	}

	public synchronized void setPriority(int priority) {
		mPriority = priority;
		if (mThread != null) {
			mThread.setPriority(priority);
		}
	}

	/** Keeps this instance out of the registry used by pauseAll, resumeAll and removeAll. */
	public void forbidRegistering() {
		mRegistering = false;
		// Also takes an already registered instance out at once.
		unregister(this);
	}

	/**
	 * @return 1 once the run was interrupted (until the next start or reset)
	 */
	public synchronized int getState() {
		return mState;
	}

	public Handler getHandler() {
		return mHandler;
	}

	public static void pauseAll() {
		for (BackgroundThread thread : getRegistered()) {
			thread.pause();
		}
	}

	public static void resumeAll() {
		for (BackgroundThread thread : getRegistered()) {
			thread.resume();
		}
	}

	/** Interrupts every registered instance and empties the registry. */
	public static void removeAll() {
		// A copy, so requestInterrupt can unregister without changing the list being walked.
		final ArrayList<BackgroundThread> threads = getRegistered();
		synchronized (sRegistered) {
			sRegistered.clear();
		}
		for (BackgroundThread thread : threads) {
			thread.requestInterrupt();
		}
	}

	private void launch() {
		mState = STATE_RUNNING;
		if (mRegistering) {
			register(this);
		}
		// Each launch makes a new Thread, named after the subclass.
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				work();
			}
		}, getClass().getName());
		mThread.setPriority(mPriority);
		mThread.start();
	}

	private void work() {
		final Thread self = Thread.currentThread();
		boolean success;

		while (true) {
			success = runCycle();
			synchronized (this) {
				// Checked after runCycle, which may take long: an interrupt or reset meanwhile
				// made this worker stale, and it must report nothing.
				if (mThread != self) {
					return;
				}
			}
			success = success ? onCycleFinished() : onCycleFailure();
			synchronized (this) {
				if (mThread != self) {
					return;
				}
				// A continuous run reaches onFinished or onFailure only once mContinuous is
				// cleared; otherwise only a pause or an interrupt stops it.
				if (!mContinuous) {
					mThread = null;
					mState = STATE_FINISHED;
					unregister(this);
					break;
				}
				// A pause takes effect only between cycles, after the cycle's callback ran;
				// resume() goes on with a new worker.
				if (mPaused) {
					mThread = null;
					mState = STATE_PAUSED;
					return;
				}
			}
		}

		// Posted outside the lock; the last cycle's result picks the callback.
		mHandler.post(success ? mFinishedRunnable : mFailureRunnable);
	}

	private static ArrayList<BackgroundThread> getRegistered() {
		synchronized (sRegistered) {
			return new ArrayList<BackgroundThread>(sRegistered);
		}
	}

	private static void register(BackgroundThread thread) {
		synchronized (sRegistered) {
			// A resumed instance registers again; the contains check keeps it listed once.
			if (!sRegistered.contains(thread)) {
				sRegistered.add(thread);
			}
		}
	}

	private static void unregister(BackgroundThread thread) {
		synchronized (sRegistered) {
			sRegistered.remove(thread);
		}
	}
}
