/*
 * Shows the detail page of one sight. A sight entry arrives through onTransport, which stores it
 * and asks for a template reset and a refresh. setData then picks an image size, builds the
 * coordinate text and starts SightLoader on a BackgroundThread. The loader fetches, by the sight's
 * id, the related trips (only when requested) and six category lists: museum, monument, natural,
 * church, accommodation and hospitality. When it finishes or fails, sightLoaded turns those lists
 * into the WBoolean flags and WString texts that defineTemplate bound to the layout, then calls
 * refill.
 */
package hu.jalbenex.bringapont.screen;

import ds.framework.Global;
import ds.framework.app.InterfaceScreenActivity;
import ds.framework.common.Common;
import ds.framework.data.CursorEntry;
import ds.framework.data.CursorEntryList;
import ds.framework.datatypes.Transport;
import ds.framework.datatypes.WBoolean;
import ds.framework.datatypes.WString;
import ds.framework.io.BackgroundThread;
import ds.framework.screen.AbsScreen;
import ds.framework.screen.Screen;
import ds.framework.template.Template;
import ds.framework.widget.LaizyImage;
import ds.framework.widget.TemplateListAdapter;

import hu.jalbenex.bringapont.R;
import hu.jalbenex.bringapont.data.AbsTripListLoader;
import hu.jalbenex.bringapont.data.RelatedTripListLoader;
import hu.jalbenex.bringapont.data.ServiceAccommodationLoader;
import hu.jalbenex.bringapont.data.ServiceHospitalityLoader;
import hu.jalbenex.bringapont.data.SightChurchListLoader;
import hu.jalbenex.bringapont.data.SightListLoader;
import hu.jalbenex.bringapont.data.SightMonumentListLoader;
import hu.jalbenex.bringapont.data.SightMuseumListLoader;
import hu.jalbenex.bringapont.data.SightNaturalListLoader;

import java.util.Locale;

/**
 * SightDataScreen class.
 * 
 *         Shows the details of a sight, loaded per section:
 *         CursorTripEntry --> RelatedTrip,
 *         CursorSightMuseumEntry --> Museum,
 *         CursorSightMonumentEntry --> Monument
 *         CursorSightChurchEntry --> Church
 *         CursorSightNaturalEntry --> Natural
 *         CursorServiceAccommodationEntry --> Accommodation
 *         CursorServiceHospitalityEntry --> Hospitality
 * 
 */
public class SightDataScreen extends Screen {
	
	// 
	// private fields
	//
	private CursorEntryList mTripList;
	/**
	 * Category results written by SightLoader.runCycle and read only by sightLoaded. Each is
	 * replaced whole on every load, never merged.
	 */
	private CursorEntryList mMuseumList;
	private CursorEntryList mMonumentList;
	private CursorEntryList mNaturalList;
	private CursorEntryList mChurchList;
	private CursorEntryList mAccommodationList;
	private CursorEntryList mHospitalityList;
	/**
	 * Coordinate line shown under the title: the settlement, then latitude and longitude each cut
	 * to at most six characters. Built in setData.
	 */
	private final WString mCoordinates = new WString();
	/**
	 * URL handed to the LaizyImage on iv_image. setData chooses one of the entry's three image
	 * sizes from the content width.
	 */
	private final WString mLaizyImageUrl = new WString();

	/**
	 * The sight being shown, set only by onTransport. defineTemplate, setData and the loader all
	 * dereference it, so it must be set before any of them runs.
	 */
	private SightListLoader.CursorSightEntry mEntry;

	/**
	 * Related to Museum visibility
	 */
	private final WBoolean mMapButtonVisible = new WBoolean();
	/**
	 * The museum section uses one flag per row plus mMuseumVisible for the section block.
	 * sightLoaded sets that block flag only when a description, admission or visitability value
	 * exists, not for opening hours or phone.
	 */
	private final WBoolean mMuseumSeparatorLineVisible = new WBoolean();
	private final WBoolean mMuseumVisible = new WBoolean();
	private final WBoolean mMuseumOpenVisible = new WBoolean();
	private final WBoolean mMuseumPhoneVisible = new WBoolean();
	private final WBoolean mMuseumDescriptionVisible = new WBoolean();
	private final WBoolean mMuseumAdmissionVisible = new WBoolean();
	private final WBoolean mMuseumVisitabilityVisible = new WBoolean();
	/**
	 * True only when related trips were requested and the loaded trip list is not empty; this
	 * controls container_connected_trips.
	 */
	private final WBoolean mRelatedTripsVisible = new WBoolean();
	
