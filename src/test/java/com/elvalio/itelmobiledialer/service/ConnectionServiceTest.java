/*
 * Robolectric tests of how ConnectionService classifies the network. Each test sets the active
 * network, starts the service with INTERVAL_KEY 1 and polls the static networkType until the
 * expected type appears. URL lookups reach a local IpInfoServer through JVM-wide proxy properties.
 * @After destroys the service and resets the static state, which outlives any one service.
 */
package com.elvalio.itelmobiledialer.service;

import static com.elvalio.itelmobiledialer.service.ConnectionService.networkType;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.elvalio.itelmobiledialer.service.ConnectionService.NetworkType;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.IpInfoServer;

@RunWith(RobolectricTestRunner.class)
public class ConnectionServiceTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private ServiceController<ConnectionService> controller;

	@BeforeClass
	public static void startIpInfo() throws Exception {
		// Port 0 takes a free port, read back below for the proxy settings.
		IpInfoServer ipInfo = new IpInfoServer(0, "Emirates Integrated Telecommunications (du)");
		new Thread(ipInfo).start();
		for (String scheme : new String[]{"http", "https"}) {
			// These properties hold for the whole JVM, so every later URL connection in this class
			// goes through IpInfoServer.
			System.setProperty(scheme + ".proxyHost", "localhost");
			System.setProperty(scheme + ".proxyPort", "" + ipInfo.socket.getLocalPort());
		}
	}

	private void start(NetworkInfo network) {
		shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(network);
		// create and startCommand run onCreate and onStartCommand at once, before the first poll.
		controller = Robolectric.buildService(ConnectionService.class, new Intent(context,
				ConnectionService.class).putExtra(ConnectionService.INTERVAL_KEY, 1)).create()
				.startCommand(0, 1);
	}

	private static NetworkInfo network(int type) {
		// A connected, available network of the given type for the shadow ConnectivityManager.
		return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
				NetworkInfo.State.CONNECTED);
	}

	@After
	public void stop() {
		controller.destroy();
		ConnectionService.resetNetworkState();
	}

	@Test
	public void wifiIsClassifiedByTheOrganisationOfItsAddress() throws Exception {
		start(network(ConnectivityManager.TYPE_WIFI));
		// Wait idles the main looper, which is where IpInfoTask's onPostExecute sets networkType.
		Wait.until(() -> networkType == NetworkType.DU_WIFI);
		assertTrue(ConnectionService.isDuNetwork() && ConnectionService.isDataConnected());
	}

	@Test
	public void mobileDataWithNothingReachableIsFree() throws Exception {
		shadowOf(context.getSystemService(TelephonyManager.class)).setNetworkOperatorName("Etisalat");
		start(network(ConnectivityManager.TYPE_MOBILE));
		Wait.until(() -> networkType == NetworkType.ETISALAT_FREE);
		assertTrue(ConnectionService.isEtisalatNetwork());

		// Changing the operator while the service runs only shows up if the timer keeps
		// reclassifying.
		shadowOf(context.getSystemService(TelephonyManager.class)).setNetworkOperatorName("Vodafone");
		Wait.until(() -> networkType == NetworkType.OTHER_MOBILE_DATA);
		assertTrue(ConnectionService.isDataConnected());
	}

	@Test
	public void noNetworkIsNotConnectedAndDestroyStopsTheTimer() throws Exception {
		networkType = NetworkType.DU_3G;
		ConnectionService.resetNetworkState();
		// resetNetworkState alone puts networkType back to OTHER_MOBILE_DATA.
		assertEquals(NetworkType.OTHER_MOBILE_DATA, networkType);

		networkType = NetworkType.DU_3G;
		start(null);
		Wait.until(() -> networkType == NetworkType.OTHER_MOBILE_DATA);
		// With no active network the type falls back, but data counts as not connected.
		assertFalse(ConnectionService.isDataConnected());

		controller.destroy();
		networkType = NetworkType.DU_3G;
		Thread.sleep(1500);
		// A value set after destroy survives 1.5 s, so no timer run happened after destroy.
		assertEquals(NetworkType.DU_3G, networkType);
	}
}
