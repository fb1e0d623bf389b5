package ds.framework.screen;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import ds.framework.app.InterfaceScreenActivity;
import ds.framework.common.Common;

import java.util.HashMap;

/** Base for any 'group' of screens. The contract of all actions from the in 
 * Activity to the screens, the children of this group, is relayed to the 
 * currently set child screen of this group. This is known as being the 
 * 'current' screen. This screen resembles an instance of any subclass of 
 * {@link AbsScreen}. Instances that are part of the list of available screens 
 * are added together with the id that is given to each instance passed in. 
 * Implementers of this abstract group set the current screens and act as 
 * navigation helper as well as providing access for navigation abstractions 
 * such as history, tabs or a combination of both.  
 * 
 */
public abstract class AbsScreenGroup extends AbsScreen {

    /*
     * ########## FIELDS ##########
     */

    /** The list of screens available in this group */
    protected final HashMap<String, AbsScreen> mScreens = new HashMap<String, AbsScreen>();

    /** The screen that is currently set as the in's active screen */
    protected AbsScreen mCurrent;

    /** The last screen that was active */
    protected AbsScreen mOld;

    /** The screen that is currently set as the replacement screen */
    protected Replacement mReplacement;

    /** The id of the entry screen for this group */
    private String mStartScreen;

    /** The id of the container view in {@link #mIn}'s view structure */
    protected int mContainerViewResId;

    /** The container view in {@link #mIn}'s view structure */
    protected ViewGroup mContainerView;

    /*
     * ########## CONSTRUCTOR ##########
     */

    /** Creates a new screen group of the specified activity and container view.
     * 
     * @param in
     *            The {@link InterfaceScreenActivity} which will host this
     *            screen
     * @param containerViewResId
     *            The id of the group container view in the screen
     */
    public AbsScreenGroup(InterfaceScreenActivity in, int containerViewResId) {
        // The container is looked up by this id on first use in ensureContainer.
        super(in);
        mContainerViewResId = containerViewResId;
    }

    /** Creates a new screen group of the specified activity and container view.
     * 
     * @param in
     *            The {@link InterfaceScreenActivity} which will host this
     *            screen
     * @param containerView
     *            A reference to the group container view in the screen
     */
    public AbsScreenGroup(InterfaceScreenActivity in, ViewGroup containerView) {
        super(in);
        mContainerView = containerView;
    }

    /** Creates a new screen group of the specified activity. No container view
     * is set here so this group requires the parent group to set the container
     * via setContainer.
     * 
     * @param in
     *            The {@link InterfaceScreenActivity} which will host this
     *            screen
     */
    public AbsScreenGroup(InterfaceScreenActivity in) {
        // With no id and no view, the container comes from the parent group or from setContainer.
        this(in, (ViewGroup) null);
    }

    /*
     * ########## BASE METHODS ##########
     */

    /** Provides direct access to this group's in */
    @Override
    public InterfaceScreenActivity getIn() {
        return mIn;
    }

    /** @return the context of this group's in */
    @Override
    public Context getContext() {
        return mIn.getContext();
    }

    @Override
    public View findViewById(int id) {
        return mCurrent == null ? null : mCurrent.findViewById(id);
    }

    /** Provides access to this screen group's container view */
    public ViewGroup getContainer() {
        ensureContainer();
        return mContainerView;
    }

    /** Provides access to this screen group's root view */
    @Override
    public ViewGroup getRoot() {
        return mContainerView;
    }

    /** Sets the container view of this screen group. If the set view is not 
     * equal to the new instance, the children of the old container are moved 
     * to the new one.
     * 
     * @param resId
     *            The id of the container view to set for this group
     */
    public void setContainer(int resId) {
        // The view is looked up through the current screen, so this finds nothing while no screen
        // is current.
        setContainer((ViewGroup) findViewById(resId), "absScreenGroup");
    }

    /** Sets the container view of this screen group. If the set view is not 
     * equal to the new instance, the children of the old container are moved 
     * to the new one.
     * 
     * @param newContainerView
     *            The container view to set for this group
     * @param identifier
     *            Identifier of the caller (not used)
     */
    public void setContainer(ViewGroup newContainerView, String identifier) {
        if (mContainerView != null) {
            // Setting the same container again is a no-op, so its children are not moved onto
            // themselves.
            if (mContainerView.equals(newContainerView))
                return;

            int childCount = mContainerView.getChildCount();
            for (int i = 0; i < childCount; i++) {
                // Always takes index 0 because each removeViewAt(0) shifts the remaining children
                // down; the count is read once before the loop so every original child moves, in
                // order.
                View child = mContainerView.getChildAt(0);
                mContainerView.removeViewAt(0);
                // A view can only have one parent, so the child must be detached from the old
                // container before being added here.
                newContainerView.addView(child);
            }
            mContainerView.removeAllViews();
        }
        mContainerView = newContainerView;
    }

