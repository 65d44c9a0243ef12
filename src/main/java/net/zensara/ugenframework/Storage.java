package net.zensara.ugenframework;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Two key-value stores: one kept in a SharedPreferences file (survives restarts) and one kept in
 * memory for the life of the process.
 */
public class Storage {

	private static final String PREFS_NAME = "ugenframework";

	/**
	 * Shared by every caller in the process. Since null values are never stored, a null from
	 * get4mem always means the key is unset.
	 */
	private static final Map<String, Object> memory = new HashMap<String, Object>();

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Reads key as text (every caller stores and reads text). Returns null when the key is not set.
	 */
	public static Object get4prefs(Context context, String key, Class<?> type) {
		// Only put4prefs writes this file, and it always writes strings, so getString never meets
		// another stored type.
		return prefs(context).getString(key, null);
	}

	/**
	 * Stores value under key as text. A null value removes the key.
	 */
	public static void put4prefs(Context context, String key, Object value) {
		SharedPreferences.Editor editor = prefs(context).edit();
		if (value == null) {
			editor.remove(key);
		} else {
			editor.putString(key, value.toString());
		}
		// commit writes before returning, so a get4prefs right after sees the new value.
		editor.commit();
	}

	/**
	 * Null means the key was never set or was removed.
	 */
	public static Object get4mem(String key) {
		return memory.get(key);
	}

	/**
	 * Keeps value in memory under key. A null value removes the key.
	 */
	public static void put4mem(String key, Object value) {
		if (value == null) {
			memory.remove(key);
		} else {
			memory.put(key, value);
		}
	}
}
