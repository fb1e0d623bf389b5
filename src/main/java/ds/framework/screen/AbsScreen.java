package ds.framework.screen;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import ds.framework.app.InterfaceScreenActivity;
import ds.framework.common.Common;
import ds.framework.io.ImageLoader;
import ds.framework.template.Form;
import ds.framework.template.Template;

public abstract class AbsScreen {
	/**
	 * @param in The IN that is used by this AbsScreen.
	 */
	public AbsScreen(InterfaceScreenActivity in) {
		this.mIn = in;
	}

	/**
	 * @param in
	 *            The IN that is used by this AbsScreen.
	 * @param layoutId
	 *            The layoutId of this AbsScreen.
	 */
	public AbsScreen(InterfaceScreenActivity in, int layoutId) {
		this.mIn = in;
		this.mLayoutId = layoutId;
		this.mTemplate = new Template(this, sNextTemplateNumber++);
		mForcedClearOnLeave = false;
	}

	/**
	 * Sets the id of this AbsScreen.
	 * 
	 * @param sid
	 */
	public void setId(String sid) {
		mId = sid;
	}

	/**
	 * @return The id of this AbsScreen.
	 */
	public String getId() {
		return mId;
	}

	/**
	 * Sets the ScreenGroup in which this AbsScreen is placed.
	 * 
	 * @param screenGroup
	 */
	public void setParentGroup(AbsScreenGroup screenGroup) {
		this.mParentGroup = screenGroup;
	}

	/**
	 * Sets the ScreenGroup in which this AbsScreen is placed, and its id.
	 * 
	 * @param screenGroup
	 * @param sid
	 */
	public void setParentGroup(AbsScreenGroup screenGroup, String sid) {
		setParentGroup(screenGroup);
		setId(sid);
	}

	/**
	 * @return The AbsScreenGroup parent of this AbsScreen.
	 */
	public AbsScreenGroup getParentGroup() {
		return mParentGroup;
	}

	/**
	 * @return The Template of this AbsScreen.
	 */
	public Template getTemplate() {
		return mTemplate;
	}

	/**
	 * Calls show() and runs the pending animation, if any. Not to be overwritten.
	 */
	public void enter() {
		show();
		if (mPendingAnimation != null) {
			// A positive start offset means the root would sit visible but unanimated until the
			// delay ends, so it is hidden here and made visible again by
			// TransitionAnimationListener.onAnimationStart.
			if (mPendingAnimation.getStartOffset() > 0) {
				mRoot.setVisibility(View.GONE);
			}
			// When an animation runs, onEnter is deferred to the end of the animation instead of
			// being called here; the pending animation is consumed so the next enter without
			// scheduling calls onEnter directly.
			startAnimation(mPendingAnimation, new TransitionAnimationListener(), true);
			mPendingAnimation = null;
		} else {
			onEnter();
		}
	}

	public void onEnter() {
		/* Overwrite if needed */
	}

	public void leave() {
		Common.hideKeyboard(this, this.mRoot);
		if (mPendingAnimation != null) {
			// onLeave, and with it any forced clear, runs only after the leave animation ends,
			// while hide below runs immediately, so the animation plays on a root already set to
			// GONE.
			startAnimation(mPendingAnimation, new TransitionAnimationListener(), false);
			mPendingAnimation = null;
		} else {
			onLeave();
		}
		// Dropping the parent's replacement before hiding keeps a replacement from surviving the
		// screen it was shown over.
		forgetReplacement();
		hide();
	}

	public void onLeave() {
		/* Overwrite if needed */
		if (mForcedClearOnLeave) {
			forcedClearViews();
		}
	}

	public void forcedClearViews() {
		// Form values are saved only while visible, because the views are about to be detached and
		// the template recycled.
		if (isShown()) {
			saveForm();
		}
		if (mRoot != null) {
			if (mParentGroup != null) {
				mParentGroup.removeScreenView(mRoot);
			} else {
				Common.removeAllViewsRec(mRoot);
			}
			mRoot = null;
		}
		// Resetting the template definition and clearing mFilled forces the next show to rebuild
		// the root, redefine the template and fill again.
		requestTemplateReset();
		if (mTemplate != null) {
			mTemplate.recycle();
		}
		mFilled = false;
	}

