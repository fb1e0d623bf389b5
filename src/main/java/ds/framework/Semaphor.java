package ds.framework;

/**
 * Use this class as a semaphor to synchronize other classes
 * 
 *
 */
public class Semaphor {
	
	/**
	 * Use this to synchronize DB access. Bad things might happen
	 * to the shared Cursor object if several threads access the DB
	 */
	public static final Object DBSemaphor = new Object();
	
}
