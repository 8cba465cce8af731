/*
 * Refreshes the lock screen's weather view whenever a weather broadcast arrives. The receiver is
 * registered on activity create and removed on destroy, listening for
 * WeatherStatus.ACTION_SERVICE_WEATHER_STATUS_MANAGER, which WeatherTask sends after saving its
 * JSON response to the "weather" preferences. updateView finds the theme's WeatherStatus view,
 * reads temperature, weather id and city from that stored JSON and pushes them into the view. When
 * nothing is stored yet, it calls setGoneWeatherUnit instead.
 */
package com.peldatia.locker.weather;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.peldatia.locker.R;
import com.peldatia.locker.theme.ThemeManager;
import com.peldatia.locker.util.ContextUtils;
import com.peldatia.locker.widget.weather.WeatherStatus;
import com.google.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.activity.event.OnCreateEvent;
import roboguice.activity.event.OnDestroyEvent;
import roboguice.event.Observes;
import roboguice.inject.ContextSingleton;
import roboguice.receiver.RoboBroadcastReceiver;
import roboguice.util.Ln;

/* 잠금화면에서 날씨정보를 중앙에서 관리하기 위한 클래스입니다.
*  서비스에서 날씨정보를 불러와서 "weather" 환경설정에 저장하고, 갱신 방송을 받으면
*  WeatherStatus 객체를 조회하여 날씨정보를 설정하고 갱신해줍니다.
* */
@ContextSingleton
public class WeatherStatusManager {

	/**
	 * Must match the key WeatherTask writes its response under, or no data is ever found.
	 */
	private final static String SHARED_PREF_SERVICE_WEATHER = "service_current_weather";

	@Inject	private Context context;
	@Inject	private Activity activity;
	@Inject private ThemeManager themeManager;

	/**
	 * Last WeatherStatus found; it is kept when the theme has no weather id, so a later refresh
	 * reuses it.
	 */
	private WeatherStatus weatherLayout;

	private WeatherStatusManagerReceiver weatherStatusManagerReceiver;

	private void onActivityCreate(@Observes OnCreateEvent event) {
		weatherStatusManagerReceiver = new WeatherStatusManagerReceiver();
		context.registerReceiver(weatherStatusManagerReceiver, new IntentFilter(WeatherStatus.ACTION_SERVICE_WEATHER_STATUS_MANAGER));
	}

	private void onActivityDestroy(@Observes OnDestroyEvent event) {
		try {
			// Caught because unregistering throws if the receiver was never registered or is
			// already gone.
			context.unregisterReceiver(weatherStatusManagerReceiver);
		} catch (Exception e) {
			Ln.e(e);
		}
	}

	class WeatherStatusManagerReceiver extends RoboBroadcastReceiver {

		@Override
		protected void handleReceive(Context context, Intent intent) {
			super.handleReceive(context, intent);
			if (WeatherStatus.ACTION_SERVICE_WEATHER_STATUS_MANAGER.equals(intent.getAction())) {
				updateView();
			}
		}

	}

	private void updateView() {
		int weatherLayoutId = themeManager.getThemeResources().getResId(R.id.weather);

		if (weatherLayoutId != 0) {
			// A theme whose weather id points at some other kind of view gets no update at all.
			if (!(activity.findViewById(weatherLayoutId) instanceof WeatherStatus)) {
				return;
			}
			this.weatherLayout = (WeatherStatus) activity.findViewById(weatherLayoutId);
		}

		SharedPreferences preferences = ContextUtils.getLockerSharedPreferences(context, "weather");
		String data = preferences.getString(SHARED_PREF_SERVICE_WEATHER, null);
		try {
			if (data != null) {
				Ln.d(data);
				JSONObject weatherJsonObject = new JSONObject(data);
				JSONObject weatherData = weatherJsonObject.getJSONObject("weather");
				String temp = weatherData.getString("temp");
				int weatherId = weatherData.getInt("weatherId");
				JSONObject locationData = weatherJsonObject.getJSONObject("location");
				// When cityName is absent, the second-to-last nameList entry's longName is used;
				// if that also fails, for instance with fewer than two entries, the name stays
				// empty.
				String cityName = "";
				try {
					cityName = locationData.getString("cityName");
				} catch (JSONException e) {
					Ln.d(e);
					try {
						JSONArray nameList = locationData.getJSONArray("nameList");
						cityName = nameList.getJSONObject(nameList.length() - 2).getString("longName");
					} catch (Exception e2) {
					}
				}

				if (weatherLayout != null) {
					weatherLayout.setWeatherData(Float.valueOf(temp), weatherId, cityName);
					weatherLayout.update();
				}
			} else {
				if (weatherLayout != null) {
					weatherLayout.setGoneWeatherUnit();
				}
			}
		} catch (JSONException e) {
			Ln.w(e);
		}
	}
}
