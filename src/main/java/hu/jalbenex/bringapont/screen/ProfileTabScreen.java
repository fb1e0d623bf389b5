/*
 * Builds the profile area as a framed screen holding one tabbed sub-screen with three tabs:
 * profile, tracks and settings. The tracks tab is a screen group that lists the tracks held by the
 * activity and opens one in a data screen. It renames transports aimed at "track_map" to
 * "map_track" so they reach the main map. The settings tab binds checkboxes to the app user's
 * flags and writes each change back through the user. Map category changes also refresh the
 * running POI drawer. A dialog edits a working copy of the followed news source ids, which is
 * saved on the user when the dialog is dismissed.
 */
package hu.jalbenex.bringapont.screen;

import android.view.View;
import android.widget.CheckBox;

import ds.framework.app.AbsScreenActivity;
import ds.framework.app.InterfaceScreenActivity;
import ds.framework.app.ScreenDialog;
import ds.framework.common.Common;
import ds.framework.data.CursorEntry;
import ds.framework.datatypes.Transport;
import ds.framework.screen.AbsScreen;
import ds.framework.screen.FramedScreen;
import ds.framework.screen.Screen;
import ds.framework.screen.TabbedSubScreen;
import ds.framework.template.Template;
import ds.framework.template.Template.TItem;
import ds.framework.widget.TemplateListAdapter;

import hu.jalbenex.bringapont.MolBringapontActivity;
import hu.jalbenex.bringapont.POIDrawerService;
import hu.jalbenex.bringapont.R;
import hu.jalbenex.bringapont.data.RSSLinkListLoader;
import hu.jalbenex.bringapont.vos.TrackData;
import hu.jalbenex.bringapont.vos.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Screen with profile, recorded tracks and settings tabs.
 */
public class ProfileTabScreen extends FramedScreen
{
	/**
	 * Created with the two container view ids of the profile_tabs layout and registered as a
	 * sub-screen in the constructor.
	 */
	private final TabSubScreen mTabScreen = new TabSubScreen(this, R.id.tab_button_container, R.id.tabbed_view);

	public ProfileTabScreen(InterfaceScreenActivity in)
	{
		super(in, R.layout.profile_tabs);
		addSubScreen(mTabScreen);
	}

	class TabSubScreen extends TabbedSubScreen
	{
		public TabSubScreen(FramedScreen container, int tabButtonContainerResId, int tabViewResId)
		{
			super(container, tabButtonContainerResId, tabViewResId);
		}

		@Override
		public void addTabs()
		{
			// Tabs are added in this order: profile, tracks, settings.
			addTab(new ProfileScreen(this));
			addTab(new TrackGroupScreen());
			addTab(new SettingsScreen(this));
		}

		/**
		 * Group for the tracks tab. It starts on the list, and a row click there transports to
		 * "track_data" inside the same group.
		 */
		class TrackGroupScreen extends TabScreenGroup
		{
			public TrackGroupScreen()
			{
				super(TabSubScreen.this);
				addScreen("track_list", new TrackListScreen(TabSubScreen.this));
				addScreen("track_data", new TrackDataScreen(TabSubScreen.this));
				setStartScreen("track_list");
			}

			@Override
			public void useTransport(AbsScreen from, Transport transport)
			{
				// A track is shown on the main map, which draws a TrackData it receives.
				if ("track_map".equals(transport.to))
				{
					// Only the target name changes; the transport's data object goes on unchanged.
					transport = new Transport("map_track", transport.data);
				}
				super.useTransport(from, transport);
			}
		}
	}

	/**
	 * The recorded and downloaded tracks, newest last; a row opens the track's data.
	 */
	class TrackListScreen extends TabbedSubScreen.TabScreen
	{
		private final TrackAdapter mAdapter = new TrackAdapter(this);

		public TrackListScreen(TabbedSubScreen tabbedSubScreen)
		{
			super(tabbedSubScreen, R.layout.list_on_gradient);
			mForcedClearOnLeave = true;
		}

		@Override
		protected TItem[] defineTemplate()
		{
			return new TItem[]
			{
				new TItem(R.id.lv_list, mAdapter),
				new TItem(R.id.lv_list, new Transport("track_data", mAdapter), Template.ONITEMCLICK_TRANSPORT)
			};
		}

