package com.peldatia.locker.weather;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.peldatia.locker.widget.weather.WeatherStatus;
import com.google.inject.Inject;

import roboguice.inject.ContextSingleton;

/**
 * Registers and clears the hourly alarm that broadcasts ACTION_SERVICE_WEATHER.
 */
@ContextSingleton
public class WeatherManager {

	@Inject
	private Context context;

	/**
	 * The first alarm fires one interval from now; the service sends the first update itself.
	 */
	public void register() {
		// register and clear use the same request code and intent, so they refer to one
		// PendingIntent. FLAG_CANCEL_CURRENT replaces an earlier one, so registering again leaves
		// a single alarm.
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, new Intent(WeatherStatus.ACTION_SERVICE_WEATHER),
				PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The inexact alarm lets the system batch it with others; RTC_WAKEUP wakes the device.
		am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR,
				AlarmManager.INTERVAL_HOUR, sender);
	}

	public void clear() {
		// FLAG_NO_CREATE looks up the existing PendingIntent and never creates one.
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, new Intent(WeatherStatus.ACTION_SERVICE_WEATHER),
				PendingIntent.FLAG_NO_CREATE);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
	}
}
