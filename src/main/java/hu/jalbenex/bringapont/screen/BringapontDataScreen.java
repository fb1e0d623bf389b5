/*
 * Shows the detail tab for one fuel station entry that arrives through onTransport. onTransport
 * stores the entry, wraps it in a one-element list for the map button, and asks for a template
 * reset and a refresh. setData then builds an opening-hours summary and adds one icon-and-label
 * tile for each known service in the entry's JSON service list. When the screen is built with
 * isRelatedInfoNeeded, setData also loads the trips related to the station into the adapter.
 * defineTemplate reads mEntry's fields directly, so an entry must have been transported before the
 * template is built.
 */
package hu.jalbenex.bringapont.screen;

import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;

import ds.framework.Global;
import ds.framework.app.InterfaceScreenActivity;
import ds.framework.common.Common;
import ds.framework.data.CursorEntry;
import ds.framework.data.CursorEntryList;
import ds.framework.datatypes.Transport;
import ds.framework.datatypes.WBoolean;
import ds.framework.datatypes.WString;
import ds.framework.screen.AbsScreen;
import ds.framework.screen.TabbedSubScreen;
import ds.framework.template.Template;
import ds.framework.template.Template.TItem;
import ds.framework.widget.TemplateListAdapter;

import hu.jalbenex.bringapont.R;
import hu.jalbenex.bringapont.data.AbsTripListLoader;
import hu.jalbenex.bringapont.data.FuelStationListLoader;
import hu.jalbenex.bringapont.data.RelatedBringapontTripsListLoader;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class BringapontDataScreen extends TabbedSubScreen.TabScreen
{ 
	/**
	 * This is fixed at construction. When it is false, mAdapter is null and setData never touches
	 * it.
	 */
	private final boolean isRelatedInfoNeeded;
	ArrayList<CursorEntry> mItems;
	private final RelatedBringapontTripAdapter mAdapter;
	FuelStationListLoader.CursorBringapontEntry  mEntry;
	/**
	 * setData sets this to list.isEmpty(), or to true when related trips are not wanted. The
	 * connected-trips container is bound to it with Template.GONE.
	 */
	private WBoolean mRelatedTripsVisible = new WBoolean();
	private final WString mOpenAtString = new WString();
	
	public BringapontDataScreen(InterfaceScreenActivity in,boolean isRelatedInfoNeeded)
	{
		super(in, R.layout.bringapont_data);
		this.isRelatedInfoNeeded = isRelatedInfoNeeded;
		
		if(isRelatedInfoNeeded)
			mAdapter = new RelatedBringapontTripAdapter(this);
		else
			mAdapter = null;
		
		mForcedClearOnLeave = true;
	}

	protected TItem[] defineTemplate()
	{
		return new TItem[]
		{
				new TItem(R.id.lv_list,mAdapter),
				new TItem(R.id.tv_title,mEntry.title),
				new TItem(R.id.tv_phone,mEntry.phone),
				new TItem(R.id.tv_open_at,mOpenAtString),
				new TItem(R.id.btn_map,new Transport("bringapont_map",mItems)),
				new TItem(R.id.container_connected_trips,mRelatedTripsVisible,Template.GONE)
		};
		
	}
	
	
	@Override
	public boolean onTransport(final String from, final Object data)
	{
		// Only a CursorBringapontEntry replaces the current entry. Any other payload just goes on
		// to super.
		if(data != null && data instanceof FuelStationListLoader.CursorBringapontEntry){
			mEntry =(FuelStationListLoader.CursorBringapontEntry) data;
			mItems = new ArrayList<CursorEntry>();
			mItems.add(mEntry);
			// A template reset is needed because defineTemplate captured the old entry's field
			// objects.
			requestTemplateReset();
			requestRefresh();
		}
		
		return super.onTransport(from, data);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void setData()
	{
		
		StringBuilder sb = new StringBuilder();
		String sWd  = mEntry.openSWD.get();
	    String sSat = mEntry.openSSAT.get();
	    String sSun = mEntry.openSSUN.get();
	    
	    // For example, sWd "08:00-18:30" appends "H-P 8-18:30 ".
	    if(sWd != null && !sWd.equals("")) sb.append("H-P ").append(getFormattedHours(sWd)).append(" ");
	    
	    // There are three cases. Saturday alone gives "Sz …". Saturday and Sunday with the same
	    // hours give "Sz-V …", and with different hours give "Sz … V …". Sunday alone gives "V …".
	    if(sSat != null && !sSat.equals("") && sSun != null && sSun.equals("")){ 
	    	sb.append("Sz ").append(getFormattedHours(sSat));
	    }else if(sSat != null && !sSat.equals("") && sSun != null && !sSun.equals("")) {
	    	if(sSat.equals(sSun)) sb.append("Sz-V ").append(getFormattedHours(sSat));
	    	else sb.append("Sz ").append(getFormattedHours(sSat)).append(" ").append("V ").append(getFormattedHours(sSun));
	    	
	    }else if(sSat != null && sSat.equals("") && sSun != null && !sSun.equals("")){
	    	sb.append("V ").append(getFormattedHours(sSun));
	    }
				    
	    mOpenAtString.set(sb.toString());

		 String services = mEntry.services.get();
		 ViewGroup container = (ViewGroup)findViewById(R.id.container_services);
		 if(services.trim().length() > 0){
			
			 try {
				 
				 JSONArray serviceJSONArray = new JSONArray(services);
				 String[] servicesHUStringResourceArray = getContext().getResources().getStringArray(R.array.service_names_hu);
				 String[] servicesENStringResourceArray = getContext().getResources().getStringArray(R.array.service_names_en);
				 TypedArray serviceIcons = getContext().getResources().obtainTypedArray(R.array.service_icons);
				 int at = 0;
				
				// Each JSON name is matched against the English names array. The matching index y
				// then picks the Hungarian label and the icon, so all three resource arrays must
				// keep the same order. Names with no match add no tile.
				for(int i = 0 ; i < serviceJSONArray.length() ; i++){
				 for(int y = 0; y < servicesENStringResourceArray.length ; y++){
						
					 if(servicesENStringResourceArray[y].equals(serviceJSONArray.getString(i))){
						
						 	
						 	View serviceView = inflate(R.layout.bringapont_list_row_service_item, container);
						 	// The tile width is half of what is left after 65 dp. For example, a
						 	// 720 px screen with a multiplier of 2 gives (720 - 130) / 2 = 295 px.
						 	serviceView.getLayoutParams().width = (int)(Global.getScreenWidth() - (65.0f * Global.getDipMultiplier())) / 2;
						 	
							// Each tile's template gets its own id: 0x1100 plus the number of
							// tiles added so far.
							Template template = new Template(this,0x1100+at);
							template.setRoot(serviceView);
							
							template.setItems(new TItem[]
							 {
								 new TItem(R.id.iv_icon,serviceIcons.getResourceId(y, 0)),
								 new TItem(R.id.tv_service,servicesHUStringResourceArray[y]),
										
								 
							 }
							);
							
							template.fill();
							container.addView(serviceView);
							at++;
						} 
					}
				}
				serviceIcons.recycle();
			} catch (JSONException e) {
				// If the JSON is malformed, any tiles added before the error are removed.
				Common.removeAllViewsRec(container);
				e.printStackTrace();
			}
		 }
		 
		if(isRelatedInfoNeeded)
		{
			 //connected trips
			 RelatedBringapontTripsListLoader tripLoader = new RelatedBringapontTripsListLoader();
			 tripLoader.setFuelStationID(mEntry.id.get());
			 CursorEntryList list = tripLoader.loadList();
			 mRelatedTripsVisible.set(list.isEmpty());
			 mAdapter.setItems(list);
		}
		else
			mRelatedTripsVisible.set(true);
		
		super.setData();
	}
	
	@Override
	public void fill()
	{		
		
		super.fill();
	}
	
	/**
	 * This turns "HH:MM-HH:MM" into a shorter form. It drops one leading zero from each hour and
	 * drops the minutes when they are "00", so "08:00-17:30" becomes "8-17:30". Each half needs a
	 * colon and the range needs a dash, or the array indexing throws.
	 */
	private String getFormattedHours(String oldHours){
		String[] tmp1 = oldHours.split("-");
		StringBuilder sb = new StringBuilder();
		String[] tmp2 = tmp1[0].split(":");
		if(tmp2[0].startsWith("0")) tmp2[0] = tmp2[0].substring(1);
		if(tmp2[1].equals("00")){
			sb.append(tmp2[0]);
		}else{
			sb.append(tmp2[0]).append(":").append(tmp2[1]);
		}
		
		sb.append("-");
		tmp2 = tmp1[1].split(":");
		if(tmp2[0].startsWith("0")) tmp2[0] = tmp2[0].substring(1);
		if(tmp2[1].equals("00")){
			sb.append(tmp2[0]);
		}else{
			sb.append(tmp2[0]).append(":").append(tmp2[1]);
		}
		return sb.toString();
	}
	
	class RelatedBringapontTripAdapter extends TemplateListAdapter<CursorEntry>
	{

		public RelatedBringapontTripAdapter(AbsScreen in)
		{
			super(in, R.layout.trip_list_row);
		}

		@Override
		protected TItem[] defineRowTemplate(CursorEntry r, int position)
		{
			AbsTripListLoader.CursorTripEntry row =(AbsTripListLoader.CursorTripEntry) r;
			String sender = null;
			try {
				// The text is upper-cased with the Hungarian locale. Any exception, such as a
				// missing value, leaves sender null, and the same goes for type below.
				sender = row.sender.get().toUpperCase(new Locale("hu"));
			}catch(Exception e){ }
			String type = null;
			try {
				type = row.type.get().toUpperCase(new Locale("hu"));
			}catch(Exception e){ }
			
			return new TItem[]
			{
					new TItem(R.id.tv_title,row.title),
					new TItem(R.id.tv_sender,sender),
					new TItem(R.id.tv_trip_rating,row.rating),
					new TItem(R.id.tv_trip_type,type),
					new TItem(R.id.tv_altitude_diff,row.altitudeDiff),
					new TItem(R.id.tv_distance,Common.formatNumber(row.distance.get(), 1),Template.TEXT),
					new TItem(R.id.container_header,row.header,Template.VISIBLE),
					new TItem(R.id.tv_header,row.header),
					new TItem(0,new Transport("trip_data",row))
			};
		}
	
		
	}
	
}
