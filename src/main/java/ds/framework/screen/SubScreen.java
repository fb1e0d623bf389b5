/*
 * Places a screen's root either in the usual way or inside a FrameLayout that is found by id in a
 * container screen's root. When a container screen is set, root creation, the image loader and
 * visibility checks go through it. Transport and going-back checks go to the container screen only
 * when the screen has no parent group.
 */
package ds.framework.screen;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import ds.framework.app.InterfaceScreenActivity;
import ds.framework.datatypes.Transport;
import ds.framework.io.ImageLoader;

/**
 * This class adds functionality for screens in a group. It may be used standalone or as part of a
 * full screen.
 *
 */
public abstract class SubScreen extends Screen {

    protected FrameLayout mContainerView;
    protected FramedScreen mContainerScreen;
    protected int mContainerViewResId;

    public SubScreen(InterfaceScreenActivity in, int layoutResourceId) {
        super(in, layoutResourceId);
    }

    public SubScreen(FramedScreen containerScreen, int layoutResourceId, int containerViewResId) {
        super(containerScreen.getIn(), layoutResourceId);
        mContainerScreen = containerScreen;
        mContainerViewResId = containerViewResId;
    }

    /**
     * Without its own container screen, this asks the parent group, which must then be a
     * SubScreenGroup or the cast throws. It returns null when neither exists.
     */
    public Screen getContainerScreen() {
        return mContainerScreen == null && getParentGroup() != null ? ((SubScreenGroup) getParentGroup()).getContainerScreen()
                : mContainerScreen;
    }

    public FrameLayout getContainerFrameLayout() {
        return mContainerView;
    }

    @Override
    public void createRoot() {
        if (mContainerScreen == null) {
            super.createRoot();
        } else {
            // The container screen's root must already be built, since the frame is looked up by
            // id inside it.
            ViewGroup containerRoot = mContainerScreen.getRoot();
            assert containerRoot != null;

            mContainerView = (FrameLayout) containerRoot.findViewById(mContainerViewResId);
            assert mContainerView != null;
            // An existing root is reattached rather than inflated again. If it already sits in the
            // frame nothing changes; otherwise it is first removed from its old parent, because an
            // Android view may have only one parent.
            if (mRoot != null) {
                ViewGroup vg = (ViewGroup) mRoot.getParent();
                if (vg != null) {
                    if (vg == mContainerView) {
                        return;
                    } else {
                        vg.removeView(mRoot);
                    }
                }
                mContainerView.addView(mRoot);
            } else {
                assert mParentGroup == null || mParentGroup.getContainer() == mContainerView;
                mRoot = (ViewGroup) inflate(mLayoutId, mContainerView);
                mContainerView.addView(mRoot);
                // Freshly inflated views start unfilled, so the next fill populates them.
                mFilled = false;
            }
        }
    }

    @Override
    public ImageLoader getImageLoaderInstance() {
        return mContainerScreen == null ? super.getImageLoaderInstance() : mContainerScreen.getImageLoaderInstance();
    }

    @Override
    public boolean isShown() {
        // With a container screen, it counts as shown only if the frame was found, the container
        // is shown, and this root exists and is VISIBLE.
        return mContainerScreen == null ? super.isShown()
                : mContainerView != null && mContainerScreen.isShown() && mRoot != null && mRoot.getVisibility() == View.VISIBLE;
    }

    @Override
    public void useTransport(final AbsScreen from, final Transport transport) {
        if (getParentGroup() == null) {
            // without a parent group the container screen handles the transport
            mContainerScreen.useTransport(from, transport);
        } else {
            super.useTransport(from, transport);
        }
    }

    @Override
    public boolean isGoingBack() {
        return getParentGroup() == null ? mContainerScreen.isGoingBack() : super.isGoingBack();
    }

    @Override
    public void recycle() {
        // The root is held in a local so the view detached below is the one present before
        // recycling.
        final ViewGroup root = mRoot;
        super.recycle();
        if (mParentGroup == null && mContainerView != null && root != null) {
            // without a parent group, detach the root from the container here
            mContainerView.removeView(root);
        }
    }

}
