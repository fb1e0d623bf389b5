package ds.framework.screen;

import ds.framework.app.InterfaceScreenActivity;

/** A replacement is a screen substitute or screen inlay. There can only be 
 * one replacement screen active per group at a time; while it is shown, the 
 * group's current screen is hidden.
 * 
 */
public class Replacement extends AbsScreen {

    /** Creates a new replacement screen of the specified layout and with the
     * specified in.
     * @param in of this screen
     * @param layoutResId of this screen */
    public Replacement(InterfaceScreenActivity in, int layoutResId) {
        // Shown by its group in place of the current screen through showReplacement.
        super(in, layoutResId);
    }

    /*
     * ########## GENERIC REPLACEMENT METHODS ##########
     */

    /** A replacement has no replacement of its own to forget */
    @Override
    public void forgetReplacement() {

    }

}
