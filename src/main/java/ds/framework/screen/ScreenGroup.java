package ds.framework.screen;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import ds.framework.app.InterfaceScreenActivity;
import ds.framework.datatypes.Transport;

import java.util.ArrayList;
import java.util.Map;

/**
 * This class adds functionality for one or more sub screens. It may be used standalone or as part
 * of a full screen.
 * <p/>
 * Each transport to another screen is recorded in the history, so that the group can go back to
 * previous screens.
 */
public class ScreenGroup extends AbsScreenGroup implements NavigationInterface {

	private Object mChangedTransportData;
	public static class HistoryEntry {
		public AbsScreen from;
		public Transport transport;
		public HistoryEntry(AbsScreen from, Transport transport) {
			this.from = from;
			this.transport = transport;
		}
	};
	private final ArrayList<HistoryEntry> mHistory = new ArrayList<HistoryEntry>();
	private boolean mIsGoingBack = false;
	private Animation mTemporaryAnimationLeave = null;
	private Animation mTemporaryAnimationEnter = null;

	public ScreenGroup(InterfaceScreenActivity in, ViewGroup viewGroup) {
		super(in, viewGroup);
	}

	public ScreenGroup(InterfaceScreenActivity in, int containerId) {
		super(in, containerId);
	}

	public ScreenGroup(InterfaceScreenActivity in) {
		this(in, null);
	}

	/**
	 * Adds a sub screen connected to the given parent
	 * @param id
	 * @param screen
	 * @param parentId
	 */
	public void addScreen(String id, Screen screen, String parentId) {
		screen.setParent((Screen)getScreenById(parentId));
		addScreen(id, screen);
	}

	@Override
	protected void setStartScreen(String starter){
		super.setStartScreen(starter);
		mHistory.clear();
		mHistory.add(new HistoryEntry(null, new Transport(starter)));
	}

	@Override
	public Screen getCurrent() {
		return (Screen) mCurrent;
	}

	@Override
	public ScreenGroup getCurrentGroup() {
		return (ScreenGroup) mCurrent;
	}

	@Override
	public void switchTo(final String screenId) {
		switchTo(screenId, null);
	}

	@Override
	public void switchTo(final String screenId, final Object data) {
		// Starts a transport from the current screen and records it in the history.
		useTransport(mCurrent, new Transport(screenId, data));
	}

	@Override
	public void forward(final Transport transport) {
		// Drops the newest history entry first, so the target takes its place instead of stacking
		// on top of it.
		removeLastFromHistory();
		useTransport(mCurrent, transport);
	}

	@Override
	public void useTransport(final AbsScreen from, final Transport transport) {
		useTransport(from, transport, true);
	}

	/**
	 * Go through the process of checking the given transport data and optionally applying it to the
	 * current screen.
	 *
	 * @param from
	 * @param transport
	 * @param saveHistory
	 */
	public void useTransport(final AbsScreen from, final Transport transport, final boolean saveHistory) {
		// Resolves the id of the sending screen by identity in this group; a sender from outside
		// the group is reported to the target as an empty id.
		assert from instanceof Screen || from instanceof ScreenGroup;
		String fromId = null;
		for (Map.Entry<String, AbsScreen> entry : mScreens.entrySet()) {
			if (entry.getValue().equals(from)) {
				fromId = entry.getKey();
				break;
			}
		}
		if (fromId == null) {
			fromId = "";
		}
		AbsScreen next = mScreens.get(transport.to);

		// screen might be located at one of the parents
		if (next == null && mParentGroup != null && mParentGroup instanceof ScreenGroup) {
			AbsScreen screen;
			try {
				screen = mParentGroup.getCurrent() != null ? mParentGroup.getCurrent() : null;
			} catch (ClassCastException e) {
				try {
					screen = mParentGroup.getCurrentGroup() != null ? mParentGroup.getCurrentGroup() : null;
				} catch (ClassCastException e2) {
					screen = null;
				}
			}
			((ScreenGroup) mParentGroup).useTransport(screen, transport);
		} else {
			assert next instanceof NavigationInterface;
			// The target can refuse the transport. When that happens during a back step, the step
			// repeats so the refused entry is skipped.
			if (!((NavigationInterface) next).onTransport(fromId, transport.data)) {
				if (mIsGoingBack) {
					// do go back once more
					goBack();
				}
				return;
			}
			// check if the next screen changed data
			if (mChangedTransportData != null) {
				transport.data = mChangedTransportData;
				mChangedTransportData = null;
			}

			if (saveHistory) {
				addToHistory(new HistoryEntry(from, transport));
			}

			// set the current screen animation if needed
			// first check if a temporary animation is waiting
			Animation animIn = mTemporaryAnimationEnter;
			if (animIn != null) {
				// reset the animation just in case
				mTemporaryAnimationEnter = null;
			} else {
				// try to get the animation from the current screen,
				// then from the next screen
				// if none was set, just continue without animation
				if (mCurrent != null) {
					// Action codes: 4 enters forward and 8 enters backward; the leave animation
					// below uses 1 forward and 2 backward.
					animIn = mCurrent.getTransportAnimationOther(mIsGoingBack ? ANIMATION_TYPE_ENTER_BACK : ANIMATION_TYPE_ENTER);
				}
				if (animIn == null) {
					animIn = next.getTransportAnimation(mIsGoingBack ? ANIMATION_TYPE_ENTER_BACK : ANIMATION_TYPE_ENTER);
				}
			}
			next.scheduleAnimation(animIn);
			// set the old animation if there is one:
			// Overwrite the old screen's animation if set, otherwise use the old.
			if (mCurrent != null) {
				Animation animOut = mTemporaryAnimationLeave;
				// check if a temporary animation is waiting
				if (animOut != null) {
					// reset the animation just in case
					mTemporaryAnimationLeave = null;
				} else {
					// try to get the animation from the next screen,
					// then from the current screen
					// if none was set, just continue without animation
					animOut = next.getTransportAnimationOther(mIsGoingBack ? ANIMATION_TYPE_LEAVE_BACK : ANIMATION_TYPE_LEAVE);
					if (animOut == null) {
						animOut = mCurrent.getTransportAnimation(mIsGoingBack ? ANIMATION_TYPE_LEAVE_BACK : ANIMATION_TYPE_LEAVE);
					}
				}
				if (animIn != null || animOut != null) {
					// bring the root of the screen that moves on top to the front
					View root = mIsGoingBack ? mCurrent.getRoot() : next.getRoot();
					if (root != null) {
						mContainerView.removeView(root);
						mContainerView.addView(root);
					}
					mCurrent.scheduleAnimation(animOut);
				}
			}

			// update showing
			leave();
			mCurrent = next;
			enter();
		}
	}

