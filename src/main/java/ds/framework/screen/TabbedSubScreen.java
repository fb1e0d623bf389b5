package ds.framework.screen;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import ds.framework.app.InterfaceScreenActivity;
import ds.framework.widget.TabButtonContainer;
import ds.framework.widget.TabbedView;

public abstract class TabbedSubScreen extends SubScreen implements TabButtonContainer.OnButtonSelectListener {

	protected TabButtonContainer mTabButtonContainer;
	TabGroup mTabGroup;
	/**
	 * Holds a selection requested while this screen was hidden; fill() applies it. -1 means none.
	 */
	private int mNextActiveTabId = -1;
	int mActiveTabId = -1;
	int mPreviousTabId = -1;
	private int mTabButtonContainerResId;

	class TabGroup extends ScreenGroup {

		public TabGroup() {
			// Built in the constructor before createRoot, so the container view here may still be
			// null; createRoot sets it later through setContainer.
			super((InterfaceScreenActivity) TabbedSubScreen.this.getContext(), TabbedSubScreen.this.mContainerView);
		}

		/**
		 * @return the tabbedContainerScreen
		 */
		public TabbedSubScreen getTabbedContainerScreen() {
			return TabbedSubScreen.this;
		}

		@Override
		public void leave() {
			// hide all children, as they all dwell on top of each other and
			// the bottom might be visible (in little steps)
			if (mCurrent != null && mContainerView != null) {
				// When a screen is current: every child in the shared tab container is hidden,
				// because the tabs are stacked.
				int i = mContainerView.getChildCount();
				while (--i >= 0) {
					mContainerView.getChildAt(i).setVisibility(View.GONE);
				}
			}
			super.leave();
		}

		/**
		 * Add a TabScreen to this group using tab as identification
		 */
		public void addScreen(final AbsScreen screen) {
			// Tab ids are consecutive indexes in the order tabs are added, matching the tab button
			// positions.
			final String id = String.valueOf(TabbedSubScreen.this.mTabGroup.getScreenCount());
			mScreens.put(id, screen);
			// The tab takes the container screen's parent group, not this group, as its parent.
			screen.setParentGroup(TabbedSubScreen.this.mContainerScreen.getParentGroup(), id);
			// set the tabbedcontainerscreen, if not already done
			if (screen instanceof TabScreen && ((TabScreen)screen).getTabbedContainerScreen() == null) {
				((TabScreen) screen).setTabbedContainerScreen(TabbedSubScreen.this);
			}
			else if (screen instanceof TabScreenGroup) {
				((TabScreenGroup) screen).setTabbedContainerScreen(TabbedSubScreen.this);
			}
		}
	}

	public static class TabScreen extends SubScreen {

		protected TabbedSubScreen mTabbedContainerScreen;

		public TabScreen(InterfaceScreenActivity in, int layoutResourceId) {
			super(in, layoutResourceId);
			mTabbedContainerScreen = null;
		}

		public TabScreen(TabbedSubScreen tabbedContainerScreen, int layoutResourceId) {
			super(tabbedContainerScreen.mContainerScreen, layoutResourceId, tabbedContainerScreen.mContainerViewResId);
			mTabbedContainerScreen = tabbedContainerScreen;
		}

		/**
		 * @return the tabbedContainerScreen
		 */
		public TabbedSubScreen getTabbedContainerScreen() {
			return mTabbedContainerScreen;
		}

		/**
		 * @param tabbedContainerScreen the tabbedContainerScreen to set
		 */
		public void setTabbedContainerScreen(TabbedSubScreen tabbedContainerScreen) {
			this.mTabbedContainerScreen = tabbedContainerScreen;
		}
	}

	public static class TabScreenGroup extends SubScreenGroup {

		protected TabbedSubScreen mTabbedContainerScreen;

		public TabScreenGroup(InterfaceScreenActivity in) {
			super(in);
		}

		public TabScreenGroup(InterfaceScreenActivity in, int containerViewResId) {
			super(in, containerViewResId);
		}

		public TabScreenGroup(InterfaceScreenActivity in, ViewGroup viewGroup) {
			super(in, viewGroup);
		}

		public TabScreenGroup(TabbedSubScreen tabbedContainerScreen) {
			super(tabbedContainerScreen.mContainerScreen, tabbedContainerScreen.mContainerViewResId);
		}

		/**
		 * @return the tabbedContainerScreen
		 */
		public TabbedSubScreen getTabbedContainerScreen() {
			return mTabbedContainerScreen;
		}

		/**
		 * @param tabbedContainerScreen the tabbedContainerScreen to set
		 */
		public void setTabbedContainerScreen(TabbedSubScreen tabbedContainerScreen) {
			this.mTabbedContainerScreen = tabbedContainerScreen;
		}

	}

	public TabbedSubScreen(FramedScreen containerScreen, int tabButtonContainerResId,
			int tabContainerViewResId) {
		// -1 as layout id: the root comes from the container screen, see createRoot.
		super(containerScreen, -1, tabContainerViewResId);
		mTabButtonContainerResId = tabButtonContainerResId;
		mTabGroup = new TabGroup();

		// no tab selected, go to first by default
		mActiveTabId = -1;
	}

