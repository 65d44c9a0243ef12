/*
 * Runs device setup search and pairing for callers that get their results through Android
 * Handlers. searchDevice passes the network name, password, gateway and device name to a
 * FirstTimeConfig2 and calls transmitSettings on it, then schedules a Discoverer thread one second
 * later. Discovery replies and config errors come back through the listener callbacks and are
 * posted to the search Handler as maps with state, name, ip and mac keys. pairing sends a JSON
 * activation request to a device over UDP port 4003 on a background thread and posts the reply
 * text to the pairing Handler. setApiSearchListener must be called before searchDevice, since
 * every search message goes to that Handler.
 */
package com.calderio.android;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.calderio.android.utils.CaldeRioWifiManager;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;

public class CaldeRioApi implements FirstTimeConfigListener, DiscoverListener {

	private static String TAG = "=====EasyLinkApi.class====";
	private FirstTimeConfig2 firstConfig2 = null;
	private boolean isSearchStart = false;
	private WifiManager wifi;
	private Discoverer discoverer;
	private Handler callbackHandler_search = null;
	private Handler callbackHandler_pairing = null;
	private Context context = null;

	public CaldeRioApi(Context context) {
		this.context = context;
		wifi = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
	}

	public void setApiSearchListener(Handler callbackHandler) {
		callbackHandler_search = callbackHandler;
	}

	/**
	 * A null or blank deviceName is replaced by a fixed default. Any exception while building the
	 * config, transmitting or starting discovery is reported as a single failed-search message,
	 * with state false and the other keys null.
	 */
	public void searchDevice(String SSID, String psd, String gateway,
			String deviceName) {
		try{
		if (deviceName == null || deviceName.trim().length() == 0)
			deviceName = "EMW3161";
		firstConfig2 = new FirstTimeConfig2(this, psd, null, gateway, SSID,
				deviceName);
		firstConfig2.transmitSettings();
		discover();
		}catch(Exception e)
		{
			e.printStackTrace();
			callbackHandler_search.sendMessage(makeHandleMSG(false, null, null, null));
		}
	}

	/**
	 * The no-argument constructor binds to the constructing thread's Looper, so the delayed
	 * discovery start runs on that thread.
	 */
	Handler handler = new Handler();

	/**
	 * The previous Discoverer is stopped first, which closes its socket on port 4002. Any pending
	 * start is cancelled before the one-second post, so calls repeated within that second start
	 * only once.
	 */
	public void discover() {
		if (discoverer != null) {
			discoverer.stopDiscove();

		}
		isSearchStart = true;
		discoverer = new Discoverer(wifi, this);
		handler.removeCallbacks(runDiscove);
		handler.postDelayed(runDiscove, 1000);
	}

	/**
	 * Reads the discoverer field when it runs, so it starts whichever instance is current at that
	 * moment.
	 */
	private Runnable runDiscove = new Runnable() {
		@Override
		public void run() {
			discoverer.start();
		}
	};

	private String pairIP;
	private String pairAccount;
	private String pairPwd;

	// Escapes backslashes and double quotes for use inside a JSON string literal.
	private static String escapeJson(String value) {
		return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/**
	 * The arguments are stored in fields that the worker thread reads, and the reply is posted to
	 * the given handler.
	 */
	public void pairing(final String ip, final String account,
			final String psd, Handler handler) {

		this.pairIP = ip;
		this.pairAccount = account;
		this.pairPwd = psd;
		this.callbackHandler_pairing = handler;

		Thread parinThread = new Thread(new Runnable() {
			@Override
			public void run() {
				DatagramSocket socket = null;
				try {

					// Local port 4003 is bound to match the device port. The 5-second timeout
					// bounds the wait for a reply, and on expiry the catch block posts the failure
					// message.
					socket = new DatagramSocket(4003);
					socket.setSoTimeout(5000);

					// Escaping keeps the JSON valid: for example, the account a"b becomes
					// "login_id": "a\"b".
					String data = "{\"action\":\"device_activate\",\"data\":{\"login_id\": \""
							+ escapeJson(CaldeRioApi.this.pairAccount)
							+ "\",\"pass\": \""
							+ escapeJson(CaldeRioApi.this.pairPwd) + "\"}}";
					SocketAddress socketAddr = new InetSocketAddress(
							InetAddress.getByName(CaldeRioApi.this.pairIP),
							4003);
					byte[] dataBytes = data.getBytes();
					DatagramPacket packet = new DatagramPacket(dataBytes,
							dataBytes.length, socketAddr);
					socket.send(packet);

					byte[] buf = new byte[1024];
					DatagramPacket rpacket = new DatagramPacket(buf, buf.length);
					Log.i(TAG, "paring receive..");
					socket.receive(rpacket);
					// The reply buffer holds 1024 bytes, so only that many bytes of a longer reply
					// are kept.
					String result = new String(rpacket.getData(), 0,
							rpacket.getLength());
					socket.close();

					Message message = Message.obtain();
					message.obj = result;

					CaldeRioApi.this.callbackHandler_pairing
							.sendMessage(message);

				} catch (Exception e) {
					e.printStackTrace();
					Message message = Message.obtain();
					// This is a fixed payload with code 201, so the handler receives a String on
					// both the success and the failure path.
					message.obj = "{'code':'201','msg':'activate  failed!'}";

					CaldeRioApi.this.callbackHandler_pairing
							.sendMessage(message);
				} finally {
					if (socket != null) {
						socket.close();
					}
				}
			}
		});
		parinThread.start();

	}

	/**
	 * Clearing isSearchStart first keeps onDiscoverTimeout from starting a new round. Exceptions
	 * are only printed, including the one raised when no discoverer exists yet.
	 */
	public void stopSearchDevice() {

		try {
			this.isSearchStart = false;
			handler.removeCallbacks(runDiscove);
			if (firstConfig2 != null) {
				firstConfig2.stopTransmitting();
			}

			discoverer.stopDiscove();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns a new CaldeRioWifiManager on each call; none is cached.
	 */
	public static CaldeRioWifiManager getWiFiManagerInstance(Context context) {
		return new CaldeRioWifiManager(context);
	}

	private Message makeHandleMSG(boolean isSearched, String title,
			String ip, String mac) {
		Map<String, Object> data = new HashMap<>();
		data.put("state", isSearched);
		data.put("name", title);
		data.put("ip", ip);
		data.put("mac", mac);
		Message message = Message.obtain();
		message.obj = data;

		return message;
	}

	@Override
	public void onFirstTimeConfigEvent(FtcEvent event, Exception e) {

		// Only error and timeout events post a failed-search message; every other event is
		// ignored.
		switch (event) {
		case FTC_ERROR: {
			this.callbackHandler_search.sendMessage(makeHandleMSG(false, null,
					null, null));
			break;
		}
		case FTC_TIMEOUT: {
			this.callbackHandler_search.sendMessage(makeHandleMSG(false, null,
					null, null));

			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onDiscoverTimeout() {

		// Each finished round starts a fresh Discoverer while the search is active, which gives a
		// repeating listen loop.
		if (this.isSearchStart) {
			discoverer = new Discoverer(wifi, this);
			discoverer.start();

		}
	}

	@Override
	public void onDiscoverDevices(String tempString) {
		String[] devices = tempString.split(",");
		if (devices.length == 2) {
			this.callbackHandler_search.sendMessage(makeHandleMSG(true,
					"air cleaner", devices[1], devices[0]));
		}
	}
}
