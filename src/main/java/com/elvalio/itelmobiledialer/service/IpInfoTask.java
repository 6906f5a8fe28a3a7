/*
 * AsyncTask that fetches the JSON at the URL it is executed with on a background thread. Then, on
 * the main thread, it sets ConnectionService.networkType from the org field.
 */
package com.elvalio.itelmobiledialer.service;

import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONObject;

import java.net.URLConnection;
import java.net.URL;

/**
 * Classifies a Wi-Fi connection by the "org" that the URL it is given reports for the address.
 */
final class IpInfoTask extends AsyncTask<String, Void, String> {

	IpInfoTask(ConnectionService service) {
	}

	@Override
	protected String doInBackground(String... urls) {
		try {
			URLConnection connection = new URL(urls[0]).openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			return new JSONObject(new String(connection.getInputStream().readAllBytes(), "UTF-8"))
					.getString("org");
		} catch (Exception e) {
			Log.e(ConnectionService.TAG, "IP info lookup failed", e);
			// Any failure, such as a five-second timeout, bad JSON or a missing org, gives the
			// empty string, which onPostExecute maps to OTHER_WIFI.
			return "";
		}
	}

	@Override
	protected void onPostExecute(String org) {
		// These are plain substring tests in this order, so an org holding both matches the first.
		if (org.toLowerCase().contains("etisalat")) {
			ConnectionService.networkType = ConnectionService.NetworkType.ETISALAT_WIFI;
		} else if (org.toLowerCase().contains("du")) {
			ConnectionService.networkType = ConnectionService.NetworkType.DU_WIFI;
		} else {
			ConnectionService.networkType = ConnectionService.NetworkType.OTHER_WIFI;
		}
	}
}
