/*
 * Timer task that, on every run, asks ConnectionService.updateNetworkType to reclassify the
 * network for the given service.
 */
package com.elvalio.itelmobiledialer.service;

import java.util.TimerTask;

final class NetworkPingTask extends TimerTask {
	private final ConnectionService service;

	NetworkPingTask(ConnectionService service) {
		this.service = service;
	}

	@Override
	public void run() {
		ConnectionService.updateNetworkType(service);
	}
}