		@Override
		public boolean onTransport(String from, Object data)
		{
			// Tracks may have been recorded, downloaded or deleted since the last visit.
			requestRefresh();
			return super.onTransport(from, data);
		}

		@Override
		public void setData()
		{
			// The tracks are fetched from the activity on every setData, and this screen keeps no
			// field of its own for them.
			mAdapter.setItems(((MolBringapontActivity) mIn).getTrackDataLists().getAllTrackData());
			super.setData();
		}

		class TrackAdapter extends TemplateListAdapter<TrackData>
		{
			/**
			 * One formatter per adapter, using the device's default locale and time zone. It is
			 * used only while rows are built.
			 */
			private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

			public TrackAdapter(AbsScreen in)
			{
				super(in, R.layout.track_list_row);
			}

			@Override
			protected TItem[] defineRowTemplate(TrackData row, int position)
			{
				// A ride along a trip keeps the trip's sender; an own ride has none.
				boolean own = row.sender == null || row.sender.length() == 0;
				// Downloaded tracks have no start time.
				String date = row.startTime == 0 ? "" : mDateFormat.format(new Date(row.startTime));
				// own picks the visible block: container_own is VISIBLE when own is true, and
				// container_sender is GONE when own is true, so exactly one shows. Distance is
				// divided by 1000 and shown with one decimal, so 12345 becomes 12.3. Track time is
				// divided by 1000 before formatting.
				return new TItem[]
				{
					new TItem(R.id.container_own, own, Template.VISIBLE),
					new TItem(R.id.tv_own_date, date),
					new TItem(R.id.container_sender, own, Template.GONE),
					new TItem(R.id.tv_sender, row.sender),
					new TItem(R.id.tv_distance, Common.formatNumber(row.distance / 1000.0f, 1)),
					new TItem(R.id.tv_track_time, TrackData.getElapsedTimeString(row.getTrackTime() / 1000)),
					new TItem(R.id.tv_altitude_diff, Common.formatNumber(row.altitudeDiff, 0))
				};
			}
		}
	}

	/**
	 * The social services and map categories to use, the news sources and logout.
	 */
	class SettingsScreen extends TabbedSubScreen.TabScreen
	{
		/**
		 * One listener serves all six checkboxes. It tells them apart by view id and reads the new
		 * state from the clicked view, so it may be attached only to CheckBox views.
		 */
		private final View.OnClickListener mCheckListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				User user = ((MolBringapontActivity) mIn).getAppUser();
				boolean state = ((CheckBox) v).isChecked();
				switch (v.getId())
				{
				case R.id.chk_facebook: user.useFacebook(state); break;
				case R.id.chk_twitter: user.useTwitter(state); break;
				case R.id.chk_foursquare: user.useFoursquare(state); break;
				// Only the three map category flags refresh the POI drawer; the social flags are
				// just stored.
				case R.id.chk_sight: user.showSight(state); refreshPOIs(); break;
				case R.id.chk_hospitality: user.showHospitality(state); refreshPOIs(); break;
				case R.id.chk_accommodation: user.showAccommodation(state); refreshPOIs(); break;
				}
			}