	/**
	 * Texts for the museum rows. sightLoaded never clears them, so a value from an earlier sight
	 * can remain, but its row flag is reset to false first and stays hidden unless a new value
	 * arrives.
	 */
	private final WString mMuseumOpenAt = new WString();
	private final WString mMuseumPhone = new WString();
	private final WString mMuseumDescription = new WString();
	private final WString mMuseumAdmission = new WString();
	private final WString mMuseumVisitability = new WString();
	
	/**
	 * Related to Monument visibility
	 */
	private final WBoolean mMonumentSeparatorLineVisible = new WBoolean();
	private final WBoolean mMonumentVisible = new WBoolean();
	private final WBoolean mMonumentOpenVisible = new WBoolean();
	private final WBoolean mMonumentPhoneVisible = new WBoolean();
	private final WBoolean mMonumentDescriptionVisible = new WBoolean();
	private final WBoolean mMonumentAdmissionVisible = new WBoolean();
	private final WBoolean mMonumentVisitabilityVisible = new WBoolean();
	
	private final WString mMonumentOpenAt = new WString();
	private final WString mMonumentPhone = new WString();
	private final WString mMonumentDescription = new WString();
	private final WString mMonumentAdmission = new WString();
	private final WString mMonumentVisitability = new WString();
	
	/**
	 * Related to Natural visibility
	 */
	private final WBoolean mNaturalSeparatorLineVisible = new WBoolean();
	private final WBoolean mNaturalVisible = new WBoolean();
	private final WBoolean mNaturalOpenVisible = new WBoolean();
	private final WBoolean mNaturalPhoneVisible = new WBoolean();
	private final WBoolean mNaturalDescriptionVisible = new WBoolean();
	private final WBoolean mNaturalAdmissionVisible = new WBoolean();
	private final WBoolean mNaturalVisitabilityVisible = new WBoolean();
	
	private final WString mNaturalOpenAt = new WString();
	private final WString mNaturalPhone = new WString();
	private final WString mNaturalDescription = new WString();
	private final WString mNaturalAdmission = new WString();
	private final WString mNaturalVisitability = new WString();
	/**
	 * Related to Church visibility
	 */
	private final WBoolean mChurchSeparatorLineVisible = new WBoolean();
	private final WBoolean mChurchVisible = new WBoolean();
	private final WBoolean mChurchOpenVisible = new WBoolean();
	private final WBoolean mChurchPhoneVisible = new WBoolean();
	private final WBoolean mChurchDescriptionVisible = new WBoolean();
	private final WBoolean mChurchAdmissionVisible = new WBoolean();
	private final WBoolean mChurchVisitabilityVisible = new WBoolean();
	
	private final WString mChurchOpenAt = new WString();
	private final WString mChurchPhone = new WString();
	private final WString mChurchDescription = new WString();
	private final WString mChurchAdmission = new WString();
	private final WString mChurchVisitability = new WString();
	/**
	 * Related to Accommodation visibility
	 */
	private final WBoolean mAccommodationSeparatorLineVisible = new WBoolean();
	private final WBoolean mAccommodationVisible = new WBoolean();
	private final WBoolean mAccommodationOpenVisible = new WBoolean();
	private final WBoolean mAccommodationPhoneVisible = new WBoolean();
	private final WBoolean mAccommodationDescriptionVisible = new WBoolean();
	
	private final WString mAccommodationOpenAt = new WString();
	private final WString mAccommodationPhone = new WString();
	private final WString mAccommodationDescription = new WString();
	/**
	 * Related to Hospitality visibility
	 */
	private final WBoolean mHospitalitySeparatorLineVisible = new WBoolean();
	private final WBoolean mHospitalityVisible = new WBoolean();
	private final WBoolean mHospitalityOpenVisible = new WBoolean();
	private final WBoolean mHospitalityPhoneVisible = new WBoolean();
	private final WBoolean mHospitalityDescriptionVisible = new WBoolean();
	
	private final WString mHospitalityOpenAt = new WString();
	private final WString mHospitalityPhone = new WString();
	private final WString mHospitalityDescription = new WString();
	
