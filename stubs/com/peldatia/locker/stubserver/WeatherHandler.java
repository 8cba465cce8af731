package com.peldatia.locker.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the weather server. Answers the app's POST {latitude, longitude, language}
 * (WeatherReceiver) with the figures of the nearest place in stubs/weather-places.txt, named in
 * the asked language (English when missing), once the key and the HMAC-SHA1 of the body that
 * MacUrlHelper puts in the query check out; otherwise 403 with code 403.
 */
public class WeatherHandler implements HttpHandler {

	/** The app's weather_api_key. */
	static final String API_KEY = "locker-weather-key";

	private final ObjectMapper mapper = new ObjectMapper();
	private final List<String[]> places = new ArrayList<String[]>();

	public WeatherHandler() throws IOException {
		for (String line : Files.readAllLines(Paths.get("stubs/weather-places.txt"))) {
			if (!line.startsWith("#")) {
				places.add(line.split(";"));
			}
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		Map<String, String> query = new HashMap<String, String>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
			String[] keyValue = pair.split("=", 2);
			query.put(keyValue[0], keyValue.length < 2 ? "" : URLDecoder.decode(keyValue[1], "UTF-8"));
		}
		Map<String, Object> answer = new HashMap<String, Object>();
		int status = 200;
		if (!API_KEY.equals(query.get("key")) || !sign(body).equals(query.get("mac"))) {
			status = 403;
			answer.put("code", 403);
		} else {
			JsonNode request = mapper.readTree(body);
			String[] place = nearest(request.path("latitude").asDouble(), request.path("longitude").asDouble());
			String name = null;
			for (int i = 4; i < place.length; i++) {
				String[] languageName = place[i].split("=", 2);
				if (name == null || languageName[0].equals(request.path("language").asText())) {
					name = languageName[1];
				}
			}
			Map<String, Object> weather = new HashMap<String, Object>();
			weather.put("temp", Double.valueOf(place[2]));
			weather.put("weatherId", Integer.valueOf(place[3]));
			Map<String, Object> location = new HashMap<String, Object>();
			location.put("cityName", name);
			answer.put("code", 0);
			answer.put("weather", weather);
			answer.put("location", location);
		}
		byte[] out = mapper.writeValueAsBytes(answer);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, out.length);
		OutputStream stream = exchange.getResponseBody();
		stream.write(out);
		stream.close();
	}

	private String sign(byte[] body) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(API_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			return Base64.getEncoder().encodeToString(mac.doFinal(body));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The place with the smallest distance on a flat map, longitude scaled by the latitude. */
	private String[] nearest(double latitude, double longitude) {
		String[] best = null;
		double bestDistance = Double.MAX_VALUE;
		for (String[] place : places) {
			double dLat = Double.parseDouble(place[0]) - latitude;
			double dLon = (Double.parseDouble(place[1]) - longitude) * Math.cos(Math.toRadians(latitude));
			if (dLat * dLat + dLon * dLon < bestDistance) {
				bestDistance = dLat * dLat + dLon * dLon;
				best = place;
			}
		}
		return best;
	}
}