	/**
	 * Loads the gui if needed and sets up it's data using the bound template.
	 */
	public void show() {
		// show runs in a fixed order: root, then data (setData), then template definition, then
		// fill. Each stage is redone only when its flag was cleared, and a cleared earlier stage
		// clears the later flags.
		forgetReplacement();
		int o = mIn.getOrientation();
		// mOrientation starts at 0, so the first show calls onOrientationChanged whenever the
		// activity reports a nonzero orientation.
		if (mOrientation != o) {
			onOrientationChanged();
			mOrientation = o;
		}
		if (mRoot == null) {
			createRoot();
		} else {
			mRoot.setVisibility(View.VISIBLE);
		}
		// requestRefresh clears mSet. Reloading data invalidates both the template definition and
		// the fill.
		if (!mSet) {
			mFilled = false;
			mTemplateDefined = false;
			setData();
		}
		if (!mTemplateDefined) {
			mTemplate.setItems(defineTemplate());
			addToTemplate();
			mTemplateDefined = true;
		}
		if (!mFilled) {
			// An existing form is removed before filling because fill may register form items
			// again through the template.
			if (mForm != null) {
				mForm.remove();
			}
			fill();
			// showForm writes saved form values back after fill, so values typed by the user win
			// over the template data.
			showForm();
		}
	}

	/**
	 * Called when the GUI must be created, before displaying.
	 */
	public void createRoot() {
		if (mParentGroup == null) {
			// A screen without a parent group owns the activity's whole content view; one inside a
			// group is inflated into the group container and handed to it.
			mRoot = (ViewGroup) mIn.inflate(mLayoutId);
			mIn.setContentView(mRoot);
		} else {
			mRoot = (ViewGroup) mIn.inflate(mLayoutId, mParentGroup.getContainer());
			mParentGroup.setScreenView(mRoot);
		}
		mFilled = false;
	}

