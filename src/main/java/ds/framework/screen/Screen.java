package ds.framework.screen;

import android.view.View;

import ds.framework.Global;
import ds.framework.app.AbsScreenActivity;
import ds.framework.app.InterfaceScreenActivity;
import ds.framework.app.NoConnectionDialog;
import ds.framework.app.ScreenDialog;
import ds.framework.datatypes.Transport;

/** Common class for all screen-instances implementing {@link NavigationInterface}.
 * Navigation and history calls are relayed to the parent {@link ScreenGroup}.
 *  
 */
public class Screen extends AbsScreen implements
        NavigationInterface {

    /*
     * ########## FIELDS ##########
     */

    /**
     * Dialog shown while there is no connection
     */
    private NoConnectionDialog mNoConnectionDialog;

    /** Parent screen of this screen */
    protected Screen mParent;

    /*
     * ########## CONSTRUCTOR ##########
     */
    /** Creates a new screen at runtime from the passed in layout and stores the 
     * given activity for runtime use.
     * 
     * @param in
     *            Activity to attach this screen to
     * @param resId
     *            Resource id of the layout to be inflated to runtime view
     */
    public Screen(InterfaceScreenActivity in, int resId) {
        super(in, resId);
    }

    /*
     * ########## NAVIGATIONINFO ##########
     */

    /** Sets the parent screen of this screen
     * 
     * @param parent
     *            instance of this screen's parent screen
     */
    public void setParent(Screen parent) {
        mParent = parent;
    }

    /** Gets the parent screen of this screen
     * 
     * @return instance of this screen's parent screen
     */
    public Screen getParent() {
        return mParent;
    }

    /*
     * ########## GROUPED SCREEN METHODS ##########
     */

    /** Sets this screen's parent group to the instance passed in
     * 
     * @param screenGroup
     * 					the parent group of this screen
     */
    @Override
    public void setParentGroup(AbsScreenGroup screenGroup) {
        mParentGroup = screenGroup;
    }

    /** Sets this screen's parent group and the id of this screen
     *  
     * @param screenGroup
     *            the parent group of this screen
     * @param key
     *            the id of this screen within the parent group
     */
    @Override
    public void setParentGroup(AbsScreenGroup screenGroup, String key) {
        setParentGroup(screenGroup);
        setId(key);
    }

    /** Returns the group of this instance
     * 
     * @return The {@link ScreenGroup} that contains this instance
     */
    @Override
    public ScreenGroup getParentGroup() {
        // Callers rely on the parent group being a ScreenGroup; any other AbsScreenGroup makes
        // this cast throw.
        return (ScreenGroup)mParentGroup;
    }

    /** Call on enter before any onEnter methods are called */
    @Override
    public void enter() {
        // The locale is applied before the loader resumes and any onEnter code runs.
        Global.settings.forceLocale();
        if (mImageLoader != null)
            mImageLoader.resume();
        super.enter();
    }

    /**
     * Calls onEnter on the parent group of this screen, 
     */
    @Override
    public void onEnter() {
        super.onEnter();
        if (getParentGroup() != null)
            getParentGroup().onEnter(this);
    }

    /** On leave, call before onLeave is called */
    @Override
    public void leave() {
        // Image loading is interrupted before the leave callbacks run.
        if (mImageLoader != null)
            mImageLoader.requestInterrupt();

        super.leave();
    }

    /**
     * Calls onLeave on the parent group of this screen, 
     */
    @Override
    public void onLeave() {
        super.onLeave();
        if (getParentGroup() != null)
            getParentGroup().onLeave(this);
    }

    /*
     * ########## GENERIC NAVIGATION METHODS ##########
     */

    @Override
    public void switchTo(String screenId, Object data) {
        ((ScreenGroup) mParentGroup).switchTo(screenId, data);
    }

    public void transport(String where, Object data) {
        transport(new Transport(where, data));
    }

    public void transport(Transport transport) {
        useTransport(this, transport);
    }

    /** Request at the nearest screen group to process this transport. */
    @Override
    public void forward(Transport transport) {
        ((ScreenGroup)mParentGroup).forward(transport);
    }

    /** Process the transport by the nearest instance that is a screengroup
     *  <p>
     *  If you don't have a screen group, you must be a dialog, so forward it to
     *  the dialog-opener
     * </p>
     * 
     * @param transport
     *            - the transport object
     */
    @Override
    public void useTransport(AbsScreen childScreen, Transport transport) {
        // A screen without a group hosted in a ScreenDialog passes the transport to the group of
        // the screen that opened the dialog. The group handles it before the dialog is dismissed.
        if (mParentGroup == null && mIn instanceof ScreenDialog) {
            // dismiss dialog to forward
            ScreenDialog dlg = (ScreenDialog)mIn;
            ScreenGroup parentGroup = (ScreenGroup)dlg.getOpener().
            		getParentGroup();
            parentGroup.useTransport(childScreen, transport);
            dlg.dismissBy(transport);
        } else {
            ((ScreenGroup)mParentGroup).useTransport(childScreen,
                    transport);
        }
    }

    @Override
    public boolean onTransport(String where, Object data) {
        return true;
    }

    @Override
    public boolean onGoBack() {
        return true;
    }

    @Override
    public boolean goBack() {
        return goBack(1);
    }

    /** Goes back a certain amount of steps
     * 
     * @param steps to go back
     * @return success of the step
     */
    public boolean goBack(int steps) {
        // If onGoBack refuses, true is still returned so no further back handling happens. Without
        // a parent group the result is false.
        return !onGoBack() ? true : mParentGroup != null ? ((ScreenGroup)mParentGroup)
                .goBack(steps) : false;
    }

    @Override
    public boolean isGoingBack() {
        return ((ScreenGroup)mParentGroup).isGoingBack();
    }

    @Override
    public void onConnectionValidated() {
        // The dialog is closed before the screen refreshes with the connection back.
        resetConnectionDialog();
        refresh();
    }

    @Override
    public void onNoConnection() {
        // let the no connection dialog appear if this screen is visible
        if (mRoot != null && mRoot.getVisibility() == View.VISIBLE && mNoConnectionDialog == null) {
            // The dialog is created once at most; it is only shown while this screen's root is
            // visible. resetConnectionDialog clears it so a later loss can show a new one.
            mNoConnectionDialog = new NoConnectionDialog((AbsScreenActivity) mIn);
            mNoConnectionDialog.show();
        }
    }

    /** Reset the Connection dialog */
    public void resetConnectionDialog() {
        if (mNoConnectionDialog != null) {
            if (mNoConnectionDialog.isShowing())
                mNoConnectionDialog.dismiss();
            mNoConnectionDialog = null;
        }
    }

    /*
     * ########## GENERIC HISTORY METHODS ##########
     */

    /** Removes the last history entry of this screen's history and returns it so
     * that operations can be performed on the entry if necessary.
     * 
     * @return The last historyEntry set in this screen group.
     */
    @Override
    public ScreenGroup.HistoryEntry removeLastFromHistory() {
        return ((ScreenGroup) mParentGroup).removeLastFromHistory();
    }

    @Override
    public void clearHistory() {
        ((ScreenGroup) mParentGroup).clearHistory();
    }

    @Override
    public void addToHistory(ScreenGroup.HistoryEntry historyEntry) {
        ((ScreenGroup) mParentGroup).addToHistory(historyEntry);
    }

    @Override
    public void changeLastHistoryData(Object transportData) {
        ((ScreenGroup) mParentGroup).changeLastHistoryData(transportData);
    }

    @Override
    public void changeCurrentTransportData(Object transportData) {
        ((ScreenGroup) mParentGroup).changeCurrentTransportData(transportData);
    }

}
