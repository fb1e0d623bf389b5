/*
 * Shows a list of Foursquare venues received by transport and checks in on the one tapped.
 * onTransport stores the incoming list and requests a refresh, and setData then gives that list to
 * the row adapter. Each row shows the venue name and, when the venue has a header, a header block.
 * A row click calls checkin, which takes the current location from the running POI drawer service
 * and passes a Foursquare check-in request to Social.
 */
package hu.jalbenex.bringapont.screen;

import android.location.Location;
import android.view.View;

import ds.framework.app.InterfaceScreenActivity;
import ds.framework.screen.AbsScreen;
import ds.framework.screen.Screen;
import ds.framework.template.Template;
import ds.framework.widget.TemplateListAdapter;

import hu.jalbenex.bringapont.POIDrawerService;
import hu.jalbenex.bringapont.R;
import hu.jalbenex.bringapont.social.Foursquare;
import hu.jalbenex.bringapont.social.Social;

import java.util.ArrayList;

/**
 * Nearby Foursquare venues, sent by MapTrackScreen already sorted and marked with letter headers;
 * a tap checks in on the venue after a yes/no question.
 */
public class FoursquareListScreen extends Screen
{
	private ArrayList<Foursquare.Venue> mVenues = new ArrayList<Foursquare.Venue>();
	private final VenuesAdapter mAdapter = new VenuesAdapter(this);

	public FoursquareListScreen(InterfaceScreenActivity in)
	{
		super(in, R.layout.foursquare_list);
		mForcedClearOnLeave = true;
	}

	@Override
	protected Template.TItem[] defineTemplate()
	{
		return new Template.TItem[]{
				new Template.TItem(R.id.lv_list, mAdapter),
		};
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean onTransport(String from, Object data)
	{
		// Any ArrayList is accepted and cast unchecked, and its elements are read as venues only
		// when rows are built. Other or null data keeps the current list.
		if (data != null && data instanceof ArrayList)
		{
			mVenues = (ArrayList<Foursquare.Venue>)data;
			requestRefresh();
		}
		return super.onTransport(from, data);
	}

	@Override
	public void setData()
	{
		// The list reaches the adapter here, not in onTransport, so it is shown on the refresh
		// that onTransport requested.
		mAdapter.setItems(mVenues);
		super.setData();
	}

	/**
	 * Checks in on the venue at the position the venues were searched around.
	 */
	private void checkin(Foursquare.Venue venue)
	{
		POIDrawerService service = POIDrawerService.getServiceInstance();
		// A missing service, a missing drawer and a drawer without a location are all treated the
		// same way and end in the toast below.
		Location loc = service == null || service.getPOIDrawer() == null ? null : service.getPOIDrawer().myLocation;
		if (loc == null)
		{
			toastMessage(R.string.error_no_valid_gps_coord);
			return;
		}
		Social.ToCheckin toCheckin = new Social.ToCheckin(Social.FOURSQUARE);
		toCheckin.venueId.set(venue.venueId);
		toCheckin.lat.set(loc.getLatitude());
		toCheckin.lng.set(loc.getLongitude());
		toCheckin.message.set(getContext().getString(R.string.x_foursquare_checkin_default_user_message));
		new Social(this).checkin(toCheckin);
	}

	class VenuesAdapter extends TemplateListAdapter<Foursquare.Venue>
	{
		public VenuesAdapter(AbsScreen in)
		{
			super(in, R.layout.sights_list_row);
		}

		@Override
		protected Template.TItem[] defineRowTemplate(final Foursquare.Venue row, int position)
		{
			// The header block's visibility follows row.header, so only rows that carry a header
			// show it.
			return new Template.TItem[]{
					new Template.TItem(R.id.tv_title, row.name),
					new Template.TItem(R.id.container_header, row.header, Template.VISIBLE),
					new Template.TItem(R.id.tv_header, row.header),
					new Template.TItem(0, new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// The listener keeps its own row's venue, so each row checks in on the
							// venue it shows.
							checkin(row);
						}
					}),
			};
		}
	}
}
