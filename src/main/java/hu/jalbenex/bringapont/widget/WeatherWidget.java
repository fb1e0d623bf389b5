/*
 * Fetches a five-day forecast for a location on a BackgroundThread and renders it into a container
 * through Templates. loadAndShow stores the container and location and restarts the loader.
 * runCycle requests JSON and keeps today's minimum, maximum and condition code, up to four later
 * maxima in mRest and five day names in mDayNames, then sets mLoaded. onFinished then calls
 * showWeather, which inflates the layout, fills today's fields and adds one WeatherDayWidget per
 * later day; onFailure calls showError, which shows a service or connection message. The fields
 * filled on the loader thread are read later by the show methods.
 */
package hu.jalbenex.bringapont.widget;

import android.location.Location;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ds.framework.Global;
import ds.framework.common.Common;
import ds.framework.common.HttpRequest;
import ds.framework.common.IDate;
import ds.framework.io.BackgroundThread;
import ds.framework.screen.AbsScreen;
import ds.framework.template.Template;

import hu.jalbenex.bringapont.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeatherWidget {
	private final AbsScreen mOn;
	private final WeatherLoader mLoader;
	private ViewGroup mContainer;
	private int mMax, mMin, mWCode;
	private boolean mLoaded = false;
	/**
	 * Maximum temperatures for the four days after today; Integer.MIN_VALUE marks days the
	 * response lacked.
	 */
	private int[] mRest = new int[4];
	private Location mLoc;
	/**
	 * Day names starting with today: index 0 is today, and 1 to 4 match the entries of mRest.
	 */
	public String[] mDayNames = new String[5];
	
	public WeatherWidget(AbsScreen on) {
		mOn = on;
		mLoader = new WeatherLoader();
	}
	
	public void loadAndShow(Location loc, ViewGroup container) {
		mContainer = container;
		// A repeat request for an equal location shows the earlier data at once; the loader is
		// still restarted below, so the view is rebuilt when the fresh data arrives.
		if (mLoaded && mLoc.equals(loc)) {
			showWeather();
		}
		
		// Cleared before the restart so onFinished shows nothing unless this new cycle succeeds.
		mLoaded = false;
		mLoc = loc;
		mLoader.restart();
	}
	
	class WeatherLoader extends BackgroundThread {
		public WeatherLoader() {
			super(false);
		}
		
		@Override
		protected boolean runCycle() {
			// Without a location or a connection the cycle returns false without making a request.
			if (mLoc != null && Global.connectionChecker.check()) {
				HttpRequest hr = new HttpRequest("http://free.worldweatheronline.com/feed/weather.ashx");
				hr.addData("key", "YOUR_API_KEY");
				hr.addData("format", "json");
				hr.addData("q", mLoc.getLatitude() + "," + mLoc.getLongitude());
				hr.addData("num_of_days", 5);
				try {
					hr.get();
					JSONObject o = new JSONObject(hr.getResponse());
					
					JSONArray ar = o.getJSONObject("data").getJSONArray("weather");
					JSONObject today = ar.getJSONObject(0);
					mMin = today.getInt("tempMinC");
					mMax = today.getInt("tempMaxC");
					mWCode = today.getInt("weatherCode");
					// The two loops share i: the first fills mRest from the response and the
					// second pads the rest. For example, a response with 3 days fills mRest[0] and
					// mRest[1], and mRest[2] and mRest[3] get Integer.MIN_VALUE.
					int i=1;
					for (; i<ar.length() && i<5; i++)
						mRest[i-1] = ar.getJSONObject(i).getInt("tempMaxC");
					for (; i<5; i++)
						mRest[i-1] = Integer.MIN_VALUE;
					
					// The name array is indexed from the current day of the week and wraps after
					// index 6, so a start of 5 yields indexes 5, 6, 0, 1, 2.
					int ind = (new IDate()).dayOfWeek();
					String[] sa = mOn.getContext().getResources().getStringArray(R.array.day_names);
					for (i=0; i<5; i++) {
						mDayNames[i] = sa[ind];
						ind = ++ind >= 7 ? 0 : ind;
					}
					// Set only after every field is filled, so onFinished never shows partial data
					// from this cycle.
					mLoaded = true;
					return true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return false;
		}
		
		@Override
		public void onFinished() {
			if (mLoaded) showWeather();
			super.onFinished();
		}
		
		@Override
		public void onFailure() {
			showError();
			super.onFailure();
		}
	}
	
	void showWeather() {
		try {
			mContainer.removeAllViews();
			ViewGroup widgetView = (ViewGroup)mOn.inflate(R.layout.weather_widget,
					mContainer);
			mContainer.addView(widgetView);
			
			Common.fixTiledBackground(mContainer.findViewById(R.id.container_weather_data));
			
			Template t = new Template(mOn, -1, widgetView);
			// The disabled overlay is hidden here, the reverse of what showError does.
			t.setItems(new Template.TItem[] {
					new Template.TItem(R.id.iv_weather_icon, getIcon(mWCode)),
					new Template.TItem(R.id.tv_current_date, new IDate().getDateString()),
					new Template.TItem(R.id.tv_current_day, mDayNames[0]),
					new Template.TItem(R.id.tv_current_min, mMin),
					new Template.TItem(R.id.tv_current_max, mMax),
					new Template.TItem(R.id.container_disabled, true, Template.GONE)});
			t.fill();
			
			for (int i=0; i<4; i++) {
				// Stops at the first padded day, so a 3-day response adds only two day widgets.
				if (mRest[i] == Integer.MIN_VALUE) break;
				WeatherDayWidget w = new WeatherDayWidget(mRest[i], mDayNames[i+1]);
				w.show((ViewGroup) widgetView.findViewById(R.id.container_days));
			}
		} catch (Exception e) {
		}
	}
	
	void showError() {
		try {
			mContainer.removeAllViews();
			ViewGroup widgetView = (ViewGroup)mOn.inflate(R.layout.weather_widget,
					mContainer);
			mContainer.addView(widgetView);
			
			Template t = new Template(mOn, -1, widgetView);
			// The message depends on a fresh connection check: with a connection the service is
			// reported unavailable, otherwise the missing connection is reported.
			t.setItems(new Template.TItem[] {
					new Template.TItem(R.id.tv_message,
							Global.connectionChecker.check(false) ?
									R.string.error_service_unavailable :
									R.string.error_no_connection, Template.TEXT_RESOURCE),
					new Template.TItem(R.id.container_disabled, true, Template.VISIBLE)});
			t.fill();
		} catch (Exception e) {
		}
	}
	
	// maps the weather service condition codes to the bundled icons
	int getIcon(int id) {
		// Several condition codes share one drawable, and any code not listed returns 0.
		switch(id) {
		case 113: return R.drawable.weather_113;
		
		case 116: return R.drawable.weather_116;
		case 119: return R.drawable.weather_119;
		case 122: return R.drawable.weather_122;
		case 143: return R.drawable.weather_143;
		
		case 176: return R.drawable.weather_296;
		case 182: return R.drawable.weather_296;
		case 185: return R.drawable.weather_296;
		case 263: return R.drawable.weather_296;
		case 266: return R.drawable.weather_296;
		case 281: return R.drawable.weather_296;
		case 293: return R.drawable.weather_296;
		case 296: return R.drawable.weather_296;
		case 311: return R.drawable.weather_296;
		case 353: return R.drawable.weather_296;
		case 362: return R.drawable.weather_296;

		case 284: return R.drawable.weather_308;
		case 299: return R.drawable.weather_308;
		case 302: return R.drawable.weather_308;
		case 305: return R.drawable.weather_308;
		case 308: return R.drawable.weather_308;
		case 314: return R.drawable.weather_308;
		case 356: return R.drawable.weather_308;
		case 359: return R.drawable.weather_308;
		case 365: return R.drawable.weather_308;
		
		case 227: return R.drawable.weather_338;
		case 329: return R.drawable.weather_338;
		case 332: return R.drawable.weather_338;
		case 335: return R.drawable.weather_338;
		case 338: return R.drawable.weather_338;
		case 371: return R.drawable.weather_338;
		
		case 230: return R.drawable.weather_338;
		case 323: return R.drawable.weather_326;
		case 326: return R.drawable.weather_326;
		case 368: return R.drawable.weather_326;
		case 179: return R.drawable.weather_326;
		
		case 317: return R.drawable.weather_320;
		case 320: return R.drawable.weather_320;
		
		case 248: return R.drawable.weather_248;
		case 260: return R.drawable.weather_248;
		
		case 200: return R.drawable.weather_200;
		case 389: return R.drawable.weather_200;
		
		case 386: return R.drawable.weather_386;
		
		case 350: return R.drawable.weather_350;
		case 374: return R.drawable.weather_350;
		
		case 377: return R.drawable.weather_377;
		
		case 395: return R.drawable.weather_395;
		
		case 392: return R.drawable.weather_392;
		}
		
		return 0;
	}
	
	class WeatherDayWidget {
		String day;
		int temp;
		
		public WeatherDayWidget(int temp, String day) {
			this.temp = temp;
			this.day = day;
		}
		
		public void show(ViewGroup parent) {
			ViewGroup root = (ViewGroup)mOn.inflate(R.layout.weather_widget_day, parent);
			Template t = new Template(mOn, -1, root);
			t.setItems(new Template.TItem[] {
					new Template.TItem(R.id.tv_temp, temp),
					new Template.TItem(R.id.tv_day, day)});
			t.fill();
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)root.getLayoutParams();
			// Weight 1 on each day view makes the days split the row's spare width equally.
			lp.weight = 1.0f;
			parent.addView(root);
		}
	}
}