	public void addTab(AbsScreen screen) {
		if (screen instanceof TabScreen || screen instanceof TabScreenGroup) {
			mTabGroup.addScreen(screen);
		} else {
			throw new ClassCastException("SubScreen must be instance of TabScreen or TabScreenGroup!");
		}
	}

	/**
	 * Get the tab with the given tabId
	 *
	 * @param tabId
	 *            Id of the tab
	 * @return tab or null if not found
	 */
	public AbsScreen getTab(int tabId) {
		// Tabs are added lazily on first use. This same check appears in onTransport and enter.
		if (mTabGroup.getScreenCount() == 0) {
			addTabs();
		}
		return mTabGroup.getScreenById(String.valueOf(tabId));
	}

	/**
	 * Implement this to add the tabs
	 */
	public abstract void addTabs();

	@Override
	public boolean onTransport(String from, Object data) {
		if (mTabGroup.getScreenCount() == 0) {
			addTabs();
		}
		return mTabGroup.onTransport(from, data);
	}

	@Override
	public void enter() {
		if (mTabGroup.getScreenCount() == 0) {
			addTabs();
		}
		super.enter();
		mTabGroup.enter();
	}

	@Override
	public void leave() {
		mTabGroup.leave();
		super.leave();
	}

	@Override
	public boolean onGoBack() {
		AbsScreen activeTab = getActiveTab();
		if (activeTab instanceof NavigationInterface) {
			if (activeTab instanceof TabScreenGroup) {
				// A tab group that went back has handled the step, so false is returned to stop
				// the caller from going back too.
				return !((TabScreenGroup)activeTab).goBack();
			}
			return ((NavigationInterface) activeTab).onGoBack();
		}
		return super.onGoBack();
	}

	@Override
	public void createRoot() {
		// Shares the container screen's root instead of inflating its own.
		mRoot = mContainerScreen.getRoot();
		assert mRoot != null;

		mContainerView = (TabbedView) mRoot.findViewById(mContainerViewResId);
		mTabGroup.setContainer(mContainerView, "TabbedSubSCreen");

		mTabButtonContainer = (TabButtonContainer) mRoot.findViewById(mTabButtonContainerResId);
		assert mTabButtonContainer != null;
		mTabButtonContainer.setOnButtonSelectListener(this);

		mFilled = false;
	}

	@Override
	public void fill() {
		super.fill();

		if (mNextActiveTabId != -1) {
			mActiveTabId = mNextActiveTabId;
			mNextActiveTabId = -1;
		}
		selectActiveTab();
	}

	public void selectTab(int i) {

		if (mActiveTabId != i) {
			// While no tab is active yet, a pending selection counts as the previous tab, unless
			// it is the tab now being selected.
			if (mActiveTabId == -1 && mNextActiveTabId != i) {
				mPreviousTabId = mNextActiveTabId;
			} else {
				mPreviousTabId = mActiveTabId;
			}

			if (!isShown()) {
				// postpone the change to the next fill
				mNextActiveTabId = i;
			} else {
				mActiveTabId = i;
				selectActiveTab();
			}
		}
	}

	/**
	 * Select the previously selected tab, if one is known.
	 */
	public void selectPreviousTab() {
		if (mPreviousTabId != -1) {
			selectTab(mPreviousTabId);
			// Cleared after the call, so repeated calls do not toggle between two tabs.
			mPreviousTabId = -1;
		}
	}

	/**
	 * Get the active tab or null if none is selected
	 *
	 * @return active tab or null if none is selected
	 */
	public AbsScreen getActiveTab() {
		return mActiveTabId == -1 ? null : mTabGroup.getScreenById(String.valueOf(mActiveTabId));
	}

	/**
	 * Get the active tab's id or -1 (if none is selected)
	 *
	 * @return active tab's id or -1 (if none is selected)
	 */
	public int getActiveTabId() {
		return mActiveTabId;
	}

	public void selectActiveTab() {
		// An active id with no matching button falls back to the first button.
		if (mActiveTabId >= 0 && mActiveTabId < mTabButtonContainer.getButtonCount()) {
			mTabButtonContainer.selectButton(mActiveTabId);
		} else {
			mTabButtonContainer.selectButton(0);
		}
	}

	@Override
	public void requestRefill() {
		mTabGroup.requestRefill();
		super.requestRefill();
	}

	@Override
	public void requestRefresh() {
		mTabGroup.requestRefresh();
		super.requestRefresh();
	}

	@Override
	public void refresh() {
		mTabGroup.refresh();
		super.refresh();
	}

	@Override
	public void onOrientationChanged() {
		super.onOrientationChanged();
		mTabGroup.onOrientationChanged();
	}

	@Override
	public void onConnectionValidated() {
		mTabGroup.onConnectionValidated();
		super.onConnectionValidated();
	}

	@Override
	public void recycle() {
		mTabGroup.recycle();
		super.recycle();
		// reset the tab selection to the first tab
		selectTab(0);
	}

	@Override
	void invalidateRemove() {
		mTabGroup.invalidateRemove();
		super.invalidateRemove();
	}

	@Override
	void invalidateShow() {
		super.invalidateShow();
		mTabGroup.invalidateShow();
	}

	@Override
	public void onButtonSelect(int position) {
		selectTab(position);

		// Every button selection also switches the tab group, with the tab index as the screen id.
		mTabGroup.switchTo(String.valueOf(position));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		mTabGroup.onActivityResult(requestCode, resultCode, data);
	}

}