    /** Removes the container view from its parent and forgets it. */
    public void removeContainer() {
        // Throws if no container is set.
        if (mContainerView.getParent() != null)
            ((ViewGroup) mContainerView.getParent()).removeView(mContainerView);
        mContainerView = null;
    }

    /** Adds a new screen instance to this groups list of screens and assigns
     * their id
     * 
     * @param id
     *            The id to set for the screen instance and to be stored in the
     *            list as key.
     * @param screenInstance
     *            An instance of {@link AbsScreen} to be added
     */
    public void addScreen(String id, AbsScreen screenInstance) {
        // The screen learns its id and group before it is stored; adding an existing id replaces
        // the earlier screen in the map.
        screenInstance.setParentGroup(this, id);
        mScreens.put(id, screenInstance);
    }

    /** Checks whether the specified id is the key for one of the screens in 
     * this group
     * 
     * @param id
     *            The id / key to be checked for existence
     * @return <code>true</code> if the id is found in the key list of screen
     *         instances
     */
    public boolean hasScreen(String id) {
        return mScreens.containsKey(id);
    }

    /**
     * Finds the screen of this group with the specified id
     * 
     * @param id
     *            the id to check
     * @return the found screen or null
     */
    public AbsScreen findScreen(String id) {
        return mScreens.get(id);
    }

    /** Checks if this group has an instance of the specified screen
     * 
     * @param screen
     *            the screen to check
     * @return true if screen was found else false
     */
    public boolean hasScreen(AbsScreen screen) {
        return mScreens.containsValue(screen);
    }

    /** Gets the number of screen instances contained in this group's list
     * 
     * @return An integer containing the amount of instances in this screen
     *         group
     */
    public int getScreenCount() {
        return mScreens.size();
    }

    /** Gets an instance of {@link AbsScreen} containing the screen instance
     * that is associated with the specified id
     * 
     * @param id
     *            The id / key of the screen instance to be searched for
     * @return The instance of {@link AbsScreen} associated with the id in the
     *         list else <code>null</code>
     */
    public AbsScreen getScreenById(String id) {
        return mScreens.get(id);
    }

    /** Sets the start screen and makes it the current screen
     * 
     * @param startScreen id of the start screen */
    protected void setStartScreen(String startScreen) {
        mStartScreen = startScreen;
        // An id not in the group makes the current screen null.
        setCurrent(startScreen);
    }

    /** Reset start screen to the default start screen */
    public void resetStartScreen() {
        setStartScreen(mStartScreen);
    }

    /** Gets the screen instance of {@link AbsScreen} that is currently set as 
     * active screen in this group
     * 
     * @return the current active instance of AbsScreen
     */
    public AbsScreen getCurrent() {
        return mCurrent;
    }

    /**
     * Gets the screen instance of {@link AbsScreen} that is currently set as active screen in this group
     * @return				the current active instance of AbsScreen
     */
    public AbsScreen getCurrentGroup() {
        return mCurrent;
    }

    /** Gets the screen instance of {@link AbsScreen} that is currently set as 
     * active screen in this group
     *
     * @return the current active instance of AbsScreen
     */
    public AbsScreen getCurrentScreen() {
        return mCurrent;
    }

    /** Set the current screen for this group.
     * 
     * @param id
     *            The id of the screen that is to be set.
     */
    protected void setCurrent(String id) {
        mCurrent = mScreens.get(id);
    }

    /** Set the current screen for this group.
     * 
     * @param screen
     *            The screen that is to be set.
     */
    protected void setCurrent(Screen screen) {
        mCurrent = screen;
    }

    /*
     * ########## NAVIGATIONAL METHODS ##########
     */