	public void onLeave(Screen from) {}

	public void onEnter(Screen to) {}

	@Override
	public boolean onTransport(String from, Object data) {
		// Delegates to the current screen, or else the previous one, and accepts by default when
		// neither can be asked.
		return mCurrent != null && mCurrent instanceof NavigationInterface
				? ((NavigationInterface) mCurrent).onTransport(from, data)
				: mOld != null && mOld instanceof NavigationInterface
						? ((NavigationInterface) mOld).onTransport(from, data) : true;
	}

	@Override
	public void setTransportAnimation(final int action, int animationResource) {
		setTransportAnimation(action, AnimationUtils.loadAnimation(getContext(), animationResource));
	}

	@Override
	public void setTransportAnimation(final int action, Animation animation) {
		// Only the forward leave (1) and forward enter (4) actions can hold a one-shot animation;
		// any other action is ignored.
		switch (action) {
			case ANIMATION_TYPE_LEAVE:
				mTemporaryAnimationLeave = animation;
				break;
			case ANIMATION_TYPE_ENTER:
				mTemporaryAnimationEnter = animation;
				break;
		}
	}

	@Override
	public boolean onGoBack() {
		return true;
	}

	@Override
	public boolean goBack() {
		return goBack(1);
	}

	/**
	 * Nested screens and groups get to consume the back step before this group's history is used.
	 */
	public boolean goBack(int backTimes) {
		// first back the current screen, case it has children
		// includes the ScreenGroups too...
		if (mCurrent != null && !((NavigationInterface) mCurrent).onGoBack()) {
			// current screen did go back, no need for more.
			return true;
		}
		// then let a current group go back
		else if (mCurrent instanceof ScreenGroup && ((ScreenGroup) mCurrent).goBack(backTimes)) {
			return true;
		}

		int historySize = mHistory.size();
		// remove the given number of entries if the history is long enough
		if (historySize >= backTimes) {
			HistoryEntry last = mHistory.remove(--historySize);
			for (; backTimes > 1; backTimes--) {
				last = mHistory.remove(--historySize);
			}

			// The start entry is never popped for good: it is put back and false is returned so a
			// caller outside can handle the back step.
			if (historySize == 0) {
				// put the removed object back into the list to make sure it is not deleted when
				// using clear history
				mHistory.add(last);
				return false;
			}
			last = getLastFromHistory();
			// Replayed without saving history. The flag changes the animation direction and makes
			// a refusal go back once more.
			mIsGoingBack = true;
			useTransport(mCurrent, last.transport, false);
			mIsGoingBack = false;
			return true;
		}
		return false;
	}

	public void goBackToFirst() {
		// Keeps only the start entry, and forward then replaces it with the same transport, so
		// exactly one entry remains.
		clearHistory();
		forward(mHistory.get(0).transport);
	}

	/**
	 * Add an entry to history
	 *
	 * @param entry
	 */
	@Override
	public void addToHistory(HistoryEntry entry) {
		mHistory.add(entry);
	}

	/**
	 * Getter for last history entry
	 *
	 * @return
	 */
	protected HistoryEntry getLastFromHistory() {
		int historySize = mHistory.size();
		return historySize > 0 ? mHistory.get(historySize - 1) : null;
	}

	/**
	 * Gives back the last history item and removes it from this group
	 *
	 * @return
	 */
	@Override
	public HistoryEntry removeLastFromHistory() {
		int historySize = mHistory.size();
		return historySize > 0 ? mHistory.remove(historySize - 1) : null;
	}

	/**
	 * Change the data of the last history entry.
	 *
	 * @param data
	 */
	@Override
	public void changeLastHistoryData(Object data) {
		// get the last history
		int historySize = mHistory.size();
		if (historySize > 0) {
			// Does nothing on an empty history.
			mHistory.get(historySize - 1).transport.data = data;
		}
	}

	@Override
	public void changeCurrentTransportData(Object data) {
		mChangedTransportData = data;
	}

	@Override
	public void clearHistory() {
		clearHistory(false);
	}

	/**
	 * Removes the history entries.
	 *
	 * @param toEmpty Set true to remove all entries, false to keep the first entry in the
	 *            history.
	 */
	public void clearHistory(boolean toEmpty) {
		// An empty history stays empty whatever toEmpty is.
		if (mHistory.size() != 0) {
			HistoryEntry first = mHistory.get(0);
			mHistory.clear();

			if (!toEmpty) {
				mHistory.add(first);
			}
		}
	}

	@Override
	public boolean isGoingBack() {
		return mIsGoingBack;
	}
}
