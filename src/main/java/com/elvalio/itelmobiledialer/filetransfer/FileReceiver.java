/*
 * Holds the state shared by FileReceiverStarter, which binds socket, and FileReceiveRunnable,
 * which reads from it; stop may be called from the SIP thread while the receive thread runs.
 */
package com.elvalio.itelmobiledialer.filetransfer;

import java.io.File;
import java.net.DatagramSocket;

/**
 * Receives one file over UDP into file, on a socket that FileReceiverStarter binds near port 30000.
 */
public final class FileReceiver {
	public DatagramSocket socket;
	Thread thread;
	final FileReceiveCallback callback;
	final File file;
	volatile boolean receiving;

	public FileReceiver(File file, FileReceiveCallback callback) {
		this.file = file;
		this.callback = callback;
	}

	static void startReceiving(FileReceiver fileReceiver) {
		fileReceiver.receiving = true;
	}

	/** Returns once the socket is bound. */
	public void start() {
		new FileReceiverStarter(this).run();
	}

	/**
	 * Closing the socket also wakes a blocked receive, which then throws and ends the loop.
	 */
	public void stop() {
		receiving = false;
		if (socket != null)
			socket.close();
	}
}
