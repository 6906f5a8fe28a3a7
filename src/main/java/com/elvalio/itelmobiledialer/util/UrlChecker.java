/*
 * Blocking HTTP probe; call it off the main thread, since it can wait for both timeouts.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;

import java.net.HttpURLConnection;
import java.net.URL;

public class UrlChecker {

	/** True when the URL answers 200 within the timeouts; false on any other answer or error. */
	public boolean isReachable(Context context, String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(3000);
			connection.setReadTimeout(3000);
			// getResponseCode sends the request and waits for it; a followed redirect that ends in
			// 200 also counts.
			return connection.getResponseCode() == 200;
		} catch (Exception e) {
			return false;
		}
	}
}
