/*
 * Stand-in for the SIP server, registrar and proxy of the file transfer signalling: REGISTER user
 * records the sender's address; any other message goes unchanged to the registered address of its
 * second field, the recipient; for an unknown recipient, 404 goes back to the sender.
 * Run: java stubs/SipServer.java PORT
 */
package stubs;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SipServer implements Runnable {
	public final DatagramSocket socket;
	public final Map<String, SocketAddress> users = new ConcurrentHashMap<>();

	public SipServer(int port) throws SocketException {
		socket = new DatagramSocket(port);
	}

	public static void main(String[] args) throws SocketException {
		new SipServer(Integer.parseInt(args[0])).run();
	}

	private void send(String message, SocketAddress address) throws Exception {
		byte[] data = message.getBytes(StandardCharsets.UTF_8);
		socket.send(new DatagramPacket(data, data.length, address));
	}

	@Override
	public void run() {
		byte[] buffer = new byte[65536];
		while (!socket.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				String message = new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8);
				String[] fields = message.split(" ");
				if (fields[0].equals("REGISTER"))
					users.put(fields[1], packet.getSocketAddress());
				else if (users.containsKey(fields[1]))
					send(message, users.get(fields[1]));
				else
					send("404 " + fields[2] + " " + fields[1] + " " + fields[3] + " " + fields[1]
							+ " is not registered", packet.getSocketAddress());
			} catch (Exception e) {
				System.err.println("SipServer: " + e);
			}
		}
	}
}