    /** Enters the current screen. This is used during transitions for example
     * to enter the destination screen. If {@link #mCurrent} is null, 
     * {@link #mOld} (last screen) becomes current and is entered. If both 
     * are unavailable, no enter call is relayed.
     */
    @Override
    public void enter() {
        ensureContainer();
        if (mCurrent != null)
            mCurrent.enter();
        else if (mOld != null) {
            // Restores the last left screen so a leave followed by enter without a switch reopens
            // the same screen.
            mCurrent = mOld;
            mCurrent.enter();
        }
    }

    /** Leaves the current screen. If {@link #mCurrent} is not null, the leave 
     * call is relayed to {@link #mCurrent}, setting {@link #mCurrent} to null 
     * and {@link #mOld} to the previous {@link #mCurrent}. Otherwise no leave 
     * call is relayed.
     */
    @Override
    public void leave() {
        if (mCurrent != null) {
            mCurrent.leave();
            // Remembered so enter, onNewIntent and onActivityResult can still reach the screen
            // after it was left.
            mOld = mCurrent;
            mCurrent = null;
        }
    }

    /** Calls show on the currently selected screen */
    @Override
    public void show() {
        if (mCurrent != null)
            mCurrent.show();
    }

    /** Calls hide on the currently selected screen */
    @Override
    public void hide() {
        if (mCurrent != null)
            mCurrent.hide();
    }

    /** Ensures this screen group has it's container view. If none is set yet, 
     * the container is looked up by resource id or, failing that, taken from 
     * the group's parent group. */
    public void ensureContainer() {
        // Resource lookup comes first; the parent group's container is used only if no id was
        // given or the lookup found nothing.
        if (mContainerView == null && mContainerViewResId != 0)
            mContainerView = (ViewGroup) mIn.findViewById(mContainerViewResId);
        if (mContainerView == null && mParentGroup != null)
            mContainerView = mParentGroup.getContainer();
    }

    /** Performs a simple switch operation on this group between the current 
     * screen and the one designated by the passed in id
     */
    @Override
    public void switchTo(String screenId) {
        leave();
        // An unknown id gives a null current screen, in which case enter() falls back to the
        // screen that was just left.
        mCurrent = mScreens.get(screenId);
        enter();
    }

    /** Sets the passed in screen view as child of this group's container view
     * 
     * @param screen
     *            container of the screen's root view
     */
    protected void setScreenView(ViewGroup screen) {
        // Already in this container: nothing to do. In another parent: detached first, because a
        // view may have only one parent.
        if (screen.getParent() != null) {
            if (screen.getParent() == mContainerView)
                return;
            ((ViewGroup) screen.getParent()).removeView(screen);
        }
        // Requires the container to be set, e.g. by ensureContainer during enter.
        mContainerView.addView(screen);
    }

    /** Recursively destroys the drawing cache of all non-group views in the 
     * given view group
     * 
     * @param vg
     *            to process views in
     */
    protected void removeChildrenDrawingCacheRec(ViewGroup vg) {
        int cnt = vg.getChildCount();
        for (int i = 0; i < cnt; i++) {
            View v = vg.getChildAt(i);
            if (v instanceof ViewGroup) {
                removeChildrenDrawingCacheRec((ViewGroup) v);
            } else {
                v.destroyDrawingCache();
            }
        }
    }

    /**
     * Removes the distinct View from this screen group
     * 
     * @param screen
     *            to remove
     */
    protected void removeScreenView(View screen) {
        // free views by forced removal
        if (screen instanceof ViewGroup)
            Common.removeAllViewsRec((ViewGroup) screen);

        if (mContainerView != null)
            mContainerView.removeView(screen);
    }

    /** Shows the specified screen as a replacement view.
     * 
     * @param screenId
     *            The id of the replacement screen to set this group to. Used
     *            specified in {@link AbsScreenGroup#addScreen(String,
     *            AbsScreen)}
     */
    @Override
    public void showReplacement(String screenId) {
        // The id must map to a Replacement in this group and a current screen must be set; the
        // current screen is only hidden, not left, so hideReplacement can show it again.
        mReplacement = (Replacement) mScreens.get(screenId);
        mCurrent.hide();
        mReplacement.enter();
    }

    /** Removes the replacement screen */
    @Override
    public void hideReplacement() {
        if (mReplacement != null) {
            mReplacement.leave();
            // Shows the screen hidden by showReplacement; the replacement is left before its
            // reference is cleared. A group left meanwhile shows its screen again on enter.
            if (mCurrent != null)
                mCurrent.show();
            mReplacement = null;
        }
    }

