package ds.framework.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The worker of every background job, through BackgroundThreadWDialog: the run ends on the UI
 * thread with onFinished, onFailure or onInterrupt, and the dialog shown meanwhile goes away.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundThreadTest {

	private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();

	/** Records which end callbacks came, and on which thread; blocking runs wait to be interrupted. */
	class Work extends BackgroundThreadWDialog {
		final ArrayList<String> ends = new ArrayList<String>();
		Thread uiThread;
		/**
		 * Written on the worker and read by the test thread, hence volatile.
		 */
		volatile Thread worker;
		volatile boolean result, block;

		Work(boolean result) {
			super(mActivity, "Loading");
			this.result = result;
		}

		@Override
		protected boolean runCycle() {
			worker = Thread.currentThread();
			if (block) {
				try {
					// Long enough that the test interrupts it mid-run; the interrupt is swallowed
					// and runCycle still returns result.
					Thread.sleep(10000);
				} catch (InterruptedException e) {
				}
			}
			return result;
		}

		@Override
		protected void onFinished() {
			super.onFinished();
			end("finished");
		}

		@Override
		protected void onFailure() {
			super.onFailure();
			end("failure");
		}

		@Override
		protected void onInterrupt() {
			super.onInterrupt();
			end("interrupt");
		}

		private void end(String what) {
			ends.add(what);
			uiThread = Thread.currentThread();
		}
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// Polls for up to 10 seconds and returns quietly on timeout, so the next assertion is what
		// fails.
		final long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			// End callbacks are posted to the main looper; they run only when it is idled here.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	@Test
	public void successAndFailureEndOnTheUiThreadAndCloseTheDialog() throws Exception {
		for (boolean result : new boolean[] { true, false }) {
			final Work work = new Work(result);
			work.start();
			// The dialog is already showing right after start, before any end callback.
			assertTrue(work.getDialog().isShowing());
			await(() -> !work.ends.isEmpty());

			assertEquals(result ? "finished" : "failure", String.join(",", work.ends));
			assertSame(Looper.getMainLooper().getThread(), work.uiThread);
			assertNotSame(work.uiThread, work.worker);
			assertFalse(work.getDialog().isShowing());
		}
	}

	@Test
	public void interruptedRunReportsOnlyTheInterruptAndCanBeRestarted() throws Exception {
		final Work work = new Work(true);
		work.block = true;
		work.start();
		// Wait until runCycle has begun, so the interrupt reaches a running worker.
		await(() -> work.worker != null);
		work.requestInterrupt();
		assertEquals(1, work.getState());
		await(() -> !work.ends.isEmpty());
		// After the join, the worker has returned true; the idle runs anything it posted, so a
		// stray "finished" would show up.
		work.worker.join(10000);
		shadowOf(Looper.getMainLooper()).idle();

		// the worker's own result after the interrupt is not reported
		assertEquals("interrupt", String.join(",", work.ends));
		assertSame(Looper.getMainLooper().getThread(), work.uiThread);
		assertFalse(work.getDialog().isShowing());

		// restart (as User and TrackDataLists do) runs the work again; the state is no longer 1
		work.block = false;
		work.restart();
		await(() -> work.ends.size() == 2);
		assertEquals("interrupt,finished", String.join(",", work.ends));
		assertTrue(work.getState() != 1);

		// removeAll, called when the activity starts anew, interrupts the running threads
		final Work other = new Work(true);
		other.block = true;
		other.start();
		// Reaches the other work without a reference to it.
		BackgroundThread.removeAll();
		await(() -> !other.ends.isEmpty());
		assertEquals("interrupt", String.join(",", other.ends));
	}
}
