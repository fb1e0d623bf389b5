/*
 * Fills an entry from a JSONObject: each declared field reads the value under its key according to
 * the holder's type code. Afterwards the field map and the JSON reference are released.
 */
package ds.framework.data;

import ds.framework.datatypes.Datatype;
import ds.framework.datatypes.WInteger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JSONEntry extends Entry {
	
	public final WInteger id = new WInteger();
	
	protected JSONObject mDataJSON;

    public void fillFromJSON(JSONObject values) {
    	mDataJSON = values;
    	fill();
    }

	@Override
	public void fill() {
		HashMap<String, Datatype<?>> fields = getFields();
		
		for(Map.Entry<String,Datatype<?>> field : fields.entrySet()) {
			String fieldKey = field.getKey();
			Datatype<?> holder = field.getValue();
			fillHolderFromJSON(holder, fieldKey);
		}
	
		recycle();
	}
	
	protected void fillHolderFromJSON(Datatype<?> holder, String key) {
		
		// type codes: 0 int, 2 boolean, anything else string; missing keys are skipped
		try {
			// A missing key or a value that cannot be converted throws JSONException, which is
			// caught, so the holder keeps its earlier value.
			switch (holder.getType()) {
			case 0 :
				((Datatype<Integer>)holder).set(mDataJSON.getInt(key));
				break;
			case 2 :
				((Datatype<Boolean>)holder).set(mDataJSON.getBoolean(key));
				break;
			default :
				((Datatype<String>)holder).set(mDataJSON.getString(key));
			}
		} catch(JSONException ex) { }
	}
	
	@Override
	public void recycle() {
		super.recycle();
		
		// The holders keep their values; only the JSON reference and the field map are released.
		mDataJSON = null;
	}

}
