package ds.framework.screen;

import android.view.animation.Animation;

import ds.framework.datatypes.Transport;

/** Interface for screen navigation, provides a contract that ensures that the
 * internals of screen navigation will function as expected at runtime. Any 
 * implementer of this interface will be an element of screen navigation.
 * 
 */
public interface NavigationInterface {

    /** Adds a new element to the history of this navigation element.
     * 
     * @param historyEntry
     *            The history entry to add
     */
    public void addToHistory(ScreenGroup.HistoryEntry historyEntry);

    /** Requests a history entry to be modified
     *
     * @param transportData
     *            The data that will be used for the modification
     */
    public void changeLastHistoryData(Object transportData);

    /** Requests a history entry current and last transport data to be modified
     *
     * @param transportData
     *            The data that will be used for the modification
     */
    public void changeCurrentTransportData(Object transportData);

    /** Removes the history saved for this navigation element */
    public void clearHistory();

    /** Requests a transport to be forwarded for processing.
     * 
     * @param transport
     *            The transport to forward
     */
    public void forward(Transport transport);

    /** Decisive call to determine whether or not this screen can navigate back
     * to a given destination.
     * 
     * @return the result of the attempt to navigate back
     */
    public boolean goBack();

    /** Determines whether the current or last action navigated back in screen
     * hierarchy.
     *
     * @return <code>true</code> if current step is navigating back.
     */
    public boolean isGoingBack();

    /** Called when this navigation element is entered */
    public void onEnter();

    /** Called to determine whether this navigation element should navigate
     * back to a given destination. Use if you need to check or execute some
     * stuff before running the navigation back.
     * 
     * @return <code>true</code> if this screen confirms the attempt to navigate
     *         back
     */
    public boolean onGoBack();

    /** Called when this navigation element is left */
    public void onLeave();

    /** Called to initiate the processing of a transport object on a screen
     * switch operation.
     * 
     * @param where
     *            indicating the destination screen for this transport by id
     * @param transportData
     *            contained data that is available at destination screen during
     *            the screen switch operation
     * 
     * @return <code>true</code> if this navigation element confirms the switch
     *         operation
     */
    public boolean onTransport(String where, Object transportData);

    /** Removes the last history entry of this screen's history and returns it 
     * so that operations can be performed on the entry if necessary.
     * 
     * @return The last historyEntry set in this screen group.
     */
    public ScreenGroup.HistoryEntry removeLastFromHistory();

    /** Sets a new animation for a specified transport slot
     * 
     * @param type
     *            of transport slot
     * @param animation
     *            to be set to the specified transport slot
     */
    public void setTransportAnimation(int type, Animation animation);

    /** Switches to the specified screen with the given data.
     * 
     * @param where
     *            The id of the screen to switch to
     * @param data
     *            The data for the switch
     */
    public void switchTo(String where, Object data);

    /** Processes the given transport
     * 
     * @param childScreen
     *            The screen the transport comes from
     * @param transport
     *            The transport to process
     */
    public void useTransport(AbsScreen childScreen, Transport transport);
}
