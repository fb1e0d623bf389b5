/*
 * Nullable double holder for binding, starting null, type code 3.
 */
package ds.framework.datatypes;

public class WDouble extends Datatype<Double> {

	public WDouble() {
	}
	
	@Override
	public int getType() {
		return 3;
	}
}