	/**
	 * Hides the gui of this screen without loading it.
	 */
	public void hide() {
		if (mRoot != null) {
			mRoot.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets the data that are used in the Template.
	 */
	protected void setData() {
		/* To be overwritten */
		mSet = true;
	}

	public boolean isSet() {
		return mSet;
	}

	/**
	 * Subclasses call this once data loaded later are ready; it marks data as set and refills,
	 * reshowing only if visible.
	 */
	protected void onDataSet() {
		/* To be overwritten */
		mSet = true;
		refill();
	}

	/**
	 * @param id
	 */
	public void switchTo(String id) {
		// Requires a parent group; a standalone screen throws NullPointerException here, as do
		// showReplacement and hideReplacement.
		mParentGroup.switchTo(id);
	}

	/**
	 * Requests the refill of the Template.
	 */
	public void requestRefill() {
		mFilled = false;
	}

	/**
	 * Requests the refill of the Template, and shows again if shown.
	 */
	public void refill() {
		requestRefill();
		if (isShown()) {
			show();
		}
	}

	/**
	 * @return true if filled.
	 */
	public boolean isFilled() {
		return mFilled;
	}

	/**
	 * Drops the root view so that the gui will be loaded again, and shows it
	 * again if it was shown.
	 */
	public void invalidate() {
		invalidateRemove();
		invalidateShow();
	}

	void invalidateRemove() {
		// Visibility is recorded before anything is removed, because isShown reads the root or the
		// parent group, which change below.
		mShownBeforeInvalidate = isShown();
		saveForm();
		if (mParentGroup != null && mRoot != null) {
			mParentGroup.removeScreenView(mRoot);
		}
		// getTemplate is assumed non-null here; screens built with the single-argument constructor
		// have no template and would fail.
		getTemplate().recycle();
		requestTemplateReset();
		mRoot = null;
	}

	void invalidateShow() {
		if (mShownBeforeInvalidate) {
			show();
		}
	}

	/**
	 * @return true if this screen has an gui.
	 */
	public boolean hasRoot() {
		return mRoot != null;
	}

	/**
	 * @return true if the root view is set and visible; false otherwise
	 */
	public boolean isShown() {
		// Inside a group, visibility is decided by the group rather than by the root's own
		// visibility flag.
		return (mParentGroup == null) ? (mRoot != null && mRoot.getVisibility() == View.VISIBLE) : mParentGroup
				.isShown(this);
	}

	/**
	 * @param id
	 */
	public void showReplacement(String id) {
		this.mParentGroup.showReplacement(id);
	}

	/**
	 * Deletes the replacement screen that's been shown on top of this, and
	 * reactivates this.
	 */
	public void hideReplacement() {
		this.mParentGroup.hideReplacement();
	}

	/**
	 * Forgets the replacement.
	 */
	public void forgetReplacement() {
		if (mParentGroup != null) {
			mParentGroup.forgetReplacement();
		}
	}

	/**
	 * @return an array of the data ids and data types bound to the template.
	 */
	protected Template.TItem[] defineTemplate() {
		/* To be overwritten */
		return new Template.TItem[0];
	}

	protected void addToTemplate() {
		/* Overwrite if needed */
	}

	protected void overrideTemplate(Template.TItem... items) {
		mTemplate.setItems(items);
	}

	public void requestTemplateReset() {
		this.mTemplateDefined = false;
	}

	protected void addTemplateItem(Template.TItem item) {
		mTemplate.addItem(item);
	}

	protected void removeTemplateItem(Template.TItem item) {
		mTemplate.removeItem(item);
	}

	public void registerFormItem(Template.TItem item) {
		if (mForm == null) {
			mForm = new Form(this);
		}
		mForm.registerItem(item);
	}

	public void saveForm() {
		if (mRoot != null && mForm != null) {
			mForm.save();
		}
	}

	public void showForm() {
		if (mRoot != null && mForm != null) {
			mForm.show();
		}
	}

	public void fill() {
		mTemplate.setRoot(mRoot);
		mTemplate.fill();
		mFilled = true;
	}

	public void fillItem(Template.TItem item) {
		// Filling a single item before the first full fill is skipped, since the template may not
		// have its root yet.
		if (mFilled) {
			mTemplate.fillItem(item);
		}
	}

	public void refillItem(String id) {
		mTemplate.fillById(id);
	}

	/**
	 * @param iresourceId
	 *            The id of the resource to inflate.
	 * @return The inflated view.
	 */
	public View inflate(int iresourceId) {
		return mIn.inflate(iresourceId);
	}

	/**
	 * @param iresourceId
	 *            The id of the resourse to inflate.
	 * @param iroot
	 *            The guiGroup in which will be placed the inflated View.
	 * @return The inflated view.
	 */
	public View inflate(int iresourceId, ViewGroup iroot) {
		return mIn.inflate(iresourceId, iroot);
	}

	public void requestRefresh() {
		if (mImageLoader != null) {
			// Clearing cached images together with mSet makes the next show reload both data and
			// images.
			mImageLoader.clear();
		}
		mSet = false;
	}

	public void refresh() {
		requestRefresh();
		if (isShown()) {
			show();
		}
	}

	public void onOrientationChanged() {
		mOrientation = mIn.getOrientation();
	}

	public void onNewIntent(Intent intent) {
		/* Overwrite if needed */
	}

	/**
	 * @param id
	 *            The android id of the View to be found.
	 */
	public View findViewById(int id) {
		return mRoot == null ? null : mRoot.findViewById(id);
	}

	protected void setImageLoader(ImageLoader imageLoader) {
		mImageLoader = imageLoader;
	}

	/**
	 * @return The ImageLoader of this AbsScreen, created if null.
	 */
	public ImageLoader getImageLoaderInstance() {
		if (mImageLoader == null) {
			mImageLoader = new ImageLoader();
		}
		return mImageLoader;
	}

	/**
	 * @param message
	 */
	public void toastMessage(String message) {
		Common.toastMessage(getContext(), message);
	}

	/**
	 * @param resId
	 */
	public void toastMessage(int resId) {
		Common.toastMessage(getContext(), resId);
	}

	/**
	 * @param menu
	 * @return always true.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		/* Overwrite this if needed */
	}

	/**
	 * @return The IN that this AbsScreen was created with.
	 */
	public InterfaceScreenActivity getIn() {
		return mIn;
	}

	/**
	 * @return The Context; calls getIn().getContext()
	 */
	public Context getContext() {
		return mIn.getContext();
	}

	/**
	 * @return The root view of the gui; can be null
	 */
	public ViewGroup getRoot() {
		return mRoot;
	}

	/**
	 * @return the Form which may be a null pointer if no FormItems are
	 *         registered.
	 */
	public Form getForm() {
		return mForm;
	}

	/**
	 * Calls onUpdate(boolean) with true as parameter.
	 */
	public void onUpdate() {
		onUpdate(true);
	}

	/**
	 * Refresh, refill and reshow if isCurrent is true.
	 * 
	 * @param isCurrent
	 */
	public void onUpdate(boolean isCurrent) {
		// Both data and fill are invalidated; show runs only for the current screen, and others
		// rebuild on their next show.
		requestRefresh();
		requestRefill();
		if (isCurrent) {
			show();
		}
	}

	/**
	 * @return true if intercepted (the search key).
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean intercepted = false;
		// The search key is consumed by default so it does nothing on a screen unless a subclass
		// handles it.
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			intercepted = true;
		}
		return intercepted;
	}

	/**
	 * @return false anyway.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return false;
	}

	public void onConnectionValidated() {
		/* Overwrite if needed */
	}

