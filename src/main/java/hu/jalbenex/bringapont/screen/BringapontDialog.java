/*
 * Shows a dialog for a single station picked from a map pin. setBringapont must be called before
 * the inner screen's setData runs. setData looks stations up by the pin's title, uses the first
 * match, and fills in the title, phone, opening hours and service tiles. The Foursquare button
 * shows only when the drawer service's last location is within 1000 m of the station. Closing
 * through that button makes dismissBy call showVenuesList on the opener, which must be a
 * MapTrackScreen.
 */
package hu.jalbenex.bringapont.screen;

import android.content.res.TypedArray;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.maps.OverlayItem;

import ds.framework.Global;
import ds.framework.app.AbsScreenActivity;
import ds.framework.app.InterfaceScreenActivity;
import ds.framework.app.ScreenDialog;
import ds.framework.common.Common;
import ds.framework.data.CursorEntryList;
import ds.framework.datatypes.WBoolean;
import ds.framework.datatypes.WString;
import ds.framework.screen.Screen;
import ds.framework.template.Template;
import ds.framework.template.Template.TItem;

import hu.jalbenex.bringapont.BringaPontDrawerService;
import hu.jalbenex.bringapont.R;
import hu.jalbenex.bringapont.data.FuelStationListLoader;

import org.json.JSONArray;
import org.json.JSONException;

public class BringapontDialog extends ScreenDialog
{
    /**
     * This stays null until setBringapont is called, and setData dereferences it without a check.
     */
    private OverlayItem mItem;

	public BringapontDialog(AbsScreenActivity context)
	{
		super(context, R.style.Theme_Mol_Dialog);
		setCancelable(true);
		setScreen(new BringapontDialogScreen(this));
	
	}
	
	class BringapontDialogScreen extends Screen {
		private FuelStationListLoader.CursorBringapontEntry mEntry;
		private final WString mBringapontTitle = new WString();
		private final WString mOpenAtString = new WString();
		private final WString mPhoneString = new WString();
		private final WBoolean mFoursquareButtonVisible = new WBoolean();
	
		public BringapontDialogScreen(InterfaceScreenActivity in)
		{
			super(in,R.layout.map_bringapont_dialog);
			mForcedClearOnLeave = true;
			
			// Entering fades in and leaving fades out, and the back-navigation pair does the same.
			setTransportAnimation(ANIMATION_TYPE_ENTER,android.R.anim.fade_in);
			setTransportAnimationOther(ANIMATION_TYPE_LEAVE,android.R.anim.fade_out);
			
			setTransportAnimation(ANIMATION_TYPE_LEAVE_BACK,android.R.anim.fade_out);
			setTransportAnimationOther(ANIMATION_TYPE_ENTER_BACK,android.R.anim.fade_in);
		}
		
		@Override
		protected TItem[] defineTemplate()
		{
			return new TItem[]
			       	{
						new TItem(R.id.tv_title,mBringapontTitle),
						new TItem(R.id.tv_open_at,mOpenAtString),
						new TItem(R.id.tv_phone,mPhoneString),
						
						new TItem(R.id.btn_foursquare,mFoursquareButtonVisible,Template.VISIBLE),
						
						new TItem(R.id.btn_foursquare,BringapontDialog.this,Template.ONCLICK_DIALOG_CLOSE)
			       	};
		}
		