	/**
	 * Copied into mMapButtonVisible on every setData call, so the map button container follows
	 * this constructor flag.
	 */
	private final boolean mIsDialogScreen;
	/**
	 * Decides whether SightLoader queries related trips and whether sightLoaded fills the adapter.
	 * When false, mTripList is never assigned by this class.
	 */
	private final boolean isRelatedInfoNeeded;
	/**
	 * One loader instance per screen; setData restarts it each time data is set.
	 */
	private final SightLoader mLoader;
	/**
	 * Null when related info is not needed; the template still passes it to the lv_list item in
	 * that case.
	 */
	private final RelatedSightTripAdapter mAdapter;
	
	/**
	 * Constructor
	 * @param in
	 * @param isDialogScreen shows the map button when true
	 * @param relatedInfoNeeded loads and lists the related trips when true
	 */
	public SightDataScreen(InterfaceScreenActivity in, boolean isDialogScreen, boolean relatedInfoNeeded) {
		super(in, R.layout.sight_data);
		mIsDialogScreen = isDialogScreen;
		isRelatedInfoNeeded = relatedInfoNeeded;
		mLoader = new SightLoader();
		// The adapter exists only with related info because sightLoaded calls mAdapter.setItems
		// only on that same branch.
		if(isRelatedInfoNeeded)
			mAdapter = new RelatedSightTripAdapter(this);
		else
			mAdapter = null;
		mForcedClearOnLeave = true;
	}

