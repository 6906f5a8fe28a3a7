/*
 * Receive loop of one FileReceiver: it writes in-order payloads to the receiver's file and acks
 * every datagram, then stops the receiver and reports once through the callback.
 */
package com.elvalio.itelmobiledialer.filetransfer;

import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

/**
 * Writes the datagrams of FileSender in order and acks each with its sequence number, until the
 * empty one that ends the file, or until the receiver is stopped.
 */
final class FileReceiveRunnable implements Runnable {
	private final FileReceiver receiver;
	private final FileReceiveCallback callback;

	FileReceiveRunnable(FileReceiver receiver, FileReceiveCallback callback) {
		this.receiver = receiver;
		this.callback = callback;
	}

	@Override
	public void run() {
		boolean whole = false;
		byte[] buffer = new byte[65536];
		try (FileOutputStream out = new FileOutputStream(receiver.file)) {
			for (int expected = 0; receiver.receiving && !whole;) {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				try {
					receiver.socket.receive(packet);
				} catch (SocketTimeoutException e) {
					continue;
				}
				// A resent datagram is not written twice but is still acked below; for example,
				// sequence 2 arriving again while 3 is expected, because its ack was lost.
				if (ByteBuffer.wrap(buffer).getInt() == expected) {
					out.write(buffer, 4, packet.getLength() - 4);
					whole = packet.getLength() == 4;
					expected++;
				}
				// Echoes the first four bytes, the sequence just received, back to the datagram's
				// sender.
				receiver.socket.send(new DatagramPacket(buffer, 4, packet.getSocketAddress()));
			}
		} catch (IOException e) {
			Log.e("FileReceiver", "Receiving " + receiver.file + " ended", e);
		}
		// A CANCEL that closes the socket makes receive throw, which ends in the catch above with
		// whole still false and so reports failure.
		receiver.stop();
		if (whole)
			callback.onFileReceived();
		else
			callback.onFileReceiveFailed();
	}
}
