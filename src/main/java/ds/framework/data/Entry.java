/*
 * Base for records whose named Datatype fields sit in a map keyed by column or JSON key. getFields
 * fills the map lazily through defineFields, which subclasses implement with addField or
 * addFields. recycle clears the map, so the next getFields call defines the fields again.
 */
package ds.framework.data;

import ds.framework.datatypes.Datatype;

import java.util.HashMap;

public abstract class Entry {

	public abstract void fill();
	
	private final HashMap<String, Datatype<?>> mFields = new HashMap<String, Datatype<?>>();
	
	public static class Field {
		String key;
		Datatype<?> value;
		
		public Field(String key, Datatype<?> field) {
			this.key = key;
			value = field;
		}
	}
	
	public void addField(Field field) {
		// A duplicate key replaces the earlier field.
		mFields.put(field.key, field.value);
	}
	public void addFields(Field ... fields) {	
		for(Field field : fields) {
			mFields.put(field.key, field.value);
		}
	}
	
    public HashMap<String, Datatype<?>> getFields() {
    	// If defineFields adds nothing, it runs again on every call.
    	if(mFields.size() == 0) {
    		defineFields();
    	}
    	return mFields;
    }	
    
    public void recycle() {
    	mFields.clear();
    }
    
    public abstract void defineFields();
   
}
