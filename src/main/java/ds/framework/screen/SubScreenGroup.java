package ds.framework.screen;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import ds.framework.app.InterfaceScreenActivity;

/**
 * This class adds functionality for one or more frame screens. It may be used standalone or as part
 * of a full screen.
 *
 */
public class SubScreenGroup extends ScreenGroup {

	protected FramedScreen mContainerScreen;

	public SubScreenGroup(InterfaceScreenActivity in) {
		super(in);
	}

	public SubScreenGroup(InterfaceScreenActivity in, int containerViewResId) {
		super(in, containerViewResId);
	}

	public SubScreenGroup(InterfaceScreenActivity in, ViewGroup viewGroup) {
		super(in, viewGroup);
	}

	/**
	 * containerViewResId goes to the superclass as the container id and is resolved later in
	 * ensureContainer.
	 */
	public SubScreenGroup(FramedScreen containerScreen, int containerViewResId) {
		super(containerScreen.getIn(), containerViewResId);
		mContainerScreen = containerScreen;
	}

	@Override
	public void enter() {
		// The container view must be resolved before the group shows a screen in it.
		ensureContainer();
		super.enter();
	}

	/**
	 * Looks up the container view in the container screen's root, or creates the root when
	 * there is no container screen.
	 */
	@Override
	public void ensureContainer() {
		if (mContainerScreen == null) {
			super.createRoot();
		} else {
			ViewGroup containerRoot = mContainerScreen.getRoot();
			// If the container screen has no root yet, the previous container view is kept.
			if (containerRoot != null) {
				mContainerView = (FrameLayout) containerRoot.findViewById(mContainerViewResId);
				assert mContainerView != null;
			}
		}
	}

	public Screen getContainerScreen() {
		return mContainerScreen;
	}

}
