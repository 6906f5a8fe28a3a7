/*
 * Stand-in for ipinfo.io, reached as an HTTP proxy. GET /json answers {"ip": the caller's
 * address, "org": the organisation given}; anything else, an HTTPS CONNECT included, gets 400.
 * Run: java stubs/IpInfoServer.java PORT ORGANISATION
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;

public final class IpInfoServer implements Runnable {
	public final ServerSocket socket;
	private final String org;

	public IpInfoServer(int port, String org) throws IOException {
		socket = new ServerSocket(port);
		this.org = org;
	}

	public static void main(String[] args) throws IOException {
		new IpInfoServer(Integer.parseInt(args[0]), args[1]).run();
	}

	@Override
	public void run() {
		while (!socket.isClosed()) {
			try (Socket client = socket.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
				String[] request = in.readLine().split(" ");
				while (!in.readLine().isEmpty()) {
				}
				boolean json = request[0].equals("GET") && "/json".equals(URI.create(request[1]).getPath());
				// Only ip and org, unlike ipinfo.io's /json, which also returns fields such as
				// city, region and country.
				String body = json ? "{\"ip\": \"" + client.getInetAddress().getHostAddress()
						+ "\", \"org\": \"" + org + "\"}" : "error";
				client.getOutputStream().write(("HTTP/1.1 " + (json ? "200 OK" : "400 Bad Request")
						+ "\r\nContent-Length: " + body.getBytes("UTF-8").length
						+ "\r\nConnection: close\r\n\r\n" + body).getBytes("UTF-8"));
			} catch (Exception e) {
				System.err.println("IpInfoServer: " + e);
			}
		}
	}
}
