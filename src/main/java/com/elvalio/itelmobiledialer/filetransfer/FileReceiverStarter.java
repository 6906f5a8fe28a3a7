/*
 * Binds a UDP socket for a FileReceiver by trying consecutive ports from a start near 30000
 * derived from RandomUtil.randomInt(), with a one-second receive timeout. It then calls
 * FileReceiver.startReceiving and runs a FileReceiveRunnable on a new thread, which it stores in
 * the receiver's thread field.
 */
package com.elvalio.itelmobiledialer.filetransfer;

import android.util.Log;

import com.elvalio.itelmobiledialer.util.RandomUtil;

import java.net.DatagramSocket;

final class FileReceiverStarter implements Runnable {
	final FileReceiver fileReceiver;

	FileReceiverStarter(FileReceiver fileReceiver) {
		this.fileReceiver = fileReceiver;
	}

	@Override
	public final void run() {
		try {
			Log.d("FileReceiver", "Creating and connecting socket");
			// Cleared first so that the loop below always builds a new socket, whatever value the
			// field held before.
			fileReceiver.socket = null;
			int port;
			int attempt = 0;
			// try consecutive ports from a random start near 30000 until one binds
			for (port = RandomUtil.randomInt() % 1000 + 30000; fileReceiver.socket == null;) {

				try {
					// attempt is incremented even when the constructor throws, so a busy port
					// moves the next try one port up; e.g. start 30412 tries 30412, then 30413,
					// and so on.
					fileReceiver.socket = new DatagramSocket(port + attempt++);
					// If this throws, the socket is already assigned, so the loop still ends with
					// a bound socket.
					fileReceiver.socket.setSoTimeout(1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			Log.i("FileReceiver", "Socket Created at : "
					+ fileReceiver.socket.getLocalSocketAddress().toString());
			// startReceiving runs on this thread before the receive thread is created.
			FileReceiver.startReceiving(fileReceiver);
			fileReceiver.thread = new Thread(new FileReceiveRunnable(fileReceiver, fileReceiver.callback));
			fileReceiver.thread.start();
		} catch (Exception e) {
			Log.e("FileReceiver", "Socket exeption inside Start receiving function");
			e.printStackTrace();
		}
	}
}
