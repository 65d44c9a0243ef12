package net.zensara.sdevice.aircleaner;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.zensara.sdevice.aircleaner.core.ToolUtils;
import net.zensara.ugenframework.Storage;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Shared steps of the tests: waiting for the stand-ins' replies on the main looper, reading the
 * alert the user sees, and accounts on the cloud stand-in (started by stubs/standins.sh).
 */
public final class TestSupport {
	/**
	 * Directory of the cloud's log files; the system property standins.dir overrides the default.
	 */
	public static final String STANDINS = System.getProperty("standins.dir", "target/standins");
	public static final String DEVICE_ID = "ac8558c1-6797-42be-bd65-17e62f0234dc";
	public static final String DEVICE_MAC = "C8:93:46:4A:00:01";
	/**
	 * Starts at a random count below 5000, so runs against the same long-lived cloud are less
	 * likely to reuse a number.
	 */
	private static final AtomicInteger phones = new AtomicInteger(new java.util.Random().nextInt(5000));

	/** Runs what is due on the main looper until the condition holds (the clock stands still). */
	public static void waitFor(BooleanSupplier condition) {
		// Limited by wall-clock time, because the looper's clock never moves here.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// idle() runs only what is already due, so replies posted from background threads are
			// picked up on a later pass.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				// Gives worker threads time to finish and post their results before the next pass.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The message of the newest alert that is showing (loading dialogs left out), or null. */
	public static String alert() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Walks newest first, so the latest of several stacked alerts wins.
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog dialog = shown.get(i);
			// ProgressDialog is a subclass of AlertDialog, so it has to be excluded by name.
			if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
				// String.valueOf turns a missing message into "null", so a showing alert never
				// yields a null result.
				return String.valueOf(shadowOf((AlertDialog) dialog).getMessage());
			}
		}
		return null;
	}

	/** Waits for an alert with this message. */
	public static void waitForAlert(String message) {
		waitFor(() -> message.equals(alert()));
	}

	/** A mobile number no other test uses in this run of the cloud stand-in. */
	public static String newPhone() {
		// Gives "139" plus four digits of seconds mod 10000 plus four digits of the counter mod
		// 10000. For example, second 1234 and count 57 give "13912340057".
		return String.format("139%04d%04d", System.currentTimeMillis() / 1000 % 10000, phones.incrementAndGet() % 10000);
	}

	/** The last SMS code the cloud stand-in issued for this phone (it prints them to its log). */
	public static String smsCode(String phone) throws Exception {
		// Keeps the last match, so a code sent again replaces earlier ones; returns null if none
		// has been logged.
		Matcher m = Pattern.compile("SMS code for " + phone + ": (\\d+)").matcher(
				new String(Files.readAllBytes(Paths.get(STANDINS, "cloud.log")), StandardCharsets.UTF_8));
		String code = null;
		while (m.find()) {
			code = m.group(1);
		}
		return code;
	}

	/** Posts JSON to the cloud stand-in and returns the reply; fails on a non-2xx status. */
	public static String cloud(String path, String json, String token) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("https://api.calderio.io" + path).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		if (token != null) {
			c.setRequestProperty("Authorization", "token " + token);
		}
		try (OutputStream out = c.getOutputStream()) {
			out.write(json.getBytes(StandardCharsets.UTF_8));
		}
		// The status is checked before the body is read, so a failure shows the path and the code.
		if (c.getResponseCode() / 100 != 2) {
			throw new AssertionError(path + " -> " + c.getResponseCode());
		}
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Registers a new user on the cloud stand-in and returns its login token. */
	public static String register(String phone, String password) throws Exception {
		// Each call copies this base object, so the extra keys of one call never reach the next.
		String user = new JSONObject().put("login_id", phone).put("password", password).toString();
		// Asks for an SMS code. This must come first, because smsCode reads the log only after the
		// code is printed.
		cloud("/v1/user/join.json", new JSONObject(user).put("need_validate", true).toString(), null);
		cloud("/v1/user/join.json", new JSONObject(user).put("token", smsCode(phone)).toString(), null);
		return new JSONObject(cloud("/v1/user/login.json", user, null)).getString("token");
	}

	/** Binds the air cleaner stand-in to the user, as an activation does. */
	public static void bindDevice(String token) throws Exception {
		// The cloud matches the device by the markMd5 of its MAC.
		cloud("/v1/key/authorize.json",
				new JSONObject().put("active_token", ToolUtils.markMd5(DEVICE_MAC)).toString(), token);
	}

	private static int ip(int a, int b, int c, int d) {
		// First octet in the lowest byte, as DhcpInfo stores addresses: ip(10,213,71,1) =
		// 0x0147D50A and ip(255,255,255,0) = 0x00FFFFFF.
		return a | b << 8 | c << 16 | d << 24;
	}

	/** Connects the phone to this Wi-Fi on the device's network: address and gateway 10.213.71.1/24. */
	public static void wifi(Context context, String ssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		DhcpInfo dhcp = new DhcpInfo();
		// The phone's own address is the gateway address.
		dhcp.ipAddress = dhcp.gateway = ip(10, 213, 71, 1);
		dhcp.netmask = ip(255, 255, 255, 0);
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setConnectionInfo(info);
		shadowOf(wifi).setDhcpInfo(dhcp);
		// Code that asks ConnectivityManager sees Wi-Fi connected as well, not only WifiManager.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
				ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** The network provider's last known location is lat,lng, and the app may read it. */
	public static void locate(Context context, double lat, double lng) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, l);
	}

	/** A touch at x, halfway down the view. */
	public static void touch(View v, int action, float x) {
		// Down time, event time and meta state are all 0.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, v.getHeight() / 2f, 0));
	}

	/** Stores a login as MainActivity.login does after the cloud accepted it. */
	public static void signIn(Context context, String phone, String password, String token) {
		// These keys must match the ones the app reads back.
		Storage.put4prefs(context, "userToken", token);
		Storage.put4prefs(context, "loginName", phone);
		Storage.put4prefs(context, "userpwd", password);
	}
}
