package ds.framework.screen;

import ds.framework.R;
import ds.framework.app.InterfaceScreenActivity;

/** The No Connection page that will be enabled 
 * when the app can't get Internet connection.
 * 
 */
public class NoConnectionDialogScreen extends Screen {

	/** Creates a new instance of the page
     * @param in {@link InterfaceScreenActivity} that hosts this screen 
     */
    public NoConnectionDialogScreen(InterfaceScreenActivity in) {
        // Uses the framework's fixed no-connection layout.
        super(in, R.layout.x_no_connection);
    }

}
