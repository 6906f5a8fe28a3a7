/*
 * Runs a Timer that schedules NetworkPingTask every interval seconds and keeps static state on the
 * current connection in networkType and networkConnected. updateNetworkType sorts mobile data by
 * operator name and by whether YouTube, or failing that mobile Twitter, is reachable through
 * UrlChecker, while Wi-Fi is handed to IpInfoTask. The static helpers read that state to report
 * whether data is connected and which operator is in use. onStartCommand must run before
 * updateNetworkType meets a mobile network, because it is what sets telephonyManager.
 */
package com.elvalio.itelmobiledialer.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import com.elvalio.itelmobiledialer.util.UrlChecker;

import java.util.Timer;

public class ConnectionService extends Service {

	private boolean pingEnabled = false;
	private boolean pingInProgress = false;
	TelephonyManager telephonyManager=null;

	/**
	 * Seconds between ping runs; it is multiplied by 1000 for the Timer period.
	 */
	private int interval = 30;
	private String lastResult = null;
	private String pingUrl = null;
	private Timer pingTimer = null;
	private String activityName;
	int pingPort = 80;
	Handler handler = null;
	public static String TAG = "ConnectionService";

	public enum NetworkType {
		ETISALAT_WIFI,
		ETISALAT_3G,
		ETISALAT_SOCIAL,
		ETISALAT_FREE,
		ETISALAT,
		DU_WIFI,
		DU_3G,
		DU_SOCIAL,
		DU_FREE,
		DU,
		OTHER_MOBILE_DATA,
		OTHER_WIFI
	}

	/**
	 * Starts as OTHER_MOBILE_DATA, which also stands for no network and for an unrecognised mobile
	 * operator.
	 */
	public static NetworkType networkType =NetworkType.OTHER_MOBILE_DATA;
	/** The last result of updateNetworkType; tells the two meanings of OTHER_MOBILE_DATA apart. */
	static boolean networkConnected = false;
	static String pingTarget = null;

	public static String INTERVAL_KEY = "interval";
	public static String URL_PING_KEY = "url_ping";
	public static String ACTIVITY_NAME_KEY = "activity_name";