	@Override
	protected Template.TItem[] defineTemplate() {
		// Builds the bindings from mEntry directly (title text and the map button's "sight_map"
		// transport), so mEntry must already be set. The map container uses Template.GONE while
		// every section container uses Template.VISIBLE with its flag. Accommodation and
		// hospitality have no admission or visitability rows.
		return new Template.TItem[]{
				new Template.TItem(R.id.lv_list, mAdapter),
				new Template.TItem(R.id.tv_title, mEntry.name),
				new Template.TItem(R.id.tv_coordinates, mCoordinates),
				new Template.TItem(R.id.iv_image, new LaizyImage(mLaizyImageUrl, R.drawable.default_image_trip)),
				
				new Template.TItem(R.id.container_btn, mMapButtonVisible, Template.GONE),
				new Template.TItem(R.id.btn_map, new Transport("sight_map", mEntry)),

				new Template.TItem(R.id.container_museum_line, mMuseumSeparatorLineVisible, Template.VISIBLE),
				new Template.TItem(R.id.container_museum_open, mMuseumOpenVisible, Template.VISIBLE),
				new Template.TItem(R.id.tv_museum_open_at, mMuseumOpenAt),
				new Template.TItem(R.id.container_museum_phone, mMuseumPhoneVisible, Template.VISIBLE),
				new Template.TItem(R.id.tv_museum_phone, mMuseumPhone),
				new Template.TItem(R.id.container_museum, mMuseumVisible, Template.VISIBLE),
				new Template.TItem(R.id.container_museum_description, mMuseumDescriptionVisible, Template.VISIBLE),
				new Template.TItem(R.id.tv_museum_description, mMuseumDescription),
				new Template.TItem(R.id.container_museum_admission, mMuseumAdmissionVisible, Template.VISIBLE),
				new Template.TItem(R.id.tv_museum_admission, mMuseumAdmission),
				new Template.TItem(R.id.container_museum_visitability, mMuseumVisitabilityVisible, Template.VISIBLE),
				new Template.TItem(R.id.tv_museum_visitability, mMuseumVisitability),
				
				new Template.TItem(R.id.container_monument_line, mMonumentSeparatorLineVisible, Template.VISIBLE),
				new Template.TItem(R.id.container_monument_open, mMonumentOpenVisible, Template.VISIBLE),
				new Template.TItem(R.id.tv_monument_open_at, mMonumentOpenAt),
				new Template.TItem(R.id.container_monument_phone, mMonumentPhoneVisible, Template.VISIBLE),
				new Template.TItem(R.id.tv_monument_phone, mMonumentPhone),
				new Template.TItem(R.id.container_monument, mMonumentVisible, Template.VISIBLE),
				new Template.TItem(R.id.container_monument_description, mMonumentDescriptionVisible, Template.VISIBLE),
				new Template.TItem(R.id.tv_monument_description, mMonumentDescription),
				new Template.TItem(R.id.container_monument_admission, mMonumentAdmissionVisible, Template.VISIBLE),
				new Template.TItem(R.id.tv_monument_admission, mMonumentAdmission),
				new Template.TItem(R.id.container_monument_visitability, mMonumentVisitabilityVisible, Template.VISIBLE),
				new Template.TItem(R.id.tv_monument_visitability, mMonumentVisitability),
				
				new Template.TItem(R.id.container_natural_line, mNaturalSeparatorLineVisible, Template.VISIBLE),
				new Template.TItem(R.id.container_natural_open, mNaturalOpenVisible, Template.VISIBLE),
				new Template.TItem(R.id.tv_natural_open_at, mNaturalOpenAt),
				new Template.TItem(R.id.container_natural_phone, mNaturalPhoneVisible, Template.VISIBLE),
				new Template.TItem(R.id.tv_natural_phone, mNaturalPhone),
				new Template.TItem(R.id.container_natural, mNaturalVisible, Template.VISIBLE),
				new Template.TItem(R.id.container_natural_description, mNaturalDescriptionVisible, Template.VISIBLE),
				new Template.TItem(R.id.tv_natural_description, mNaturalDescription),
				new Template.TItem(R.id.container_natural_admission, mNaturalAdmissionVisible, Template.VISIBLE),
				new Template.TItem(R.id.tv_natural_admission, mNaturalAdmission),
				new Template.TItem(R.id.container_natural_visitability, mNaturalVisitabilityVisible, Template.VISIBLE),
				new Template.TItem(R.id.tv_natural_visitability, mNaturalVisitability),
				
				new Template.TItem(R.id.container_church_line, mChurchSeparatorLineVisible, Template.VISIBLE),
				new Template.TItem(R.id.container_church_open, mChurchOpenVisible, Template.VISIBLE),
				new Template.TItem(R.id.tv_church_open_at, mChurchOpenAt),
				new Template.TItem(R.id.container_church_phone, mChurchPhoneVisible, Template.VISIBLE),
				new Template.TItem(R.id.tv_church_phone, mChurchPhone),
				new Template.TItem(R.id.container_church, mChurchVisible, Template.VISIBLE),
				new Template.TItem(R.id.container_church_description, mChurchDescriptionVisible, Template.VISIBLE),
				new Template.TItem(R.id.tv_church_description, mChurchDescription),
				new Template.TItem(R.id.container_church_admission, mChurchAdmissionVisible, Template.VISIBLE),
				new Template.TItem(R.id.tv_church_admission, mChurchAdmission),
				new Template.TItem(R.id.container_church_visitability, mChurchVisitabilityVisible, Template.VISIBLE),
				new Template.TItem(R.id.tv_church_visitability, mChurchVisitability),
				
				new Template.TItem(R.id.container_accommodation_line, mAccommodationSeparatorLineVisible, Template.VISIBLE),
				new Template.TItem(R.id.container_accommodation_open, mAccommodationOpenVisible, Template.VISIBLE),
				new Template.TItem(R.id.tv_accommodation_open_at, mAccommodationOpenAt),
				new Template.TItem(R.id.container_accommodation_phone, mAccommodationPhoneVisible, Template.VISIBLE),
				new Template.TItem(R.id.tv_accommodation_phone, mAccommodationPhone),
				new Template.TItem(R.id.container_accommodation, mAccommodationVisible, Template.VISIBLE),
				new Template.TItem(R.id.container_accommodation_description, mAccommodationDescriptionVisible, Template.VISIBLE),
				new Template.TItem(R.id.tv_accommodation_description, mAccommodationDescription),
				
				new Template.TItem(R.id.container_hospitality_line, mHospitalitySeparatorLineVisible, Template.VISIBLE),
				new Template.TItem(R.id.container_hospitality_open, mHospitalityOpenVisible, Template.VISIBLE),
				new Template.TItem(R.id.tv_hospitality_open_at, mHospitalityOpenAt),
				new Template.TItem(R.id.container_hospitality_phone, mHospitalityPhoneVisible, Template.VISIBLE),
				new Template.TItem(R.id.tv_hospitality_phone, mHospitalityPhone),
				new Template.TItem(R.id.container_hospitality, mHospitalityVisible, Template.VISIBLE),
				new Template.TItem(R.id.container_hospitality_description, mHospitalityDescriptionVisible, Template.VISIBLE),
				new Template.TItem(R.id.tv_hospitality_description, mHospitalityDescription),
				
				new Template.TItem(R.id.container_connected_trips, mRelatedTripsVisible, Template.VISIBLE),
		};
	}

