package hu.jalbenex.bringapont.screen;

/**
 * A screen that keeps an action waiting for a login; LoginDialog calls actOnJob when it closes,
 * whether the login succeeded or was cancelled.
 */
public interface WithJobInterface
{
	/**
	 * Called whether the login succeeded or was cancelled, so check the user's login state before
	 * doing the waiting job.
	 */
	public void actOnJob();
}