	public void onNoConnection() {
		/* Overwrite if needed */
	}

	public void recycle() {
		// requestRefresh first, so that once the views are dropped the data are also reloaded on
		// the next show.
		requestRefresh();
		forcedClearViews();
	}

	/**
	 * @return the mForcedClearOnLeave that is set.
	 */
	public boolean isForcedClearOnLeave() {
		return mForcedClearOnLeave;
	}

	/**
	 * @return the transport animation for the given type, or null
	 */
	public Animation getTransportAnimation(int transportFlag) {
		Animation ret;
		switch (transportFlag) {
		case ANIMATION_TYPE_LEAVE:
			ret = mAnimationLeave;
			break;
		case ANIMATION_TYPE_LEAVE_BACK:
			ret = mAnimationLeaveBack;
			break;
		case ANIMATION_TYPE_ENTER:
			ret = mAnimationEnter;
			break;
		case ANIMATION_TYPE_ENTER_BACK:
			ret = mAnimationEnterBack;
			break;
		default:
			ret = null;
		}
		return ret;
	}

	public void setTransportAnimation(int transportFlag, int resourceId) {
		// The resource is loaded immediately with this screen's context; unknown flags load the
		// animation and then discard it.
		setTransportAnimation(transportFlag, AnimationUtils.loadAnimation(getContext(), resourceId));
	}

	public void setTransportAnimation(int transportFlag, Animation animation) {
		switch (transportFlag) {
		case ANIMATION_TYPE_LEAVE:
			mAnimationLeave = animation;
			break;
		case ANIMATION_TYPE_LEAVE_BACK:
			mAnimationLeaveBack = animation;
			break;
		case ANIMATION_TYPE_ENTER:
			mAnimationEnter = animation;
			break;
		case ANIMATION_TYPE_ENTER_BACK:
			mAnimationEnterBack = animation;
			break;
		default:
			break;
		}
	}

	public void clearTransportAnimations() {
		this.mAnimationLeave = null;
		this.mAnimationLeaveBack = null;
		this.mAnimationEnter = null;
		this.mAnimationEnterBack = null;
		// The "Other" animations are cleared too, although the single-type setters leave them
		// alone.
		this.mAnimationLeaveOther = null;
		this.mAnimationLeaveBackOther = null;
		this.mAnimationEnterOther = null;
		this.mAnimationEnterBackOther = null;
	}

	/**
	 * @return the other transport animation for the given type, or null
	 */
	public Animation getTransportAnimationOther(int transportFlag) {
		Animation ret;
		switch (transportFlag) {
		case ANIMATION_TYPE_LEAVE:
			ret = mAnimationLeaveOther;
			break;
		case ANIMATION_TYPE_LEAVE_BACK:
			ret = mAnimationLeaveBackOther;
			break;
		case ANIMATION_TYPE_ENTER:
			ret = mAnimationEnterOther;
			break;
		case ANIMATION_TYPE_ENTER_BACK:
			ret = mAnimationEnterBackOther;
			break;
		default:
			ret = null;
		}
		return ret;
	}

