/*
 * Typed ArrayList of cursor entries that list loaders fill with one element per row.
 */
package ds.framework.data;

import java.util.ArrayList;

public class CursorEntryList extends ArrayList<CursorEntry> {
	private static final long serialVersionUID = -749077640946593658L;

}
