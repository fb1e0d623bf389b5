/*
 * Supplies a fixed array of seven strings, built anew on each call, so a caller may change the
 * returned array without affecting later calls.
 */
package hu.jalbenex.bringapont.vos;

public class Regions {

	public static String[] getAll() {
		return new String[] {
			"K\u0102\u00b6z\u0102\u00a9p-Magyarorsz\u0102\u02c7g",
			"\u0102\u2030szak-Magyarorsz\u0102\u02c7g",
			"\u0102\u2030szak-Alf\u0102\u00b6ld",
			"D\u0102\u00a9l-Alf\u0102\u00b6ld",
			"D\u0102\u00a9l-Dun\u0102\u02c7nt\u0102\u015fl",
			"Nyugat-Dun\u0102\u02c7nt\u0102\u015fl",
			"K\u0102\u00b6z\u0102\u00a9p-Dun\u0102\u02c7nt\u0102\u015fl" };
	}
}
