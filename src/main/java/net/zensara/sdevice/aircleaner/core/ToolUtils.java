package net.zensara.sdevice.aircleaner.core;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ToolUtils {

	/**
	 * The province/city list shipped in the assets, an array of {"state": province, "citys":
	 * [city, ...]}.
	 */
	private static final String CITY_FILE = "citys.json";

	private static final Pattern MOBILE_NO = Pattern.compile("^1[3-9]\\d{9}$");

	/**
	 * Value of the X-Request-Sign header: the MD5 of the current time in seconds followed by the
	 * app secret, then a comma and that time.
	 */
	public static String getRequestSign() {
		// The time is in seconds. For example, at 1000 s the header is MD5("1000" + secret)
		// followed by ",1000".
		long time = System.currentTimeMillis() / 1000;
		return markMd5(time + Const.APP_Secret_Key) + "," + time;
	}

	/**
	 * Lower-case hex MD5 of the UTF-8 bytes of text.
	 */
	public static String markMd5(String text) {
		MessageDigest md5;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// MD5 is required on every Java platform, so this is not expected to happen.
			throw new RuntimeException(e);
		}
		byte[] digest = md5.digest(text.getBytes(StandardCharsets.UTF_8));
		StringBuilder hex = new StringBuilder();
		for (byte b : digest) {
			// b & 0xff is in 0..255, so every byte gives exactly two digits; -1 gives "ff".
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	/**
	 * An 11-digit mainland China mobile number: 1, then 3-9, then nine digits.
	 */
	public static boolean isMobileNO(String mobiles) {
		// mobiles must not be null. matches() needs the whole string, so spaces or a country
		// prefix fail.
		return MOBILE_NO.matcher(mobiles).matches();
	}

	/**
	 * Formats a remaining time in milliseconds as hours and two-digit minutes, e.g. "7:59".
	 */
	public static String formatDuring(long mss) {
		// Seconds are dropped, not rounded, and hours are not capped. For example, 28740000 ms is
		// 7 h 59 min, which gives "7:59".
		long hours = mss / (1000 * 60 * 60);
		long minutes = (mss % (1000 * 60 * 60)) / (1000 * 60);
		return hours + ":" + String.format("%02d", minutes);
	}

	/**
	 * Reads the province/city list from the assets. Each entry has "state" (the province name)
	 * and "citys" (a String[] of its cities).
	 */
	public static List<Map<String, Object>> parserCity(Context context) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		try {
			InputStream in = context.getAssets().open(CITY_FILE);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			in.close();
			JSONArray provinces = new JSONArray(new String(out.toByteArray(),
					StandardCharsets.UTF_8));
			for (int i = 0; i < provinces.length(); i++) {
				JSONObject province = provinces.getJSONObject(i);
				JSONArray cityArray = province.getJSONArray("citys");
				// Copied into a String[] because callers read "citys" as one.
				String[] citys = new String[cityArray.length()];
				for (int j = 0; j < cityArray.length(); j++) {
					citys[j] = cityArray.getString(j);
				}
				Map<String, Object> item = new HashMap<String, Object>();
				item.put("state", province.getString("state"));
				item.put("citys", citys);
				list.add(item);
			}
		} catch (IOException e) {
			// A missing or malformed asset throws an unchecked exception instead of returning a
			// list.
			throw new RuntimeException(e);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		return list;
	}
}