	/**
	 * Accepts only a SightListLoader.CursorSightEntry as a new sight. Any other payload is passed
	 * to the superclass untouched, and the superclass result is always returned.
	 */
	@Override
	public boolean onTransport(String from, Object data) {
		// The null check adds nothing beyond instanceof, which is already false for null.
		if(data != null && data instanceof SightListLoader.CursorSightEntry) {
			mEntry = (SightListLoader.CursorSightEntry) data;
			// The template is reset because its items captured the previous entry's name field and
			// transport object; the refresh follows so setData runs for the new entry.
			requestTemplateReset();
			requestRefresh();
		}
		return super.onTransport(from, data);
	}
	
	/**
	 * Order matters: the image URL and coordinates are computed from mEntry synchronously, then
	 * the loader is started, and only then does the superclass run. The section flags therefore
	 * still hold their previous values until sightLoaded runs.
	 */
	@Override
	public void setData() {
		mMapButtonVisible.set(mIsDialogScreen);
		// Content width is the screen width minus a 40 dip margin. For example, a 480 px screen
		// with multiplier 1.5 gives 480 − 60 = 420, which selects image330. A 320 px screen with
		// multiplier 1.0 gives 280, which selects the plain image. The three branches cover every
		// int (≤120, 121–329, ≥330), so exactly one URL is always chosen.
		int width = (int) (Global.getScreenWidth() - 40 * Global.getDipMultiplier());
		// pick the image size that fits the content width
		if (width <= 120)
			mLaizyImageUrl.set(mEntry.image120.get());
		else if (120 < width && width < 330)
			mLaizyImageUrl.set(mEntry.image.get());
		else if (330 <= width)
			mLaizyImageUrl.set(mEntry.image330.get());
		final String lat = String.valueOf(mEntry.gpsLat.get());
		final String lng = String.valueOf(mEntry.gpsLng.get());
		// substring with Math.min keeps short values whole and cuts long ones without rounding.
		// For example, settlement "Eger" with latitude 47.9029 and longitude 20.37739 gives "Eger,
		// 47.902, 20.377". A negative value keeps its sign inside the six characters, so -18.12345
		// becomes "-18.12".
		mCoordinates.set(mEntry.settlement.get() + ", " + lat.substring(0, Math.min(6, lat.length())) + ", " + lng.substring(0, Math.min(6, lng.length())));
		// Starts the background cycle; its results come back only through onFinished or onFailure,
		// both of which call sightLoaded.
		mLoader.start();
		super.setData();
	}