    /** Forgets the replacement screen */
    @Override
    public void forgetReplacement() {
        if (mReplacement != null) {
            // Unlike hideReplacement, the current screen is not shown again here.
            mReplacement.leave();
            mReplacement = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return mCurrent == null ? false : mCurrent.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return mCurrent == null ? false : mCurrent.onKeyUp(keyCode, event);
    }

    /** Check if a specified screen is currently show */
    public boolean isShown(AbsScreen screen) {
        // True only when the given screen is the current one, its root exists and is VISIBLE; when
        // a replacement is active and the screen is the current one, the result is false because
        // the replacement covers it.
        return mReplacement == null || mCurrent == null || mCurrent != screen ? mCurrent == screen && mCurrent.getRoot() != null && mCurrent.getRoot().getVisibility() == View.VISIBLE ? true : false : false;
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (mCurrent != null)
            mCurrent.onNewIntent(intent);
        else if (mOld != null)
            mOld.onNewIntent(intent);
    }

    /*
     * ########## BEHAVIOURAL METHODS ##########
     */

    /** Requests this screen to refresh. Recurses down to all child screens so 
     * then they may requestRefresh as well (each on it's own) */
    @Override
    public void requestRefresh() {
        for(AbsScreen screen : mScreens.values())
            screen.requestRefresh();
    }
    
    /** Refresh this screen and all child screens */
    @Override
    public void refresh() {
        for(AbsScreen screen : mScreens.values())
            screen.refresh();
    }

    /**
     * Prepare the substitution of the content
     */
    @Override
    void invalidateRemove() {
        for (AbsScreen si : mScreens.values())
            si.invalidateRemove();

        // A container passed in directly has no way to be found again, so it is kept; one found by
        // id or from the parent is dropped and looked up again by invalidateShow.
        if (mContainerViewResId != 0 || mParentGroup != null)
            mContainerView = null;
    }

    /**
     * Show new content
     */
    @Override
    void invalidateShow() {
        // The container must be restored before child screens rebuild their views into it.
        ensureContainer();
        for (AbsScreen si : mScreens.values())
            si.invalidateShow();
    }

    /** Requests this screen to refill. Recurses down to all child screens so 
     * then they may refill as well (each on it's own) */
    @Override
    public void requestRefill() {
        for(AbsScreen screen : mScreens.values())
            screen.requestRefill();
    }

    /** Requests all screens to refill and refills the current one. */
    @Override
    public void refill() {
        // All screens are only marked for refill; only the current one refills right away.
        requestRefill();
        if (mCurrent != null)
            mCurrent.refill();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return mCurrent == null ? false : mCurrent.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go to the last screen that was left, since a screen that started another
        // activity has normally been left by then. A pending replacement is closed and that screen
        // is asked to refresh.
        if (mOld != null) {
            mOld.onActivityResult(requestCode, resultCode, data);
            if (mReplacement != null) {
                mOld.requestRefresh();
                hideReplacement();
            }
        }
    }

    /** Updates the screen. Recurses down to all child screens so then they may 
     * update as well (each on it's own) */
    @Override
    public void onUpdate() {
        // Every screen gets the update, and the flag tells each whether it is the current one.
        for(AbsScreen screen : mScreens.values())
            screen.onUpdate(screen == mCurrent);
    }

    /** A callback to indicate that the device has connected. Relayed to the 
     * current screen. */
    @Override
    public void onConnectionValidated() {
        if (mCurrent != null)
            mCurrent.onConnectionValidated();
    }

    /** A callback to indicate that the device has disconnected. Relayed to the 
     * current screen. */
    @Override
    public void onNoConnection() {
        if (mCurrent != null) {
            mCurrent.onNoConnection();
        }
    }

    @Override
    public void onOrientationChanged() {
        super.onOrientationChanged();
        if (mCurrent != null)
            mCurrent.onOrientationChanged();
    }

    @Override
    public void recycle() {
        for (AbsScreen screen : mScreens.values()) {
            screen.recycle();
        }

        if (mContainerView != null)
            Common.removeAllViewsRec(mContainerView);

        // the container is looked up again if it was not passed in directly
        if (mParentGroup != null || mContainerViewResId != 0)
            mContainerView = null;
    }

    /**
     * Clear the views of all screens of this group and of the group itself
     */
    @Override
    public void forcedClearViews() {
        for (AbsScreen screen : mScreens.values())
            screen.forcedClearViews();

        super.forcedClearViews();
    }
}
