/*
 * Loads advice rows into CursorAdviceEntry objects. The list query takes the whole advice table.
 * load refills one entry and derives a display date from its two timestamps.
 */
package hu.jalbenex.bringapont.data;

import ds.framework.data.CursorEntry;
import ds.framework.data.CursorEntryListLoader;
import ds.framework.data.CursorEntryLoader;
import ds.framework.datatypes.WString;
import ds.framework.db.TableSelect;

public class AdviceListLoader extends CursorEntryListLoader {
	
	public static class CursorAdviceEntry extends CursorEntry {
		public final WString title = new WString();
		public final WString lead = new WString();
		public final WString content = new WString();
		public final WString image = new WString();
		public final WString updateDate = new WString();
		public final WString createDate = new WString();
		public final WString date = new WString();

		public boolean isEntry = false;

		@Override
		public void defineFields() {
			addFields(new Field("id", id),
					new Field("title", title),
					new Field("lead", lead),
					new Field("image", image),
					new Field("content", content),
					new Field("updatedate", updateDate),
					new Field("createdate", createDate)
				);
		}

		/**
		 * After loading, a stored "null" image is cleared, and date gets the later of updatedate
		 * and createdate. The two are compared as strings, which orders same-format
		 * yyyy-MM-ddTHH:mm:ss values in time order.
		 */
		public void load() {
			isEntry = true;
			new AdviceEntryLoader().loadEntry(this);
			// The literal text "null" in image is treated as no image.
			if(image.equals("null")) {
				image.reset();
			}
			//a ket datum kozul a frissebb kerul a date mezobe
			if(updateDate.get().compareTo(createDate.get()) > 0) {
				date.set(updateDate.get());
			} else {
				date.set(createDate.get());
			}
			// Needs at least 16 characters, or substring throws. A value shaped
			// yyyy-MM-ddTHH:mm:ss becomes yyyy-MM-dd HH:mm.
			String help = date.get().replace("T"," ").substring(0,16);	//"yyyy-MM-dd HH:mm" alakra vagas
			date.set(help);
			isEntry = false;
		}
				
		class AdviceEntryLoader extends CursorEntryLoader {
			protected TableSelect createBaseQuery() {
				return new TableSelect("advice");
			}
		}
		
	}
	
	public AdviceListLoader() {
		super();
	}

	@Override
	public TableSelect createBaseQuery() {
		return new TableSelect("advice");
	}

	@Override
	public CursorAdviceEntry getRowEntry() {
		return new CursorAdviceEntry();
	}
	
}