	public void setTransportAnimationOther(int transportFlag, int resourceId) {
		setTransportAnimationOther(transportFlag, AnimationUtils.loadAnimation(getContext(), resourceId));
	}

	public void setTransportAnimationOther(int transportFlag, Animation animation) {
		switch (transportFlag) {
		case ANIMATION_TYPE_LEAVE:
			mAnimationLeaveOther = animation;
			break;
		case ANIMATION_TYPE_LEAVE_BACK:
			mAnimationLeaveBackOther = animation;
			break;
		case ANIMATION_TYPE_ENTER:
			mAnimationEnterOther = animation;
			break;
		case ANIMATION_TYPE_ENTER_BACK:
			mAnimationEnterBackOther = animation;
			break;
		default:
			break;
		}
	}

	public void scheduleAnimation(Animation animation) {
		mPendingAnimation = animation;
	}

	/**
	 * With no root or no animation, the enter or leave callback runs at once, so callers get
	 * onEnter or onLeave either way.
	 */
	protected void startAnimation(Animation animation, TransitionAnimationListener listener, boolean entering) {
		if (mRoot == null || animation == null) {
			if (entering) {
				onEnter();
			} else {
				onLeave();
			}
		} else {
			if (listener != null) {
				listener.setEntering(entering);
				animation.setAnimationListener(listener);
			}
			mRoot.startAnimation(animation);
		}
	}

	/**
	 * Each screen built with a layout takes the next number from this counter, so template numbers
	 * differ between screens in one process.
	 */
	private static int sNextTemplateNumber = 9999999;

	public final static int ANIMATION_TYPE_LEAVE = 1;
	public final static int ANIMATION_TYPE_LEAVE_BACK = 2;
	public final static int ANIMATION_TYPE_ENTER = 4;
	public final static int ANIMATION_TYPE_ENTER_BACK = 8;

	String mId;
	protected InterfaceScreenActivity mIn;
	protected ViewGroup mRoot;
	protected AbsScreenGroup mParentGroup;
	protected Template mTemplate;
	private Form mForm;
	protected int mLayoutId; /* The id of the xml gui to inflate. */
	protected boolean mFilled; /* Are filled data bound to this AbsScreen ? */
	boolean mTemplateDefined; /* Is the Template defined by this AbsScreen ? */
	protected boolean mForcedClearOnLeave; /*
											 * Must the data, gui and template be
											 * forced cleared when the view is
											 * left?
											 */
	protected boolean mSet; /* Are data bound to this AbsScreen ? */
	ImageLoader mImageLoader; /* ImageLoader used by this AbsScreen */
	protected int mOrientation;

	private boolean mShownBeforeInvalidate;
	Animation mAnimationLeave = null;
	Animation mAnimationLeaveBack = null;
	Animation mAnimationEnter = null;
	Animation mAnimationEnterBack = null;
	Animation mAnimationLeaveOther = null;
	Animation mAnimationLeaveBackOther = null;
	Animation mAnimationEnterOther = null;
	Animation mAnimationEnterBackOther = null;
	private Animation mPendingAnimation = null;

	class TransitionAnimationListener implements Animation.AnimationListener {
		@Override
		public void onAnimationStart(Animation animation) {
			if (mRoot != null && animation.getStartOffset() > 0 && mRoot.getVisibility() == View.GONE) {
				mRoot.setVisibility(View.VISIBLE);
			}
		}

		public void setEntering(boolean entering) {
			mEntering = entering;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			try {
				// The callback is posted rather than run inline, so onEnter or onLeave may tear
				// down views without doing so from inside the animation's own end callback.
				Common.postFromThread(new Runnable() {
					@Override
					public void run() {
						if (mEntering) {
							onEnter();
						} else {
							onLeave();
						}
					}
				});
			} catch (Exception e) {
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		private boolean mEntering;
	};
}
