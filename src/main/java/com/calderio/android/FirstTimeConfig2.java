package com.calderio.android;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * Sends the Wi-Fi settings (SSID, password and device name) to the gateway as a small UDP text
 * datagram, again and again, so a device waiting for its first setup can pick them up. Sending
 * stops on stopTransmitting(), after TIMEOUT_MS (reported as FTC_TIMEOUT) or on a send failure
 * (reported as FTC_ERROR). The listener is called on the main thread.
 */
public class FirstTimeConfig2 {
	/**
	 * Settings reach the device as a UDP text datagram sent over and over to the gateway's port
	 * 4001.
	 */
	private static final String TAG = "FirstTimeConfig2";
	private static final int CONFIG_PORT = 4001;
	private static final int SEND_INTERVAL_MS = 200;
	private static final int TIMEOUT_MS = 60000;

	private final FirstTimeConfigListener listener;
	private final String password;
	private final String gatewayIp;
	private final String ssid;
	private final String deviceName;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private volatile boolean transmitting = false;
	private Thread sendThread;

	/**
	 * key is not used: the settings are sent as plain text.
	 */
	public FirstTimeConfig2(FirstTimeConfigListener listener, String password,
			byte[] key, String gatewayIp, String ssid, String deviceName) {
		this.listener = listener;
		this.password = password;
		this.gatewayIp = gatewayIp;
		this.ssid = ssid;
		this.deviceName = deviceName;
	}

	private final Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			// Skips the report when sending has already ended.
			if (transmitting) {
				stopTransmitting();
				listener.onFirstTimeConfigEvent(
						FirstTimeConfigListener.FtcEvent.FTC_TIMEOUT, null);
			}
		}
	};

	public void transmitSettings() {
		transmitting = true;
		// Posted before the thread starts. stopTransmitting removes it, so a transmission stopped
		// by hand never reports FTC_TIMEOUT.
		mainHandler.postDelayed(timeoutRunnable, TIMEOUT_MS);
		sendThread = new Thread(new Runnable() {
			@Override
			public void run() {
				DatagramSocket socket = null;
				try {
					// The packet is built once and resent every 200 ms, about 300 sends before the
					// 60 s timeout. An address that cannot be resolved throws here and is reported
					// as FTC_ERROR.
					byte[] data = ("ssid=" + ssid + "\npassword=" + password
							+ "\nname=" + deviceName)
							.getBytes(StandardCharsets.UTF_8);
					DatagramPacket packet = new DatagramPacket(data, data.length,
							InetAddress.getByName(gatewayIp), CONFIG_PORT);
					socket = new DatagramSocket();
					// transmitting is volatile, so this loop sees the change made by
					// stopTransmitting on the main thread.
					while (transmitting) {
						socket.send(packet);
						Thread.sleep(SEND_INTERVAL_MS);
					}
				} catch (final IOException e) {
					Log.e(TAG, "send failed", e);
					// Stopping and reporting happen on the main thread. The transmitting check
					// keeps a failure that comes after a stop from being reported.
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							if (transmitting) {
								stopTransmitting();
								listener.onFirstTimeConfigEvent(
										FirstTimeConfigListener.FtcEvent.FTC_ERROR, e);
							}
						}
					});
				} catch (InterruptedException e) {
					// stopTransmitting() interrupts the pause between sends.
				} finally {
					// Closes the socket on every exit: stop, interrupt or failure.
					if (socket != null) {
						socket.close();
					}
				}
			}
		});
		sendThread.start();
	}

	public void stopTransmitting() {
		// The flag is cleared before the interrupt, so the loop ends even when the interrupt
		// arrives outside the sleep.
		transmitting = false;
		mainHandler.removeCallbacks(timeoutRunnable);
		if (sendThread != null) {
			sendThread.interrupt();
			sendThread = null;
		}
	}
}