	/**
	 * Fills the related trips and the detail sections after loading
	 */
	private void sightLoaded() {
		// The trip list is read only on this branch, matching the loader, which fills mTripList
		// only when related info is needed.
		if(isRelatedInfoNeeded) {
			mRelatedTripsVisible.set(!mTripList.isEmpty());
			mAdapter.setItems(mTripList);
		} else
			mRelatedTripsVisible.set(false);
		
		// museum
		mMuseumSeparatorLineVisible.set(false);
		// Every flag for the section is cleared before the loop, so a sight with no museum entries
		// hides the whole section, including anything shown for the previous sight.
		mMuseumOpenVisible.set(false);
		mMuseumPhoneVisible.set(false);
		mMuseumVisible.set(false);
		mMuseumDescriptionVisible.set(false);
		mMuseumAdmissionVisible.set(false);
		mMuseumVisitabilityVisible.set(false);
		// With several entries the flags only ever turn on, and each text keeps the last non-blank
		// value. For example, phones "111" then "" show "111", while "111" then "222" show "222".
		for(CursorEntry en : mMuseumList) {
			// The separator appears for any entry, even one whose fields are all blank, because it
			// is set before the field checks.
			mMuseumSeparatorLineVisible.set(true);
			SightMuseumListLoader.CursorSightMuseumEntry e = (SightMuseumListLoader.CursorSightMuseumEntry)en;
			// Values are trimmed before testing and before display, so whitespace-only text counts
			// as absent. These category loops call get().trim() with no null check, unlike the
			// accommodation and hospitality loops.
			if(! e.open.get().trim().equals("")) {
				mMuseumOpenVisible.set(true);
				mMuseumOpenAt.set(e.open.get().trim());
			}
			if(! e.phone1.get().trim().equals("")) {
				mMuseumPhoneVisible.set(true);
				mMuseumPhone.set(e.phone1.get().trim());
			}
			// Description, admission and visitability each also switch on the section block, so
			// any one of them is enough to show it.
			if(! e.description.get().trim().equals("")) {
				mMuseumVisible.set(true);
				mMuseumDescriptionVisible.set(true);
				mMuseumDescription.set(e.description.get().trim());
			}
			if(! e.admission.get().trim().equals("")) {
				mMuseumVisible.set(true);
				mMuseumAdmissionVisible.set(true);
				mMuseumAdmission.set(e.admission.get().trim());
			}
			if(! e.visitability.get().trim().equals("")) {
				mMuseumVisible.set(true);
				mMuseumVisitabilityVisible.set(true);
				mMuseumVisitability.set(e.visitability.get().trim());
			}
		}
		// monument
		mMonumentSeparatorLineVisible.set(false);
		mMonumentOpenVisible.set(false);
		mMonumentPhoneVisible.set(false);
		mMonumentVisible.set(false);
		mMonumentDescriptionVisible.set(false);
		mMonumentAdmissionVisible.set(false);
		mMonumentVisitabilityVisible.set(false);
		// Same rules as the museum loop: flags cleared first, separator per entry, last non-blank
		// value wins.
		for(CursorEntry en : mMonumentList) {
			mMonumentSeparatorLineVisible.set(true);
			SightMonumentListLoader.CursorSightMonumentEntry e = (SightMonumentListLoader.CursorSightMonumentEntry)en;
			if(! e.open.get().trim().equals("")) {
				mMonumentOpenVisible.set(true);
				mMonumentOpenAt.set(e.open.get().trim());
			}
			if(! e.phone1.get().trim().equals("")) {
				mMonumentPhoneVisible.set(true);
				mMonumentPhone.set(e.phone1.get().trim());
			}
			if(! e.description.get().trim().equals("")) {
				mMonumentVisible.set(true);
				mMonumentDescriptionVisible.set(true);
				mMonumentDescription.set(e.description.get().trim());
			}
			if(! e.admission.get().trim().equals("")) {
				mMonumentVisible.set(true);
				mMonumentAdmissionVisible.set(true);
				mMonumentAdmission.set(e.admission.get().trim());
			}
			if(! e.visitability.get().trim().equals("")) {
				mMonumentVisible.set(true);
				mMonumentVisitabilityVisible.set(true);
				mMonumentVisitability.set(e.visitability.get().trim());
			}
			
		}
		// natural
		mNaturalSeparatorLineVisible.set(false);
		mNaturalOpenVisible.set(false);
		mNaturalPhoneVisible.set(false);
		mNaturalVisible.set(false);
		mNaturalDescriptionVisible.set(false);
		mNaturalAdmissionVisible.set(false);
		mNaturalVisitabilityVisible.set(false);
		// Natural sites follow the museum pattern field for field.
		for(CursorEntry en : mNaturalList) {
			mNaturalSeparatorLineVisible.set(true);
			SightNaturalListLoader.CursorSightNaturalEntry e = (SightNaturalListLoader.CursorSightNaturalEntry)en;
			if(! e.open.get().trim().equals("")) {
				mNaturalOpenVisible.set(true);
				mNaturalOpenAt.set(e.open.get().trim());
			}
			if(! e.phone1.get().trim().equals("")) {
				mNaturalPhoneVisible.set(true);
				mNaturalPhone.set(e.phone1.get().trim());
			}
			if(! e.description.get().trim().equals("")) {
				mNaturalVisible.set(true);
				mNaturalDescriptionVisible.set(true);
				mNaturalDescription.set(e.description.get().trim());
			}
			if(! e.admission.get().trim().equals("")) {
				mNaturalVisible.set(true);
				mNaturalAdmissionVisible.set(true);
				mNaturalAdmission.set(e.admission.get().trim());
			}
			if(! e.visitability.get().trim().equals("")) {
				mNaturalVisible.set(true);
				mNaturalVisitabilityVisible.set(true);
				mNaturalVisitability.set(e.visitability.get().trim());
			}
		}
		// church
		mChurchSeparatorLineVisible.set(false);
		mChurchOpenVisible.set(false);
		mChurchPhoneVisible.set(false);
		mChurchVisible.set(false);
		mChurchDescriptionVisible.set(false);
		mChurchAdmissionVisible.set(false);
		mChurchVisitabilityVisible.set(false);
		// Churches follow the museum pattern field for field.
		for(CursorEntry en : mChurchList) {
			mChurchSeparatorLineVisible.set(true);
			SightChurchListLoader.CursorSightChurchEntry e = (SightChurchListLoader.CursorSightChurchEntry)en;
			if(! e.open.get().trim().equals("")) {
				mChurchOpenVisible.set(true);
				mChurchOpenAt.set(e.open.get().trim());
			}
			if(! e.phone1.get().trim().equals("")) {
				mChurchPhoneVisible.set(true);
				mChurchPhone.set(e.phone1.get().trim());
			}
			if(! e.description.get().trim().equals("")) {
				mChurchVisible.set(true);
				mChurchDescriptionVisible.set(true);
				mChurchDescription.set(e.description.get().trim());
			}
			if(! e.admission.get().trim().equals("")) {
				mChurchVisible.set(true);
				mChurchAdmissionVisible.set(true);
				mChurchAdmission.set(e.admission.get().trim());
			}
			if(! e.visitability.get().trim().equals("")) {
				mChurchVisible.set(true);
				mChurchVisitabilityVisible.set(true);
				mChurchVisitability.set(e.visitability.get().trim());
			}
		}
		
		// accommodation
		mAccommodationSeparatorLineVisible.set(false);
		mAccommodationOpenVisible.set(false);
		mAccommodationPhoneVisible.set(false);
		mAccommodationVisible.set(false);
		mAccommodationDescriptionVisible.set(false);
		for(CursorEntry en : mAccommodationList) {
			mAccommodationSeparatorLineVisible.set(true);
			ServiceAccommodationLoader.CursorServiceAccommodationEntry e = (ServiceAccommodationLoader.CursorServiceAccommodationEntry)en;
			// Unlike the four sight categories, service entries are checked for a null field and a
			// null value before trimming. A missing value is treated the same as a blank one.
			if(e.open != null && e.open.get() != null && ! e.open.get().trim().equals("")) {
				mAccommodationOpenVisible.set(true);
				mAccommodationOpenAt.set(e.open.get().trim());
			}
			if(e.phone1 != null && e.phone1.get() != null && ! e.phone1.get().trim().equals("")) {
				mAccommodationPhoneVisible.set(true);
				mAccommodationPhone.set(e.phone1.get().trim());
			}
			if(e.description != null && e.description.get() != null && ! e.description.get().trim().equals("")) {
				mAccommodationVisible.set(true);
				mAccommodationDescriptionVisible.set(true);
				mAccommodationDescription.set(e.description.get().trim());
			}
		}
		// hospitality
		mHospitalitySeparatorLineVisible.set(false);
		mHospitalityOpenVisible.set(false);
		mHospitalityPhoneVisible.set(false);
		mHospitalityVisible.set(false);
		mHospitalityDescriptionVisible.set(false);
		// Hospitality mirrors accommodation: only open, phone and description exist, and
		// description alone switches on the section block.
		for(CursorEntry en : mHospitalityList) {
			mHospitalitySeparatorLineVisible.set(true);
			ServiceHospitalityLoader.CursorServiceHospitalityEntry e = (ServiceHospitalityLoader.CursorServiceHospitalityEntry)en;
			if(e.open != null && e.open.get() != null && ! e.open.get().trim().equals("")) {
				mHospitalityOpenVisible.set(true);
				mHospitalityOpenAt.set(e.open.get().trim());
			}
			if(e.phone1 != null && e.phone1.get() != null && ! e.phone1.get().trim().equals("")) {
				mHospitalityPhoneVisible.set(true);
				mHospitalityPhone.set(e.phone1.get().trim());
			}
			if(e.description != null && e.description.get() != null && ! e.description.get().trim().equals("")) {
				mHospitalityVisible.set(true);
				mHospitalityDescriptionVisible.set(true);
				mHospitalityDescription.set(e.description.get().trim());
			}
		}
		// Called once after every section and the trip flag are set, so the refill sees a
		// complete, consistent set of values.
		refill();
	}

