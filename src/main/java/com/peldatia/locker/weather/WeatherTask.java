/*
 * Runs weather requests in the background, then saves and announces their string response to the
 * lock screen. Subclasses get the coordinates, URL and key through the constructor and must supply
 * call() and getJsonObject(). They can POST a JSON body or GET a URL through the two helpers, both
 * with 5-second timeouts. On success the raw response is committed to the "weather" preferences
 * and then the weather broadcast is sent, which WeatherStatusManager answers by rereading that
 * preference.
 */
package com.peldatia.locker.weather;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.peldatia.locker.util.ContextUtils;
import com.peldatia.locker.widget.weather.WeatherStatus;

import java.net.URI;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

import roboguice.util.RoboAsyncTask;

public abstract class WeatherTask extends RoboAsyncTask<String> {

	/**
	 * Shared with WeatherStatusManager, which reads the stored response back by this key.
	 */
	private static final String SHARED_PREF_SERVICE_WEATHER = "service_current_weather";

	static final int SUCCESS_CODE = 0;

	double latitude;
	double longitude;
	String url;
	String apiKey;

	protected WeatherTask(Context context, String url, String apiKey, double latitude, double longitude) {
		super(context);
		this.url = url;
		this.apiKey = apiKey;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	/**
	 * Posts body as JSON to the address MacUrlHelper builds from the API key, URL and body, and
	 * returns the whole response entity rather than only its body.
	 */
	protected ResponseEntity<String> getResponseEntity(String url, String apiKey, String body) throws Exception {
		HttpComponentsClientHttpRequestFactory httpComponentsClientHttpRequestFactory = getHttpClientFactory();

		RestTemplate restTemplate = new RestTemplate(httpComponentsClientHttpRequestFactory);
		// Added so the response body can be read as a plain String.
		restTemplate.getMessageConverters().add(new StringHttpMessageConverter());

		HttpHeaders httpHeaders = new HttpHeaders();
		httpHeaders.setContentType(MediaType.APPLICATION_JSON);
		HttpEntity<String> requestEntity = new HttpEntity<String>(body, httpHeaders);

		String encryptUrl = MacUrlHelper.getEncryptUrl(apiKey, url, body);
		URI uri = new URI(encryptUrl);

		return restTemplate.exchange(uri, HttpMethod.POST, requestEntity, String.class);
	}

	protected String getResponse(String url) throws Exception {
		HttpComponentsClientHttpRequestFactory httpComponentsClientHttpRequestFactory = getHttpClientFactory();

		RestTemplate restTemplate = new RestTemplate(httpComponentsClientHttpRequestFactory);
		restTemplate.getMessageConverters().add(new StringHttpMessageConverter());

		return restTemplate.getForObject(url, String.class);
	}

	private HttpComponentsClientHttpRequestFactory getHttpClientFactory() {
		HttpComponentsClientHttpRequestFactory httpComponentsClientHttpRequestFactory = new HttpComponentsClientHttpRequestFactory();
		// Both timeouts are in milliseconds, so a stalled connect or read fails after 5 seconds.
		httpComponentsClientHttpRequestFactory.setReadTimeout(5000);
		httpComponentsClientHttpRequestFactory.setConnectTimeout(5000);
		return httpComponentsClientHttpRequestFactory;
	}

	protected Locale getLanguage() {
		return context.getResources().getConfiguration().locale;
	}

	protected abstract JSONObject getJsonObject() throws JSONException;

	@Override
	protected void onSuccess(String response) throws Exception {
		super.onSuccess(response);
		// Saving comes before the broadcast because the receiver reads the preference as soon as
		// the broadcast lands.
		saveWeatherInfo(response);

		Intent intent = new Intent(WeatherStatus.ACTION_SERVICE_WEATHER_STATUS_MANAGER);
		getContext().sendBroadcast(intent);
	}

	protected String getCurrentLanguage() {
		Locale current = getLanguage();
		// Falls back to the JVM default locale when the configuration has none; the result is a
		// language code such as "en".
		return current == null ? Locale.getDefault().getLanguage() : current.getLanguage();
	}

	protected void saveWeatherInfo(String value) {
		SharedPreferences preferences = ContextUtils.getLockerSharedPreferences(context, "weather");
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(SHARED_PREF_SERVICE_WEATHER, value);
		// commit writes synchronously, so the value is stored before onSuccess sends its
		// broadcast.
		editor.commit();
	}

}