	/**
	 * Classifies the active connection by operator and by which sites are
	 * reachable; returns false when there is no active network.
	 */
	static boolean updateNetworkType(ConnectionService service) {
		NetworkInfo activeNetworkInfo = ((ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		boolean connected;
		if (activeNetworkInfo != null) {
			// Wi-Fi is classified asynchronously by IpInfoTask, so networkType is not yet updated
			// when this returns true.
			if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				new IpInfoTask(service).execute(new String[]{"http://ipinfo.io/json"});
				connected = true;
			} else {
				if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
					// Each test lowercases again; "etisalat" is checked first, so a name
					// containing both strings counts as Etisalat, and "du" matches anywhere in the
					// name.
					String operatorName = service.telephonyManager.getNetworkOperatorName().toUpperCase();
					// The bare ETISALAT or DU value set here is always overwritten below, so other
					// threads see it only while the reachability checks run.
					if (networkType == NetworkType.OTHER_MOBILE_DATA) {
						if (operatorName.toLowerCase().contains("etisalat")) {
							networkType = NetworkType.ETISALAT;
						} else if (operatorName.toLowerCase().contains("du")) {
							networkType = NetworkType.DU;
						} else {
							networkType = NetworkType.OTHER_MOBILE_DATA;
						}
					}
					// YouTube reachable gives the 3G value, otherwise Twitter reachable gives
					// SOCIAL, otherwise FREE; e.g. operator "du" with YouTube unreachable and
					// Twitter reachable gives DU_SOCIAL.
					if (new UrlChecker()
							.isReachable(service.getApplicationContext(), "https://www.youtube.com/")) {
						if (operatorName.toLowerCase().contains("etisalat")) {
							networkType = NetworkType.ETISALAT_3G;
						} else if (operatorName.toLowerCase().contains("du")) {
							networkType = NetworkType.DU_3G;
						} else {
							networkType = NetworkType.OTHER_MOBILE_DATA;
						}
					} else if (new UrlChecker()
							.isReachable(service.getApplicationContext(), "https://mobile.twitter.com/")) {
						if (operatorName.toLowerCase().contains("etisalat")) {
							networkType = NetworkType.ETISALAT_SOCIAL;
						} else if (operatorName.toLowerCase().contains("du")) {
							networkType = NetworkType.DU_SOCIAL;
						} else {
							networkType = NetworkType.OTHER_MOBILE_DATA;
						}
					} else if (operatorName.toLowerCase().contains("etisalat")) {
						networkType = NetworkType.ETISALAT_FREE;
					} else if (operatorName.toLowerCase().contains("du")) {
						networkType = NetworkType.DU_FREE;
					} else {
						networkType = NetworkType.OTHER_MOBILE_DATA;
					}
				}
				// Also reached for a network that is neither Wi-Fi nor mobile, which counts as
				// connected but leaves networkType unchanged.
				connected = true;
			}
		} else {
			connected = false;
		}
		// With no active network the type falls back to OTHER_MOBILE_DATA, and networkConnected is
		// set to false on the next line.
		if (!connected) {
			networkType = NetworkType.OTHER_MOBILE_DATA;
		}
		networkConnected = connected;
		return connected;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			// With a null intent the previous interval, URL and activity name are kept.
			interval = intent.getIntExtra(INTERVAL_KEY, 30);
			pingUrl = intent.getStringExtra(URL_PING_KEY);
			activityName = intent.getStringExtra(ACTIVITY_NAME_KEY);
		}
		telephonyManager=(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// Cancelling the old timer keeps repeated start commands from stacking several ping
		// timers.
		if (pingTimer != null) {
			pingTimer.cancel();
			pingTimer = null;
		}
		pingTimer = new Timer();
		// The first run has no delay; interval 30 gives a 30000 ms period, while an interval of
		// zero or below makes schedule throw IllegalArgumentException.
		pingTimer.schedule(new NetworkPingTask(ConnectionService.this), 0, interval * 1000);

		return super.onStartCommand(intent, flags, startId);
	}

	public static void resetNetworkState() {
		networkType = NetworkType.OTHER_MOBILE_DATA;
		networkConnected = false;
	}

	public static boolean isDataConnected() {
		// Every value counts as connected; OTHER_MOBILE_DATA only while there is an active network.
		return ConnectionService.networkType == NetworkType.OTHER_WIFI
				|| ConnectionService.networkType == NetworkType.ETISALAT_WIFI
				|| ConnectionService.networkType == NetworkType.DU_WIFI
				|| ConnectionService.networkType == NetworkType.ETISALAT_3G
				|| ConnectionService.networkType == NetworkType.DU_3G
				|| ConnectionService.networkType == NetworkType.ETISALAT_SOCIAL
				|| ConnectionService.networkType == NetworkType.DU_SOCIAL
				|| ConnectionService.networkType == NetworkType.ETISALAT_FREE
				|| ConnectionService.networkType == NetworkType.ETISALAT
				|| ConnectionService.networkType == NetworkType.DU
				|| ConnectionService.networkType == NetworkType.DU_FREE
				|| networkConnected;
	}

	public static boolean isDuNetwork() {
		return ConnectionService.networkType == NetworkType.DU_WIFI
				|| ConnectionService.networkType == NetworkType.DU
				|| ConnectionService.networkType == NetworkType.DU_3G
				|| ConnectionService.networkType == NetworkType.DU_SOCIAL
				|| ConnectionService.networkType == NetworkType.DU_FREE;
	}

	public static boolean isEtisalatNetwork() {
		return ConnectionService.networkType == NetworkType.ETISALAT
				|| ConnectionService.networkType == NetworkType.ETISALAT_WIFI
				|| ConnectionService.networkType == NetworkType.ETISALAT_SOCIAL
				|| ConnectionService.networkType == NetworkType.ETISALAT_FREE
				|| ConnectionService.networkType == NetworkType.ETISALAT_3G;
	}

	@Override
	public void onDestroy() {
		pingTimer.cancel();
		super.onDestroy();
	}
}
