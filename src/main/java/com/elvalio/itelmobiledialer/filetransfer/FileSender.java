/*
 * One outgoing transfer to the address that a 200 named. send reads the file chunk by chunk, calls
 * sendAndWait for each chunk and reports exactly one callback result. stop, called from another
 * thread, closes the socket, so a blocked send or receive throws and the transfer ends as a
 * failure.
 */
package com.elvalio.itelmobiledialer.filetransfer;

import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

/**
 * Sends one file over UDP, stop and wait: each datagram, a sequence number and at most payloadSize
 * bytes, goes again after a second without its ack, MAX_TRIES times at most. An empty one ends it.
 */
final class FileSender {
	private static final int MAX_TRIES = 5;
	private final String path;
	private final int payloadSize;
	private final InetSocketAddress receiver;
	private final FileSendCallback callback;
	private DatagramSocket socket;

	FileSender(String path, int payloadSize, InetSocketAddress receiver, FileSendCallback callback) {
		this.path = path;
		this.payloadSize = payloadSize;
		this.receiver = receiver;
		this.callback = callback;
	}

	void send() {
		// The socket is kept in the field for sendAndWait and stop, and is closed when send
		// returns.
		try (DatagramSocket socket = this.socket = new DatagramSocket();
				FileInputStream in = new FileInputStream(path)) {
			socket.setSoTimeout(1000);
			byte[] data = new byte[4 + payloadSize];
			for (int sequence = 0;; sequence++) {
				// read gives -1 at end of file, turned into 0 so that the empty end marker goes
				// out. A 5000-byte file with payloadSize 1024 sends 1024 bytes four times, then
				// 904, then an empty sequence 5.
				int length = Math.max(in.read(data, 4, payloadSize), 0);
				ByteBuffer.wrap(data).putInt(sequence);
				if (!sendAndWait(data, 4 + length, sequence)) {
					Log.e("FileSender", "No ack for " + sequence + " from " + receiver);
					callback.onFileSendingFailed();
					return;
				}
				if (length == 0) {
					callback.onFileSent();
					return;
				}
			}
		} catch (IOException e) {
			Log.e("FileSender", "Sending " + path + " failed", e);
			callback.onFileSendingFailed();
		}
	}

	private boolean sendAndWait(byte[] data, int length, int sequence) throws IOException {
		byte[] ack = new byte[4];
		DatagramPacket reply = new DatagramPacket(ack, 4);
		// Five sends at most, each followed by receives that wait up to a second, so about five
		// silent seconds fail the transfer.
		for (int tries = 0; tries < MAX_TRIES; tries++) {
			socket.send(new DatagramPacket(data, length, receiver));
			try {
				// Acks for earlier sequences are duplicates of ones already counted, so they are
				// read and dropped.
				do {
					socket.receive(reply);
				} while (ByteBuffer.wrap(ack).getInt() != sequence);
				return true;
			} catch (SocketTimeoutException e) {
			}
		}
		return false;
	}

	void stop() {
		if (socket != null)
			socket.close();
	}
}
