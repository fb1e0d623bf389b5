package ds.framework.datatypes;

/**
 * A navigation message: the id of the screen to switch to and the data it receives.
 */
public class Transport {
	
	public String to;
	/**
	 * Stays null when the target screen needs no data.
	 */
	public Object data;
	
	public Transport(String to) {
		this.to = to;
	}
	
	public Transport(String to, Object data) {
		this.to = to;
		this.data = data;
	}
}