	/**
	 * Row adapter for related trips, inflating trip_list_row for each CursorEntry given through
	 * setItems in sightLoaded.
	 */
	class RelatedSightTripAdapter extends TemplateListAdapter<CursorEntry> {

		public RelatedSightTripAdapter(AbsScreen in) {
			super(in, R.layout.trip_list_row);
		}

		@Override
		protected Template.TItem[] defineRowTemplate(CursorEntry r, int index) {
			// Every row is cast to AbsTripListLoader.CursorTripEntry, so the list must contain
			// only trip entries, which is what RelatedTripListLoader supplies here.
			AbsTripListLoader.CursorTripEntry row = (AbsTripListLoader.CursorTripEntry) r;
			String sender = null;
			// Any exception while reading or uppercasing the sender, such as a null value, is
			// swallowed and leaves sender null. Uppercasing uses the Hungarian locale rather than
			// the device default.
			try {
				sender = row.sender.get().toUpperCase(new Locale("hu"));
			} catch(Exception e) {}

			String type = null;
			try {
				type = row.type.get().toUpperCase(new Locale("hu"));
			} catch(Exception e) {}
			// Distance is passed through Common.formatNumber and bound as Template.TEXT; the other
			// fields are bound as row values. The header container is shown according to
			// row.header. The last item uses id 0 and carries a "trip_data" transport with the
			// row.
			return new Template.TItem[] {
					new Template.TItem(R.id.tv_title, row.title),
					new Template.TItem(R.id.tv_sender, sender),
					new Template.TItem(R.id.tv_trip_type, type),
					new Template.TItem(R.id.tv_trip_rating, row.rating),
					new Template.TItem(R.id.tv_altitude_diff, row.altitudeDiff),
					new Template.TItem(R.id.tv_distance, Common.formatNumber(row.distance.get(), 1), Template.TEXT),
					
					new Template.TItem(R.id.container_header, row.header, Template.VISIBLE),
					new Template.TItem(R.id.tv_header, row.header),
					new Template.TItem(0, new Transport("trip_data", row))
			};
		}
	}
	
