package ds.framework.screen;

import android.content.Intent;

import ds.framework.app.InterfaceScreenActivity;

import java.util.ArrayList;

/** Screen that acts like a frame that holds multiple sub screens at once. 
 * Sub screens must be instances of {@link SubScreen} or 
 * {@link AbsScreenGroup}; lifecycle and navigation calls on the frame are 
 * relayed to them.
 *   
 */
public class FramedScreen extends Screen {

    /** Screens that are part of this frame */
    final ArrayList<AbsScreen> mSubScreens = new ArrayList<AbsScreen>();

    /** Flag to determine if show and hide calls are relayed to the subscreens. */
    private boolean mActOnChildren = true;

    /** Creates a new {@link FramedScreen} for the specified in and layout.
     * @param in to host this framed screen
     * @param layoutId of this framed screen */
    public FramedScreen(InterfaceScreenActivity in, int layoutId) {
        super(in, layoutId);
    }

    /** Adds a new sub screen to this framed screen.
     * @param subScreen to add */
    public void addSubScreen(AbsScreen subScreen) {
        // Only SubScreen and AbsScreenGroup instances are accepted; other types throw at add time
        // instead of at use time.
        if (subScreen instanceof SubScreen || subScreen instanceof AbsScreenGroup)
            mSubScreens.add(subScreen);
        else
            throw new ClassCastException("SubScreen must be instance of SubScreen or AbsScreenGroup!");
    }

    @Override
    public boolean onTransport(String where, Object data) {
        // Children get onTransport directly here, so relaying show and hide to them is paused
        // while the frame's own transport runs. The frame's check runs only if every child agreed.
        mActOnChildren = false;
        boolean canExecute = true;
        for (AbsScreen screen : mSubScreens)
            if (screen instanceof NavigationInterface)
                canExecute &= ((NavigationInterface)screen).onTransport(where, data);
        mActOnChildren = true;
        return canExecute ? super.onTransport(where, data) : false;
    }

    @Override
    public boolean onGoBack() {
        mActOnChildren = false;
        boolean canGoBack = true;
        for (AbsScreen screen : mSubScreens)
            if (screen instanceof NavigationInterface)
                canGoBack &= ((NavigationInterface)screen).onGoBack();
        // Unlike onTransport, the frame's own check always runs, even if a child refused.
        canGoBack &= super.onGoBack();
        mActOnChildren = true;
        return canGoBack;
    }

    @Override
    public void enter() {
        // Children are entered explicitly after the frame, so show calls made by the frame's own
        // enter must not reach them as well.
        mActOnChildren = false;
        super.enter();
        for (AbsScreen screen : mSubScreens)
            screen.enter();
        mActOnChildren = true;
    }

    @Override
    public void show() {
        super.show();
        if (mActOnChildren)
            for (AbsScreen screen : mSubScreens)
                screen.show();
    }

    @Override
    public void leave() {
        // Children leave before the frame; hide calls from the frame's own leave are not relayed
        // to them meanwhile.
        mActOnChildren = false;
        for (AbsScreen screen : mSubScreens)
            screen.leave();
        super.leave();
        mActOnChildren = true;
    }

    @Override
    public void hide() {
        super.hide();
        if (mActOnChildren)
            for (AbsScreen screen : mSubScreens)
                screen.hide();
    }

    /** Request that all subscreens as well as the frame itself should refill
     * it's content. */
    @Override
    public void requestRefill() {
        for (AbsScreen screen : mSubScreens)
            screen.requestRefill();
        super.requestRefill();
    }

    @Override
    public void requestRefresh() {
        for (AbsScreen screen : mSubScreens)
            screen.requestRefresh();
        super.requestRefresh();
    }

    @Override
    public void refresh() {
        for (AbsScreen screen : mSubScreens)
            screen.refresh();
        super.refresh();
    }

    @Override
    public void onOrientationChanged() {
        for (AbsScreen screen : mSubScreens)
            screen.onOrientationChanged();
        super.onOrientationChanged();
    }

    @Override
    public void onConnectionValidated() {
        for (AbsScreen screen : mSubScreens)
            screen.onConnectionValidated();
        super.onConnectionValidated();
    }

    @Override
    public void forcedClearViews() {
        for (AbsScreen screen : mSubScreens)
            screen.forcedClearViews();
        super.forcedClearViews();
    }

    @Override
    public void recycle() {
        for (AbsScreen screen : mSubScreens)
            screen.recycle();
        super.recycle();
    }

    @Override
    void invalidateRemove() {
        for (AbsScreen screen : mSubScreens)
            screen.invalidateRemove();
        super.invalidateRemove();
    }

    @Override
    void invalidateShow() {
        // The frame rebuilds its views first so the sub screens can attach to them, the reverse of
        // invalidateRemove.
        super.invalidateShow();
        for (AbsScreen screen : mSubScreens)
            screen.invalidateShow();
    }

    /** Determine whether or not show and hide calls should be relayed to the 
     * children of this framed screen. Please NOTE: once you switch this to true
     * again, the children won't receive any calls that went 'missing' while 
     * the state was false.
     * @param state to set */
    public void actOnChildren(boolean state) {
        mActOnChildren = state;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (AbsScreen screen : mSubScreens)
            screen.onActivityResult(requestCode, resultCode, data);
    }
}
