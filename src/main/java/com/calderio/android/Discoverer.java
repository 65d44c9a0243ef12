/*
 * Runs one discovery round on its own thread. It binds UDP port 4002 with broadcast enabled, sends
 * PAIRING_KEY to the subnet broadcast address, and then passes each reply to the DiscoverListener
 * until no packet arrives for 8 seconds or the socket fails. If isStart is still set when
 * listening ends, onDiscoverTimeout lets the listener begin another round.
 */
package com.calderio.android;

import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class Discoverer extends Thread {
	interface DiscoveryReceiver {
		void addAnnouncedServers(InetAddress[] inetAddress, int[] ports);
	}

	private WifiManager mWifi;
	/**
	 * Volatile because stopDiscove writes it from the caller's thread while the receive loop reads
	 * it.
	 */
	private volatile boolean isStart = false;
	private static final String PAIRING_KEY = "mxchip!";
	private static final int DISCOVERY_PORT = 4002;
	private static final String TAG = "Discovery";
	private static final int TIMEOUT_MS = 8000;

	private DiscoverListener discoverListener;

	public Discoverer(WifiManager wifi, DiscoverListener discoverListener) {
		mWifi = wifi;
		this.discoverListener = discoverListener;
		isStart = true;
	}

	/**
	 * Closing the socket makes a blocked receive throw SocketException. Because isStart is already
	 * false, no timeout callback follows.
	 */
	public void stopDiscove() {
		isStart = false;
		if (socket != null) {
			socket.close();
			socket = null;
		}

	}

	private DatagramSocket socket = null;

	/**
	 * An IOException from binding, sending or missing DHCP info ends the round with only a log
	 * entry and no listener callback.
	 */
	public void run() {
		try {

			Log.d(TAG, "start discove....");
			socket = new DatagramSocket(DISCOVERY_PORT);
			socket.setBroadcast(true);
			socket.setSoTimeout(TIMEOUT_MS);
			sendDiscoveryRequest(socket);
			listenForResponses(socket);
		} catch (IOException e) {
			Log.e(TAG, "Could not send discovery request", e);
		}
	}

	/**
	 * Send the pairing key as a broadcast UDP packet.
	 * 
	 * @throws java.io.IOException
	 */
	private void sendDiscoveryRequest(DatagramSocket socket) throws IOException {
		if (socket != null) {
			String data = PAIRING_KEY;
			Log.d(TAG, "Sending data " + data + "getBroadcastAddress:"
					+ getBroadcastAddress().getHostName());
			DatagramPacket packet = new DatagramPacket(data.getBytes(),
					data.length(), getBroadcastAddress(), DISCOVERY_PORT);
			socket.send(packet);

		}
	}

	private InetAddress getBroadcastAddress() throws IOException {
		DhcpInfo dhcp = mWifi.getDhcpInfo();
		if (dhcp != null) {
			int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
			byte[] quads = new byte[4];
			for (int k = 0; k < 4; k++) {
				// k = 0 takes the lowest byte as the first octet, which matches DhcpInfo's byte
				// order.
				quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
			}

			return InetAddress.getByAddress(quads);
		} else {
			Log.d(TAG, "Could not get dhcp info");
			throw new IOException("Could not get dhcp info");
		}
	}

	private void listenForResponses(DatagramSocket socket) throws IOException {
		if (socket != null) {
			byte[] buf = new byte[1024];
			try {
				for (;;) {
					// The flag is checked before each receive, so a stop takes effect after the
					// current packet.
					if (!isStart) {
						break;
					}

					DatagramPacket packet = new DatagramPacket(buf, buf.length);
					// The timeout applies to each receive, so every reply restarts the 8-second
					// wait.
					socket.receive(packet);

					String s = new String(packet.getData(), 0,
							packet.getLength());
					Log.d(TAG, "Received response " + s);

					discoverListener.onDiscoverDevices(s);
				}
			} catch (SocketTimeoutException e) {
				Log.d(TAG, "Receive timed out");
			} catch (SocketException e) {
				Log.d(TAG, "socket exception");
			} finally {
				if (socket != null) {
					socket.close();
				}
			}

			// Reached after a timeout or socket error. A stopped discoverer stays silent.
			if (isStart) {
				discoverListener.onDiscoverTimeout();
			}
		}
	}

}