	/**
	 * Runs all loaders in one cycle off the calling thread and writes results into the screen's
	 * list fields. It reads mEntry.id for each loader, so the entry must not change while a cycle
	 * runs.
	 */
	class SightLoader extends BackgroundThread {

		public SightLoader() {
			super(false);
		}
		
		@Override
		protected boolean runCycle() {
			// The trip query runs only when related info was requested; otherwise mTripList keeps
			// whatever it held before.
			if(isRelatedInfoNeeded) {
				final RelatedTripListLoader tripLoader = new RelatedTripListLoader();
				tripLoader.setSightID(mEntry.id.get());
				mTripList = tripLoader.loadList();
			}
			
			// Each category loader is new, keyed by the same sight id, and run in a fixed order.
			// An exception partway leaves the later fields as they were before this cycle.
			final SightMuseumListLoader museumLoader = new SightMuseumListLoader();
			museumLoader.setTourismObjectId(mEntry.id.get());
			mMuseumList = museumLoader.loadList();
			
			final SightMonumentListLoader monumentLoader = new SightMonumentListLoader();
			monumentLoader.setTourismObjectId(mEntry.id.get());
			mMonumentList = monumentLoader.loadList();
			
			final SightNaturalListLoader naturalLoader = new SightNaturalListLoader();
			naturalLoader.setTourismObjectId(mEntry.id.get());
			mNaturalList = naturalLoader.loadList();
			
			final SightChurchListLoader churchLoader = new SightChurchListLoader();
			churchLoader.setTourismObjectId(mEntry.id.get());
			mChurchList = churchLoader.loadList();
			
			final ServiceAccommodationLoader accommodationLoader = new ServiceAccommodationLoader();
			accommodationLoader.setTourismObjectId(mEntry.id.get());
			mAccommodationList = accommodationLoader.loadList();
			
			final ServiceHospitalityLoader hospitalityLoader = new ServiceHospitalityLoader();
			hospitalityLoader.setTourismObjectId(mEntry.id.get());
			mHospitalityList = hospitalityLoader.loadList();
			
			// Returns false once all seven queries are done; the meaning of that value is defined
			// by BackgroundThread.
			return false;
		}
		
		@Override
		public void onFinished() {
			// sightLoaded runs before the superclass hook, so the screen is filled before any base
			// completion handling.
			sightLoaded();			
			super.onFinished();
		}
		
		@Override
		public void onFailure() {
			// Failure takes the same path as success, so the sections are rebuilt from the list
			// fields as they stand when the cycle stopped.
			sightLoaded();			
			super.onFailure();
		}
		
	}

}
