/*
 * Reports whether a millisecond timestamp falls on the current calendar day, comparing year, month
 * and day of month in the default time zone.
 */
package com.peldatia.locker.util;

import java.util.Calendar;

public class DateUtils {
	public static boolean isToday(long time) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		int year = cal.get( Calendar.YEAR );
		int month = cal.get( Calendar.MONTH );
		int date = cal.get( Calendar.DATE );

		// The same Calendar is reused; its fields were read out before it is moved to now.
		cal.setTimeInMillis(System.currentTimeMillis());
		int now_year = cal.get( Calendar.YEAR );
		int now_month = cal.get( Calendar.MONTH );
		int now_date = cal.get( Calendar.DATE );

		return ( year == now_year && month == now_month && date == now_date );
	}
}
