package com.peldatia.locker.weather;

import android.util.Base64;

import java.net.URLEncoder;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds a request URL that carries the API key and an HMAC-SHA1 of the request body keyed with
 * it, so a server that knows the key can check the body.
 */
public class MacUrlHelper {

	public static String getEncryptUrl(String apiKey, String url, String body) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(apiKey.getBytes("UTF-8"), "HmacSHA1"));
		// NO_WRAP keeps line breaks out of the query string.
		String digest = Base64.encodeToString(mac.doFinal(body.getBytes("UTF-8")), Base64.NO_WRAP);
		// Both values are URL-encoded because Base64 can contain '+', '/' and '='. The url must
		// not already hold a query, since "?" is appended.
		return url + "?key=" + URLEncoder.encode(apiKey, "UTF-8") + "&mac=" + URLEncoder.encode(digest, "UTF-8");
	}
}
