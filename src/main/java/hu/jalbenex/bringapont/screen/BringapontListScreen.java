/*
 * Lists the bike points of the county received by transport. On each enter a loader thread loads
 * into a fresh list, marks its last row and stores it in mLoadedList. onFinished calls onDataSet,
 * which copies that list into mList and updates the empty flag and the adapter. The header, added
 * to the list in createRoot, shows the county name and a no-result text. Its map button sends
 * mList as "bringapont_map", and a row sends its entry as "bringapont_data".
 */
package hu.jalbenex.bringapont.screen;

import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import ds.framework.Global;
import ds.framework.app.InterfaceScreenActivity;
import ds.framework.common.Common;
import ds.framework.data.CursorEntry;
import ds.framework.data.CursorEntryList;
import ds.framework.datatypes.Transport;
import ds.framework.datatypes.WBoolean;
import ds.framework.datatypes.WString;
import ds.framework.screen.AbsScreen;
import ds.framework.screen.Screen;
import ds.framework.template.Template;
import ds.framework.template.Template.TItem;
import ds.framework.widget.TemplateListAdapter;

import hu.jalbenex.bringapont.R;
import hu.jalbenex.bringapont.data.CountyListLoader;
import hu.jalbenex.bringapont.data.FuelStationListLoader;
import hu.jalbenex.bringapont.io.AbsCommunicationThread;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The bike points of the county it receives, loaded on a background thread on every enter. A row
 * opens the point's data, the header's map button shows the whole list on the map.
 */
public class BringapontListScreen extends Screen
{
	/**
	 * This is the list shown, and the same object goes to the map screen, so it is refilled in
	 * place rather than replaced.
	 */
	final CursorEntryList mList = new CursorEntryList();
	/**
	 * Written by the loader thread and read only in onDataSet.
	 */
	private CursorEntryList mLoadedList;
	private final BringapontAdapter mAdapter = new BringapontAdapter(this);
	private final LoaderThread mLoader = new LoaderThread();
	private boolean leave = false;
	private String mCounty;
	final WString mHeaderText = new WString();
	/**
	 * True hides the map button and shows the no-result text.
	 */
	private final WBoolean mIsEmpty = new WBoolean();
	/**
	 * createRoot must run before defineTemplate, which reads the header's views through this
	 * field.
	 */
	private View mHeader;

	public BringapontListScreen(InterfaceScreenActivity in)
	{
		super(in, R.layout.list_on_gradient);
		mForcedClearOnLeave = true;
	}

	@Override
	protected TItem[] defineTemplate()
	{
		// The header views are not children of the list until it is laid out, so they are bound
		// by reference.
		return new TItem[]
		{
			new TItem(R.id.lv_list, mAdapter),
			new TItem(R.id.lv_list, new Transport("bringapont_data", mAdapter), Template.ONITEMCLICK_TRANSPORT),
			new TItem(mHeader.findViewById(R.id.tv_header), mHeaderText),
			new TItem(mHeader.findViewById(getNoResultTextId()), mIsEmpty, Template.VISIBLE),
			new TItem(mHeader.findViewById(R.id.btn_map), mIsEmpty, Template.GONE),
			new TItem(mHeader.findViewById(R.id.btn_map), new Transport("bringapont_map", mList))
		};
	}

	@Override
	public boolean onTransport(String from, Object data)
	{
		// A back step brings no data, so the county is kept.
		if (data instanceof CountyListLoader.CursorCountyEntry)
		{
			mCounty = ((CountyListLoader.CursorCountyEntry) data).title.get();
			mHeaderText.set(mCounty);
		}
		// A new query shows none of the former points while it loads.
		if (data != null)
		{
			mList.clear();
		}
		return super.onTransport(from, data);
	}

	@Override
	public void createRoot()
	{
		super.createRoot();
		ListView lv = (ListView) findViewById(R.id.lv_list);
		// The header is inflated with the list as parent and then added as the list's header view.
		mHeader = inflate(R.layout.bringapont_list_header, lv);
		lv.addHeaderView(mHeader);
	}

	@Override
	public void enter()
	{
		leave = false;
		// Reset on enter so the no-result text stays hidden while loading.
		mIsEmpty.set(false);
		mLoader.reset();
		mLoader.start();
		super.enter();
	}

	@Override
	public void leave()
	{
		mLoader.requestInterrupt();
		leave = true;
		super.leave();
	}

	@Override
	public void onDataSet()
	{
		mList.clear();
		mList.addAll(mLoadedList);
		mIsEmpty.set(mList.isEmpty());
		mAdapter.setItems(mList);
		super.onDataSet();
	}

	/**
	 * @return the id of the header text shown when nothing was found
	 */
	protected int getNoResultTextId()
	{
		return R.id.tv_text_no_bringapoints;
	}

	/**
	 * Loads the points to list; called on the loader thread.
	 */
	protected void loadList(CursorEntryList list)
	{
		FuelStationListLoader loader = new FuelStationListLoader();
		// A county that was never received is passed on as null.
		loader.setCounty(mCounty);
		loader.loadList(list);
	}

