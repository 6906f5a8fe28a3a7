/*
 * Owns the UDP socket connected to the SIP server and a thread that registers the user, then
 * dispatches every datagram that arrives. Offers go out from FileSenderQueue's thread through
 * offerFile and are kept in offers by callId, so a later 200 can find the local path. A 200 is
 * acted on only for the queue's active callId. An incoming offer becomes a stored row, plus a
 * FileReceiver bound before the 200 names its port, plus an entry in receivers so a CANCEL can
 * stop it. stop closes the socket, ending the read loop.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.util.Log;

import com.elvalio.itelmobiledialer.data.FileTransferInfo;
import com.elvalio.itelmobiledialer.data.FileTransferStore;
import com.elvalio.itelmobiledialer.filetransfer.FileReceiveCallback;
import com.elvalio.itelmobiledialer.filetransfer.FileReceiver;
import com.elvalio.itelmobiledialer.filetransfer.FileSenderQueue;
import com.elvalio.itelmobiledialer.service.DialerService;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registers the user at the SIP server and carries the file signalling, a UDP text datagram each:
 * REGISTER user; MESSAGE to from callId [file]:name (the offer); 200 to from callId host:port (the
 * accept, naming the receiver); 404 to from callId reason; CANCEL to from callId.
 */
public final class SIPProvider implements Runnable {
	private final DialerService dialerService;
	private final String user;
	private final String server;
	private final DatagramSocket socket;
	public final FileSenderQueue fileSenderQueue;
	/**
	 * Concurrent because offerFile writes it on the sender thread while handle reads it on the SIP
	 * thread.
	 */
	private final ConcurrentHashMap<String, FileTransferInfo> offers = new ConcurrentHashMap<>();
	public final HashMap<String, FileReceiver> receivers = new HashMap<>();

	/** server is the SIP server's host:port. */
	public SIPProvider(DialerService dialerService, String user, String server) throws SocketException {
		this.dialerService = dialerService;
		this.user = user;
		this.server = server;
		socket = new DatagramSocket();
		fileSenderQueue = new FileSenderQueue(this);
		// Started last, after every field is set, because run uses them at once.
		new Thread(this, "SIPProvider").start();
	}

	public DialerService getDialerService() {
		return dialerService;
	}

	private static InetSocketAddress address(String hostPort) {
		// The last colon splits host from port, so localhost:5060 gives localhost and 5060; with
		// no colon, substring throws.
		int colon = hostPort.lastIndexOf(':');
		return new InetSocketAddress(hostPort.substring(0, colon),
				Integer.parseInt(hostPort.substring(colon + 1)));
	}

	private void send(String message) {
		try {
			byte[] data = message.getBytes("UTF-8");
			socket.send(new DatagramPacket(data, data.length));
		} catch (Exception e) {
			Log.e("SIPProvider", "Could not send " + message, e);
		}
	}

	public void offerFile(FileTransferInfo fileTransferInfo) {
		offers.put(fileTransferInfo.callId, fileTransferInfo);
		// substring(7) drops the [file]: prefix and only the file name is offered:
		// [file]:/sdcard/a.txt offers a.txt.
		send("MESSAGE " + fileTransferInfo.recipient + " " + user + " " + fileTransferInfo.callId
				+ " [file]:" + new File(fileTransferInfo.content.substring(7)).getName());
	}

	public void cancelFileTransfer(String callId) {
		// callId must be in offers, or get returns null and this throws.
		send("CANCEL " + offers.get(callId).recipient + " " + user + " " + callId);
	}

	@Override
	public void run() {
		try {
			// Connecting also makes receive accept datagrams from the server alone.
			socket.connect(address(server));
		} catch (Exception e) {
			Log.e("SIPProvider", "Bad SIP server " + server, e);
			return;
		}
		send("REGISTER " + user);
		byte[] buffer = new byte[65536];
		while (!socket.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				// A limit of 5 keeps the last field whole, spaces included, such as a 404 reason.
				handle(new String(buffer, 0, packet.getLength(), "UTF-8").split(" ", 5));
			} catch (Exception e) {
				Log.w("SIPProvider", "Message not handled", e);
			}
		}
	}

	private void handle(String[] fields) {
		String from = fields[2];
		String callId = fields[3];
		if (fields[0].equals("MESSAGE")) {
			FileTransferInfo fileTransferInfo = new FileTransferInfo();
			fileTransferInfo.time = System.currentTimeMillis();
			fileTransferInfo.recipient = user;
			fileTransferInfo.sender = from;
			fileTransferInfo.messageType = 1;
			// The stored content keeps the [file]: prefix, while the receiver's file takes the
			// bare name under getFilesDir.
			fileTransferInfo.content = fields[4];
			fileTransferInfo.direction = 1;
			fileTransferInfo.callId = callId;
			fileTransferInfo.status = 100;
			FileTransferStore store = FileTransferStore.getInstance(dialerService);
			store.insert(fileTransferInfo);
			FileReceiver receiver = new FileReceiver(new File(dialerService.getFilesDir(),
					fields[4].substring(7)), new FileReceiveCallback(store, callId));
			// start returns with the socket bound, so its port can go into the 200 right after.
			receiver.start();
			receivers.put(callId, receiver);
			// The 200 names this socket's local address, the interface that reaches the server,
			// together with the receiver's port.
			send("200 " + from + " " + user + " " + callId + " "
					+ socket.getLocalAddress().getHostAddress() + ":" + receiver.socket.getLocalPort());
		} else if (fields[0].equals("200") && callId.equals(fileSenderQueue.getActiveCallId())) {
			// 1024 file bytes per datagram
			fileSenderQueue.startFileSending(1024, address(fields[4]),
					offers.get(callId).content.substring(7), from, callId);
		} else if (fields[0].equals("404")) {
			// fields[4] is the reason text, passed to the queue along with the callId.
			fileSenderQueue.onFileSendingFailedForErrorMessage(fields[4], callId);
		} else if (fields[0].equals("CANCEL")) {
			FileReceiver receiver = receivers.get(callId);
			if (receiver != null)
				receiver.stop();
			fileSenderQueue.rejectFile(callId);
		}
	}

	public void stop() {
		socket.close();
		fileSenderQueue.stopThread();
	}
}
