/*
 * Converts loosely typed values from json-simple parsing into Java primitives, using a default
 * supplied by the caller. json-simple produces Long, Double, Boolean and String, and each getter
 * also accepts Integer and Float. Each getter returns the default for null or an unrecognised
 * type. Numbers are narrowed by plain casts, and strings are parsed. Every numeric getter lets
 * NumberFormatException escape for a bad string, while getBoolean falls back to the default.
 * getCaseInsensitive finds a key while ignoring case.
 */
package net.tallanex.qik.utility;

import java.util.Set;

import org.json.simple.JSONObject;

public class JSONUtility {
	public static String getString(Object obj, String def) {
		if (obj == null) return def;
		// Concatenation gives toString() for any non-null value, so a Long 5 becomes "5".
		return obj + "";
	}
	
	public static boolean getBoolean(Object obj, boolean def) {
		if (obj == null) return def;
		if (obj instanceof Boolean) return (Boolean) obj;
		// Numbers map like C truthiness, as numeric strings do below: 0 gives false, any other
		// number gives true.
		if (obj instanceof Long || obj instanceof Double || obj instanceof Float) {
			return ((Number) obj).doubleValue() != 0;
		}
		if (obj instanceof String) {
			String val = (String) obj;
			if (val.equalsIgnoreCase("true")) return true;
			if (val.equalsIgnoreCase("false")) return false;
			double dv;
			try {
				dv = Double.parseDouble(val);
			} catch (NumberFormatException e) { return def; }
			// "0.0" gives false, "2" gives true, and "yes" gives def from the catch above.
			if (dv == 0) return false;
			return true;
		}
		return def;
	}
	
	public static byte getByte(Object obj, byte def) {
		if (obj == null) return def;
		// Narrowing keeps only the low 8 bits, so 300 becomes 44.
		if (obj instanceof Long) return (byte) (long) ((Long) obj);
		if (obj instanceof Integer) return (byte) ((int) (Integer) obj);
		// A double is first truncated to int and then narrowed, so 3.9 becomes 3 and 300.0 becomes
		// 44.
		if (obj instanceof Double) return (byte) ((double) (Double) obj);
		if (obj instanceof Float) return (byte) ((float) (Float) obj);
		// A string out of range wraps the same way, and "1.5" or "abc" throws instead of returning
		// def.
		if (obj instanceof String) return (byte) Integer.parseInt((String) obj);
		return def;
	}
	
	public static short getShort(Object obj, short def) {
		if (obj == null) return def;
		if (obj instanceof Long) return (short) (long) ((Long) obj);
		if (obj instanceof Integer) return (short) ((int) (Integer) obj);
		if (obj instanceof Double) return (short) ((double) (Double) obj);
		if (obj instanceof Float) return (short) ((float) (Float) obj);
		// "70000" parses, then wraps to 4464.
		if (obj instanceof String) return (short) Integer.parseInt((String) obj);
		return def;
	}
	
	public static int getInt(Object obj, int def) {
		if (obj == null) return def;
		if (obj instanceof Long) return (int) (long) ((Long) obj);
		if (obj instanceof Integer) return (Integer) obj;
		// Truncation goes toward zero, so -2.7 becomes -2. Values beyond the int range saturate at
		// Integer.MIN_VALUE or MAX_VALUE.
		if (obj instanceof Double) return (int) ((double) (Double) obj);
		if (obj instanceof Float) return (int) ((float) (Float) obj);
		if (obj instanceof String) return Integer.parseInt((String) obj);
		return def;
	}
	
	public static long getLong(Object obj, long def) {
		if (obj == null) return def;
		if (obj instanceof Long) return (Long) obj;
		if (obj instanceof Integer) return (long) ((int) (Integer) obj);
		if (obj instanceof Double) return (long) ((double) (Double) obj);
		if (obj instanceof Float) return (long) ((float) (Float) obj);
		if (obj instanceof String) return Long.parseLong((String) obj);
		return def;
	}
	
	public static float getFloat(Object obj, float def) {
		if (obj == null) return def;
		// Longs above 2^24 in magnitude may lose precision as floats.
		if (obj instanceof Long) return (float) (Long) obj;
		if (obj instanceof Integer) return (float) ((int) (Integer) obj);
		if (obj instanceof Double) return (float) ((double) (Double) obj);
		if (obj instanceof Float) return (Float) obj;
		if (obj instanceof String) return (float) Double.parseDouble((String) obj);
		return def;
	}
	
	public static double getDouble(Object obj, double def) {
		if (obj == null) return def;
		if (obj instanceof Long) return (double) (Long) obj;
		if (obj instanceof Integer) return (double) ((int) (Integer) obj);
		if (obj instanceof Double) return (Double) obj;
		if (obj instanceof Float) return (double) ((float) (Float) obj);
		if (obj instanceof String) return Double.parseDouble((String) obj);
		return def;
	}
	
	@SuppressWarnings("unchecked")
	public static Object getCaseInsensitive(JSONObject json, String key) {
		// This is a linear scan. If several keys differ only by case, the first in iteration order
		// wins, and a null key never matches.
		Set<?> keys = json.keySet();
		for (Object ko : keys) {
			if (ko instanceof String) {
				String k = (String) ko;
				if (k.equalsIgnoreCase(key))
					return json.get(ko);
			}
		}
		// Null means no key matched or the matching key maps to null; callers cannot tell these
		// apart.
		return null;
	}
}
