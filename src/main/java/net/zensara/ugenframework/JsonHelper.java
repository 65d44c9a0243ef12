package net.zensara.ugenframework;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Small readers for org.json objects.
 */
public class JsonHelper {

	/**
	 * Returns the value under key as text. A missing key or a JSON null reads as "null".
	 */
	public static String getString(JSONObject json, String key) {
		// opt gives null for a missing key and JSONObject.NULL for a JSON null; String.valueOf
		// turns both into "null".
		Object value = json.opt(key);
		return String.valueOf(value);
	}

	/**
	 * Throws JSONException when the key is missing or its value cannot be read as a number. A
	 * string such as "5" is parsed.
	 */
	public static int getInt(JSONObject json, String key) throws JSONException {
		return json.getInt(key);
	}

	/**
	 * Turns an object into a map. Nested objects become maps too; every other value is kept as
	 * the JSON object holds it (String, Integer, Double, Boolean, JSONArray, JSONObject.NULL).
	 */
	public static Map<String, Object> getMap(JSONObject json) throws JSONException {
		Map<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = json.get(key);
			if (value instanceof JSONObject) {
				// Only nested objects are converted. Objects inside a JSONArray stay JSONObject.
				value = getMap((JSONObject) value);
			}
			map.put(key, value);
		}
		return map;
	}
}