		@SuppressWarnings("deprecation")
		@Override
		public void setData() {
			
			FuelStationListLoader bringapontListLoader = new FuelStationListLoader();
			bringapontListLoader.setName(mItem.getTitle());
			CursorEntryList list = bringapontListLoader.loadList();
			// If no station matches the name, only the pin's title is shown.
			if(!list.isEmpty()){
				// When several stations share the pin's title, only the first one loaded is shown.
				mEntry = (FuelStationListLoader.CursorBringapontEntry) list.get(0);
			} else {
				mBringapontTitle.set(mItem.getTitle());
				super.setData();
				return;
			}
			
			mBringapontTitle.set(mEntry.title.get());
			StringBuilder sb = new StringBuilder();
			String sWd  = mEntry.openSWD.get();
		    String sSat = mEntry.openSSAT.get();
		    String sSun = mEntry.openSSUN.get();
		    
		
		    // The hours cases are Saturday only, Saturday and Sunday the same, both different, and
		    // Sunday only. For example, "09:30-12:00" is formatted as "9:30-12".
		    if(sWd != null && !sWd.equals("")) sb.append("H-P ").append(getFormattedHours(sWd)).append(" ");
		    
		    if(sSat != null && !sSat.equals("") && sSun != null && sSun.equals("")){ 
		    	sb.append("Sz ").append(getFormattedHours(sSat));
		    }else if(sSat != null && !sSat.equals("") && sSun != null && !sSun.equals("")) {
		    	if(sSat.equals(sSun)) sb.append("Sz-V ").append(getFormattedHours(sSat));
		    	else sb.append("Sz ").append(getFormattedHours(sSat)).append(" ").append("V ").append(getFormattedHours(sSun));
		    	
		    }else if(sSat != null && sSat.equals("") && sSun != null && !sSun.equals("")){
		    	sb.append("V ").append(getFormattedHours(sSun));
		    }
		    
		    	    
		    mOpenAtString.set(sb.toString());
		    mPhoneString.set(mEntry.phone.get());
		    String services = mEntry.services.get();
			 ViewGroup container = (ViewGroup)findViewById(R.id.container_services);
			 if(services.trim().length() > 0){
				
				 try {
					 
					 JSONArray serviceJSONArray = new JSONArray(services);
					 String[] servicesHUStringResourceArray = getContext().getResources().getStringArray(R.array.service_names_hu);
					 String[] servicesENStringResourceArray = getContext().getResources().getStringArray(R.array.service_names_en);
					 TypedArray serviceIcons = getContext().getResources().obtainTypedArray(R.array.service_icons);
					 int at = 0;
					
					// Each JSON service name picks index y in the English names array, and the
					// Hungarian label and the icon at that same index. Unknown names add nothing.
					for(int i = 0 ; i < serviceJSONArray.length() ; i++){
					 for(int y = 0; y < servicesENStringResourceArray.length ; y++){
							
						 if(servicesENStringResourceArray[y].equals(serviceJSONArray.getString(i))){
							
								View serviceView = inflate(R.layout.bringapont_list_row_service_item, container);
								// The width is half of the screen width after 65 dp is taken off.
								serviceView.getLayoutParams().width = (int)(Global.getScreenWidth() - (65.0f * Global.getDipMultiplier())) / 2;
								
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
					// The TypedArray goes back to the system once all tiles have been built.
					serviceIcons.recycle();
				} catch (JSONException e) {
					// On malformed JSON, any tiles already added are cleared.
					Common.removeAllViewsRec(container);
					e.printStackTrace();
				}
			 }
		    
			 Location myLoc = null; 
			 // Both the service instance and its drawer are checked. If either is missing, myLoc
			 // stays null and the button stays hidden.
			 if(BringaPontDrawerService.getServiceInstance() != null && BringaPontDrawerService.getServiceInstance().getBringaPontDrawer() != null) 
	    		myLoc =  BringaPontDrawerService.getServiceInstance().getBringaPontDrawer().myLocation;
	    	
			 // This Location only serves as the target of distanceTo, so its provider string does
			 // not matter.
			 Location stationLoc = new Location("");
    		 stationLoc.setLatitude(mEntry.gpsLat.get());
    		 stationLoc.setLongitude(mEntry.gpsLng.get());
			 // distanceTo returns metres. For example, a station 800 m away shows the button, and
			 // one 1200 m away does not change it.
			 if(myLoc != null && myLoc.distanceTo(stationLoc) <= 1000) mFoursquareButtonVisible.set(true); 
		   
			super.setData();
		}
	}
	
	public void setBringapont(OverlayItem item) {
		mItem = item;
	}
	
	/**
	 * This makes "HH:MM-HH:MM" shorter, so "07:00-19:15" becomes "7-19:15". It trims one leading
	 * zero from each hour and drops ":00".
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
	
	
	@Override
	public void dismissBy(Object by)
	{
		// The dismissal runs first, and then the action is chosen from the id of the View that
		// caused it. Any other id does nothing more.
		super.dismissBy(by);
		
		switch (((View)by).getId())
		{
			case R.id.btn_foursquare:
				((MapTrackScreen)getOpener()).showVenuesList();
			break;
			
			default:
			break;
		}
	}
	

	

}