			/** The running drawer shows the kinds turned on and removes the others. */
			private void refreshPOIs()
			{
				POIDrawerService service = POIDrawerService.getServiceInstance();
				// Without a running service or drawer the flag is still stored on the user; only
				// the map refresh is skipped.
				if (service != null && service.getPOIDrawer() != null)
				{
					service.getPOIDrawer().refresh();
				}
			}
		};

		public SettingsScreen(TabbedSubScreen tabbedSubScreen)
		{
			super(tabbedSubScreen, R.layout.settings);
			mForcedClearOnLeave = true;
		}

		@Override
		protected TItem[] defineTemplate()
		{
			// The user's flags are read each time the template is defined. Each checkbox pairs a
			// CHECKBOX item for its state with an ONCLICK_LISTENER item for mCheckListener.
			User user = ((MolBringapontActivity) mIn).getAppUser();
			return new TItem[]
			{
				new TItem(R.id.chk_facebook, user.useFacebook, Template.CHECKBOX),
				new TItem(R.id.chk_facebook, mCheckListener, Template.ONCLICK_LISTENER),
				new TItem(R.id.chk_twitter, user.useTwitter, Template.CHECKBOX),
				new TItem(R.id.chk_twitter, mCheckListener, Template.ONCLICK_LISTENER),
				new TItem(R.id.chk_foursquare, user.useFoursquare, Template.CHECKBOX),
				new TItem(R.id.chk_foursquare, mCheckListener, Template.ONCLICK_LISTENER),
				new TItem(R.id.chk_sight, user.showSight, Template.CHECKBOX),
				new TItem(R.id.chk_sight, mCheckListener, Template.ONCLICK_LISTENER),
				new TItem(R.id.chk_hospitality, user.showHospitality, Template.CHECKBOX),
				new TItem(R.id.chk_hospitality, mCheckListener, Template.ONCLICK_LISTENER),
				new TItem(R.id.chk_accommodation, user.showAccommodation, Template.CHECKBOX),
				new TItem(R.id.chk_accommodation, mCheckListener, Template.ONCLICK_LISTENER),
				new TItem(R.id.btn_settings_info, new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// A new dialog is created for each click.
						new SettingsInfoDialog().show();
					}
				}),
				new TItem(R.id.btn_settings_logout, user.isLogged(), Template.VISIBLE),
				new TItem(R.id.btn_settings_logout, new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						((MolBringapontActivity) mIn).getAppUser().doLogout(getContext());
						// Logout also turns Facebook off; the screen shows both.
						refresh();
					}
				})
			};
		}

		/**
		 * The news sources to follow; OK keeps the choice.
		 */
		class SettingsInfoDialog extends ScreenDialog
		{
			/**
			 * Working copy of the followed news source ids. It is filled in setData, changed by
			 * the row checkboxes and written to the user in dismissBy.
			 */
			private ArrayList<Integer> mUsedIds;

			public SettingsInfoDialog()
			{
				// Requires the screen's activity to be an AbsScreenActivity.
				super((AbsScreenActivity) SettingsScreen.this.mIn, R.style.Theme_Mol_Dialog);
				setCancelable(true);
				setScreen(new SettingsInfoDialogScreen(this));
			}

			/**
			 * The working list is stored on the user before the base dismiss runs. The list object
			 * itself is passed, not a copy.
			 */
			@Override
			public void dismissBy(Object by)
			{
				((MolBringapontActivity) SettingsScreen.this.mIn).getAppUser().setUsedRSSLinkIds(mUsedIds);
				super.dismissBy(by);
			}

			class SettingsInfoDialogScreen extends Screen
			{
				private final RSSLinkAdapter mAdapter = new RSSLinkAdapter(this);

				public SettingsInfoDialogScreen(InterfaceScreenActivity in)
				{
					super(in, R.layout.settings_info_dialog);
					mForcedClearOnLeave = true;
				}

				@Override
				protected TItem[] defineTemplate()
				{
					return new TItem[]
					{
						new TItem(R.id.lv_rss_links, mAdapter),
						new TItem(R.id.btn_ok, SettingsInfoDialog.this, Template.ONCLICK_DIALOG_CLOSE)
					};
				}

				@Override
				public void setData()
				{
					// The copy is made before setItems, so the rows built afterwards read it.
					// Checkbox changes stay out of the user until dismissBy.
					mUsedIds = new ArrayList<Integer>(((MolBringapontActivity) SettingsScreen.this.mIn).getAppUser().getUsedRSSLinkIds());
					mAdapter.setItems(new RSSLinkListLoader().loadList());
					super.setData();
				}
			}

			class RSSLinkAdapter extends TemplateListAdapter<CursorEntry>
			{
				public RSSLinkAdapter(AbsScreen in)
				{
					super(in, R.layout.settings_info_dialog_row);
				}

				@Override
				protected TItem[] defineRowTemplate(CursorEntry r, int position)
				{
					// The RSS link loader's rows are assumed to be CursorRSSLinkEntry instances.
					final RSSLinkListLoader.CursorRSSLinkEntry row = (RSSLinkListLoader.CursorRSSLinkEntry) r;
					return new TItem[]
					{
						new TItem(R.id.tv_title, row.title),
						new TItem(R.id.chk_chk, mUsedIds.contains(row.id.get()), Template.CHECKBOX),
						new TItem(R.id.chk_chk, new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								if (((CheckBox) v).isChecked())
								{
									// The list follows the checkbox: checking adds the id, and
									// unchecking takes it out.
									mUsedIds.add(row.id.get());
								}
								else
								{
									mUsedIds.remove(row.id.get());
								}
							}
						}, Template.ONCLICK_LISTENER)
					};
				}
			}
		}
	}
}
