package com.calderio.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * Reads the state of the phone's Wi-Fi connection.
 */
public class CaldeRioWifiManager {
	private static final String UNKNOWN_SSID = "<unknown ssid>";

	private Context context;
	private WifiManager wifiManager;

	public CaldeRioWifiManager(Context context) {
		this.context = context;
		this.wifiManager = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
	}

	public boolean isWifiConnected() {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null info counts as not connected.
		NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return info != null && info.isConnected();
	}

	/**
	 * The SSID of the current Wi-Fi network without the surrounding quotes, or null when it is not
	 * known.
	 */
	public String getCurrentSSID() {
		String ssid = wifiManager.getConnectionInfo().getSSID();
		// "<unknown ssid>" is what is reported when the SSID cannot be read, so it is treated like
		// null.
		if (ssid == null || ssid.equals(UNKNOWN_SSID)) {
			return null;
		}
		// A quoted name loses its quotes, so "home" becomes home. A lone quote character has
		// length 1 and is returned as it is.
		if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			ssid = ssid.substring(1, ssid.length() - 1);
		}
		return ssid;
	}

	/**
	 * The gateway address given by DHCP as dotted text, or null when there is no DHCP
	 * information.
	 */
	public String getGatewayIpAddress() {
		DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
		if (dhcpInfo == null) {
			return null;
		}
		// The address is stored little-endian: the lowest byte is the first part.
		int gateway = dhcpInfo.gateway;
		// Each part is masked to 0..255, so the sign of the shifted int does not matter. For
		// example, 0x0101A8C0 gives 192.168.1.1.
		return (gateway & 0xff) + "." + ((gateway >> 8) & 0xff) + "."
				+ ((gateway >> 16) & 0xff) + "." + ((gateway >> 24) & 0xff);
	}
}
