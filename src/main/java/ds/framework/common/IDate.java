package ds.framework.common;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * A point in time read in the framework's default time zone.
 */
public class IDate {
	/**
	 * setDefaultTimeZone changes the zone of IDates made later; getDateString always formats in
	 * the current one.
	 */
	private static TimeZone sDefaultTimeZone = TimeZone.getDefault();
	
	private final Calendar mCalendar;
	
	public static void setDefaultTimeZone(TimeZone timeZone) {
		sDefaultTimeZone = timeZone;
	}
	
	/**
	 * Now.
	 */
	public IDate() {
		mCalendar = Calendar.getInstance(sDefaultTimeZone);
	}
	
	/**
	 * 0 Monday ... 6 Sunday, the order of R.array.day_names.
	 */
	public int dayOfWeek() {
		// Calendar counts Sunday 1 to Saturday 7: Monday gives (2+5)%7 = 0, Sunday (1+5)%7 = 6.
		return (mCalendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
	}
	
	/**
	 * The date in the default locale's long form.
	 */
	public String getDateString() {
		DateFormat format = DateFormat.getDateInstance(DateFormat.LONG);
		format.setTimeZone(sDefaultTimeZone);
		return format.format(mCalendar.getTime());
	}
}
