/*
 * Android service that owns one SIPProvider, built on the first start whose intent is not null and
 * stopped in onDestroy. Later starts reuse that provider and ignore their extras. showErrorMessage
 * and notifyFileSendingFailed report problems as toasts, whatever thread calls them.
 */
package com.elvalio.itelmobiledialer.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.net.SocketException;

/**
 * Unbound service that sends and receives files through the SIPProvider of its first start.
 */
public class DialerService extends Service {
	public static String USER_KEY = "user";
	/** The SIP server as host:port. */
	public static String SIP_SERVER_KEY = "sip_server";

	SIPProvider sipProvider = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && sipProvider == null) {
			try {
				sipProvider = new SIPProvider(this, intent.getStringExtra(USER_KEY),
						intent.getStringExtra(SIP_SERVER_KEY));
			} catch (SocketException e) {
				// sipProvider stays null, so the next start tries again with that intent's extras.
				Log.e("DialerService", "No SIP socket", e);
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/** Shows reason as a toast; callable from any thread. */
	public void showErrorMessage(String reason) {
		// Toasts need the main looper, so the call is posted there instead of running on the SIP
		// or sender thread.
		new Handler(Looper.getMainLooper())
				.post(() -> Toast.makeText(this, reason, Toast.LENGTH_LONG).show());
	}

	public void notifyFileSendingFailed() {
		showErrorMessage("The file could not be sent");
	}

	@Override
	public void onDestroy() {
		if (sipProvider != null)
			sipProvider.stop();
		super.onDestroy();
	}
}
