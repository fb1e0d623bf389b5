/*
 * Groups the list of stations found by a search with the station data, map and trip screens
 * reached from it, starting on the list. The group returns to that list whenever it receives
 * non-null data. The list screen takes either a centre and radius or a county and city, plus the
 * chosen services, from MapTrackScreen's parameter objects. It then loads stations through
 * FuelStationListLoader, filtered by county and city in city mode. After loading it removes each
 * station that lacks a chosen service or, in GPS mode, lies beyond the radius.
 */
package hu.jalbenex.bringapont.screen;

import android.location.Location;

import ds.framework.app.InterfaceScreenActivity;
import ds.framework.data.CursorEntry;
import ds.framework.data.CursorEntryList;
import ds.framework.datatypes.WBoolean;
import ds.framework.screen.ScreenGroup;

import hu.jalbenex.bringapont.R;
import hu.jalbenex.bringapont.data.FuelStationListLoader;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The stations found by the map's search panel, by county and city or around the position, and
 * the screens they lead to.
 */
public class SearchResultScreenGroup extends ScreenGroup
{
	public SearchResultScreenGroup(InterfaceScreenActivity in)
	{
		super(in);
		addScreen("search_result", new SearchResultScreen(in));
		addScreen("bringapont_data", new BringapontDataScreen(in, true));
		addScreen("bringapont_map", new BringapontMapScreen(in));
		addScreen("trip_data", new TripDataScreen(in, false));
		addScreen("trip_map", new TripMapScreen(in));
		setStartScreen("search_result");
	}

	@Override
	public boolean onTransport(String from, Object data)
	{
		// A new search opens on the results, wherever the last one was left.
		if (data != null)
		{
			resetStartScreen();
		}
		return super.onTransport(from, data);
	}

	class SearchResultScreen extends BringapontListScreen
	{
		/**
		 * Names from service_names_en that a station must offer.
		 */
		private final ArrayList<String> mServices = new ArrayList<String>();
		/**
		 * County and city keep the last city search. In GPS mode they are left as they were but
		 * not used, because mPosition is set.
		 */
		private String mCounty;
		private String mCity;
		/**
		 * Set in GPS mode only.
		 */
		private Location mPosition;
		/**
		 * Compared with Location.distanceTo, which returns metres.
		 */
		private int mRadius;

		public SearchResultScreen(InterfaceScreenActivity in)
		{
			super(in);
		}

		@Override
		public boolean onTransport(String from, Object data)
		{
			if (data instanceof MapTrackScreen.SearchByGpsParameters)
			{
				MapTrackScreen.SearchByGpsParameters params = (MapTrackScreen.SearchByGpsParameters) data;
				// The empty provider name is used only to hold coordinates for the distance check.
				mPosition = new Location("");
				mPosition.setLatitude(params.lat);
				mPosition.setLongitude(params.lon);
				mRadius = params.radius;
				setServices(params.isServiceSelected);
				// The header shows the radius through a format string.
				mHeaderText.set(getContext().getString(R.string.s_result_distance_from_position, mRadius));
			}
			else if (data instanceof MapTrackScreen.SearchByCityParameters)
			{
				MapTrackScreen.SearchByCityParameters params = (MapTrackScreen.SearchByCityParameters) data;
				mPosition = null;
				mCounty = params.county;
				mCity = params.city;
				setServices(params.isServiceSelected);
				mHeaderText.set(mCity);
			}
			// Other data keeps the parameters of the previous search.
			return super.onTransport(from, data);
		}

		private void setServices(WBoolean[] isServiceSelected)
		{
			// isServiceSelected is indexed by position in service_names_en, so it needs at least
			// as many entries as that array. A null value is not selected, because
			// Boolean.TRUE.equals(null) is false.
			String[] names = getContext().getResources().getStringArray(R.array.service_names_en);
			mServices.clear();
			for (int i = 0; i < names.length; i++)
			{
				if (Boolean.TRUE.equals(isServiceSelected[i].get()))
				{
					mServices.add(names[i]);
				}
			}
		}

		@Override
		protected int getNoResultTextId()
		{
			return R.id.tv_text_no_fuel_stations;
		}

		@Override
		protected void loadList(CursorEntryList list)
		{
			FuelStationListLoader loader = new FuelStationListLoader();
			// Every station is searched; bikePOINT is one of the services to choose.
			loader.setOnlyBringaPoints(false);
			if (mPosition == null)
			{
				loader.setCounty(mCounty);
				// A null or empty city searches the whole county.
				if (mCity != null && mCity.length() > 0)
				{
					loader.setCity(mCity);
				}
			}
			loader.loadList(list);

			// Filtering happens in memory after loading; the iterator's remove shrinks the passed
			// list in place.
			Iterator<CursorEntry> it = list.iterator();
			while (it.hasNext())
			{
				FuelStationListLoader.CursorBringapontEntry entry = (FuelStationListLoader.CursorBringapontEntry) it.next();
				// && binds tighter than ||, so a station is removed when it lacks a service, or
				// when in GPS mode it is farther than the radius. With a radius of 5000, a station
				// 5200 m away is removed and one 4800 m away stays.
				if (!hasServices(entry) || mPosition != null && mPosition.distanceTo(getLocation(entry)) > mRadius)
				{
					it.remove();
				}
			}
		}

		private boolean hasServices(FuelStationListLoader.CursorBringapontEntry entry)
		{
			ArrayList<String> offered = new ArrayList<String>();
			try
			{
				// The services field is read as a JSON array of names. A parse failure keeps any
				// names read before it.
				JSONArray services = new JSONArray(entry.services.get());
				for (int i = 0; i < services.length(); i++)
				{
					offered.add(services.getString(i));
				}
			}
			catch (JSONException e)
			{
				// no services
			}
			// For example, chosen [A] and offered [A, B] passes. An empty choice always passes, so
			// a station whose services cannot be read is kept only when no service was chosen.
			return offered.containsAll(mServices);
		}

		private Location getLocation(FuelStationListLoader.CursorBringapontEntry entry)
		{
			Location location = new Location("");
			location.setLatitude(entry.gpsLat.get());
			location.setLongitude(entry.gpsLng.get());
			return location;
		}
	}
}
