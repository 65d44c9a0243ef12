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

	public static final String PREFS_NAME = "ugenframework";

	private static final Map<String, Object> memory = new HashMap<String, Object>();

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Reads key as the given class (String, Integer, Boolean, Long or Float). Returns null when
	 * the key is not set.
	 */
	public static Object get4prefs(Context context, String key, Class<?> type) {
		SharedPreferences sp = prefs(context);
		if (!sp.contains(key)) {
			return null;
		}
		if (type == Integer.class) {
			return sp.getInt(key, 0);
		} else if (type == Boolean.class) {
			return sp.getBoolean(key, false);
		} else if (type == Long.class) {
			return sp.getLong(key, 0L);
		} else if (type == Float.class) {
			return sp.getFloat(key, 0f);
		}
		return sp.getString(key, null);
	}

	/**
	 * Stores value under key, by its type. A null value removes the key.
	 */
	public static void put4prefs(Context context, String key, Object value) {
		SharedPreferences.Editor editor = prefs(context).edit();
		if (value == null) {
			editor.remove(key);
		} else if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof Long) {
			editor.putLong(key, (Long) value);
		} else if (value instanceof Float) {
			editor.putFloat(key, (Float) value);
		} else {
			editor.putString(key, value.toString());
		}
		editor.commit();
	}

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
