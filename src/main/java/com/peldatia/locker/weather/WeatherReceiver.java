package com.peldatia.locker.weather;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

import com.peldatia.locker.LockerApplication;
import com.peldatia.locker.R;
import com.peldatia.locker.theme.ThemeManager;
import com.peldatia.locker.util.ContextUtils;
import com.peldatia.locker.widget.weather.WeatherStatus;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.receiver.RoboBroadcastReceiver;

/**
 * On ACTION_SERVICE_WEATHER, fetches the weather for the last known location when the current
 * theme's weather widget is on and the user agreed to location use. WeatherTask stores the answer
 * and tells WeatherStatusManager.
 */
public class WeatherReceiver extends RoboBroadcastReceiver {

	/**
	 * Tried in this order; the first last-known location found is used. No fresh fix is requested,
	 * so the location may be old.
	 */
	private static final String[] PROVIDERS = {LocationManager.NETWORK_PROVIDER,
			LocationManager.PASSIVE_PROVIDER, LocationManager.GPS_PROVIDER};

	@Override
	protected void handleReceive(Context context, Intent intent) {
		super.handleReceive(context, intent);
		if (!WeatherStatus.ACTION_SERVICE_WEATHER.equals(intent.getAction())) {
			return;
		}
		SharedPreferences sharedPreferences = ContextUtils.getLockerDefaultSharedPreferences(context);
		// Only an explicit 1 fetches. -1 (never asked) and 0 (refused) both return here.
		if (sharedPreferences.getInt(LockerApplication.KEY_AGREE_LOCATION, -1) != 1 || !isWeatherWidgetOn(context, sharedPreferences)) {
			return;
		}

		Location location = null;
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// The loop stops at the first provider that has a location.
		for (int i = 0; i < PROVIDERS.length && location == null; i++) {
			location = locationManager.getLastKnownLocation(PROVIDERS[i]);
		}
		if (location == null) {
			return;
		}

		// RoboAsyncTask injects through its context, which must be RoboGuice's or the application.
		new WeatherTask(context.getApplicationContext(), context.getString(R.string.api_weather_current), context.getString(R.string.weather_api_key),
				location.getLatitude(), location.getLongitude()) {

			@Override
			protected JSONObject getJsonObject() throws JSONException {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("latitude", latitude);
				jsonObject.put("longitude", longitude);
				jsonObject.put("language", getCurrentLanguage());
				return jsonObject;
			}

			/**
			 * An answer whose code is not SUCCESS_CODE fails the task, so the stored weather is kept.
			 */
			@Override
			public String call() throws Exception {
				String response = getResponseEntity(url, apiKey, getJsonObject().toString()).getBody();
				// A missing "code" throws JSONException, which also fails the task.
				if (new JSONObject(response).getInt("code") != SUCCESS_CODE) {
					throw new Exception("weather code error: " + response);
				}
				return response;
			}
		}.execute();
	}

	/**
	 * Read from the current theme's widget preferences as the lock screen reads it; on when
	 * nothing is stored.
	 */
	private boolean isWeatherWidgetOn(Context context, SharedPreferences sharedPreferences) {
		String themePackageName = sharedPreferences.getString(ThemeManager.CURRENT_THEME_KEY, ThemeManager.DEFAULT_THEME_VALUE);
		SharedPreferences themeSharedPreferences = ContextUtils.getThemeSharedPreferences(context, themePackageName);
		// Stored as text. Any value other than "true", ignoring case, reads as off.
		return Boolean.parseBoolean(themeSharedPreferences.getString(
				LockerApplication.KEY_THEME_WIDGET_USAGE + WeatherStatus.class.getName(), String.valueOf(true)));
	}
}