	/**
	 * Opening hours as "H-P 6-22 Sz-V 7-22": weekdays, then Saturday and Sunday, merged when
	 * equal.
	 */
	static String getOpenAtString(FuelStationListLoader.CursorBringapontEntry entry)
	{
		StringBuilder sb = new StringBuilder();
		String sWd = entry.openSWD.get();
		String sSat = entry.openSSAT.get();
		String sSun = entry.openSSUN.get();
		boolean sat = sSat != null && !sSat.equals("");
		boolean sun = sSun != null && !sSun.equals("");

		// A weekday part keeps a trailing space, which is left in when there is no weekend part,
		// e.g. weekdays only gives "H-P 6-22 ".
		if (sWd != null && !sWd.equals("")) sb.append("H-P ").append(getFormattedHours(sWd)).append(" ");
		// Saturday "08:00-12:30" alone gives "Sz 8-12:30", and different weekend hours give "Sz a
		// V b".
		if (sat && sun && sSat.equals(sSun)) sb.append("Sz-V ").append(getFormattedHours(sSat));
		else if (sat && sun) sb.append("Sz ").append(getFormattedHours(sSat)).append(" V ").append(getFormattedHours(sSun));
		else if (sat) sb.append("Sz ").append(getFormattedHours(sSat));
		else if (sun) sb.append("V ").append(getFormattedHours(sSun));
		return sb.toString();
	}

	/**
	 * "08:00-17:30" gives "8-17:30".
	 */
	private static String getFormattedHours(String hours)
	{
		// Each part must hold "from-to" with an "h:mm" on each side, or the array indexing throws.
		String[] fromTo = hours.split("-");
		return getFormattedHour(fromTo[0]) + "-" + getFormattedHour(fromTo[1]);
	}

	private static String getFormattedHour(String hour)
	{
		String[] hm = hour.split(":");
		// Only one leading zero goes, so "00:00" becomes "0" and "09:30" becomes "9:30".
		if (hm[0].startsWith("0")) hm[0] = hm[0].substring(1);
		return hm[1].equals("00") ? hm[0] : hm[0] + ":" + hm[1];
	}

	class BringapontAdapter extends TemplateListAdapter<CursorEntry>
	{
		public BringapontAdapter(AbsScreen in)
		{
			super(in, R.layout.bringapont_list_row);
		}

		@Override
		protected TItem[] defineRowTemplate(CursorEntry r, int position)
		{
			FuelStationListLoader.CursorBringapontEntry row = (FuelStationListLoader.CursorBringapontEntry) r;
			return new TItem[]
			{
				new TItem(R.id.tv_title, row.title),
				new TItem(R.id.tv_phone, row.phone),
				new TItem(R.id.tv_open_at, getOpenAtString(row)),
				new TItem(R.id.v_separator, row.lastInList, Template.GONE)
			};
		}

		@Override
		public View getView(int position, View convertView, ViewGroup viewParent)
		{
			View res = super.getView(position, convertView, viewParent);
			// The services container is emptied and filled again on every getView call.
			ViewGroup container = (ViewGroup) res.findViewById(R.id.container_services);
			// A reused row still holds the services of its former point.
			Common.removeAllViewsRec(container);
			// The services are a JSON array of English service names.
			String services = ((FuelStationListLoader.CursorBringapontEntry) getItem(position)).services.get();
			try
			{
				JSONArray serviceJSONArray = new JSONArray(services);
				// The three resource arrays run in parallel: the English name found at index y
				// picks the Hungarian label and the icon at the same y.
				String[] servicesHU = getContext().getResources().getStringArray(R.array.service_names_hu);
				String[] servicesEN = getContext().getResources().getStringArray(R.array.service_names_en);
				TypedArray serviceIcons = getContext().getResources().obtainTypedArray(R.array.service_icons);
				int at = 0;
				for (int i = 0; i < serviceJSONArray.length(); i++)
				{
					// Each JSON name is checked against every English name, so a name given twice
					// in the JSON gets two views, and an unknown name gets none.
					for (int y = 0; y < servicesEN.length; y++)
					{
						if (servicesEN[y].equals(serviceJSONArray.getString(i)))
						{
							View serviceView = inflate(R.layout.bringapont_list_row_service_item, container);
							// Two items fit side by side. With a screen width of 480 and a
							// multiplier of 1.5, (int)(480 - 97.5) is 382, and 382 / 2 gives 191.
							serviceView.getLayoutParams().width = (int) (Global.getScreenWidth() - 65 * Global.getDipMultiplier()) / 2;
							// Each service view in the row gets its own template id, counting up
							// from 0x1100.
							Template template = new Template(BringapontListScreen.this, 0x1100 + at);
							template.setRoot(serviceView);
							template.setItems(new TItem[]
							{
								new TItem(R.id.iv_icon, serviceIcons.getResourceId(y, 0)),
								new TItem(R.id.tv_service, servicesHU[y])
							});
							template.fill();
							container.addView(serviceView);
							at++;
						}
					}
				}
				serviceIcons.recycle();
			}
			catch (JSONException e)
			{
				// Text that is not a JSON array leaves the row with no services, and views already
				// added are removed.
				Common.removeAllViewsRec(container);
			}
			return res;
		}
	}

	class LoaderThread extends AbsCommunicationThread
	{
		public LoaderThread()
		{
			super(false);
		}

		@Override
		protected boolean runCycle()
		{
			// A new list on each cycle leaves mList, which the adapter shows, untouched by this
			// thread.
			CursorEntryList list = new CursorEntryList();
			if (!leave)
			{
				// When the screen was already left, the list stays empty, and an empty result is
				// handed over.
				loadList(list);
			}
			// The last row draws no separator.
			if (!list.isEmpty())
			{
				((FuelStationListLoader.CursorBringapontEntry) list.get(list.size() - 1)).lastInList.set(true);
			}
			mLoadedList = list;
			return true;
		}

		@Override
		public void onFinished()
		{
			onDataSet();
			super.onFinished();
		}
	}
}
