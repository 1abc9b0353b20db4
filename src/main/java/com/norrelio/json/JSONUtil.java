/*
 * Gives lenient, null-returning reads of org.json values and helpers for userPref arrays, where
 * each element is an object with "name" and "value". Every typed reader goes through get, which
 * turns a missing object, a missing key and JSON null into Java null. The userPref helpers look
 * entries up or rewrite them by exact name or by name prefix, and the jsonStringify overloads turn
 * Java values into JSON text.
 */
package com.norrelio.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Null-safe readers over org.json and helpers for userPref arrays of {name, value} objects. Every
 * reader answers null where the object or key is missing, the value is JSON null or it cannot be
 * converted.
 */
public class JSONUtil {

    private static Object get(JSONObject obj, String key) {
        // opt never throws, so a missing key simply gives null here.
        Object value = (obj == null || key == null) ? null : obj.opt(key);
        // Turns JSON null into Java null, so an explicit null reads the same as a missing key.
        return JSONObject.NULL.equals(value) ? null : value;
    }

    /**
     * Numbers, booleans, objects and arrays come back as their JSON text.
     */
    public static String getString(JSONObject obj, String key) {
        Object value = get(obj, key);
        // For example, {"n":5} gives "5" and {"a":[1]} gives "[1]".
        return value == null ? null : value.toString();
    }

    public static Long getLong(JSONObject obj, String key) {
        Object value = get(obj, key);
        if (value instanceof Number) {
            // Fractions are cut off, so 2.9 reads as 2.
            return ((Number) value).longValue();
        }
        try {
            // Text is trimmed before parsing, so " 42 " gives 42, while "4.2" and booleans give
            // null.
            return value instanceof String ? Long.valueOf(((String) value).trim()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static Integer getInteger(JSONObject obj, String key) {
        Long value = getLong(obj, key);
        // Values outside the int range wrap around; 4294967297 becomes 1.
        return value == null ? null : value.intValue();
    }

    /**
     * Takes a JSON boolean or the text "true" or "false" in any case.
     */
    public static Boolean getBoolean(JSONObject obj, String key) {
        Object value = get(obj, key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Any other text, such as "yes" or "1", gives null rather than false.
        if (value instanceof String && ("true".equalsIgnoreCase((String) value) || "false".equalsIgnoreCase((String) value))) {
            return Boolean.valueOf((String) value);
        }
        return null;
    }

    public static boolean getBoolean(JSONObject obj, String key, boolean defValue) {
        Boolean value = getBoolean(obj, key);
        return value == null ? defValue : value;
    }

    public static JSONArray getJSONArray(JSONObject obj, String key) {
        Object value = get(obj, key);
        // Only a real JSONArray counts; text that looks like an array gives null.
        return value instanceof JSONArray ? (JSONArray) value : null;
    }

    public static JSONObject getJSONObject(JSONArray array, int index) {
        // An index out of range or an element that is not an object gives null.
        Object value = array == null ? null : array.opt(index);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    /**
     * A Boolean, a Number or a String; null for anything else.
     */
    public static Object getJavaObject(JSONObject obj, String key) {
        Object value = get(obj, key);
        // Objects and arrays give null here, not their text.
        return (value instanceof Boolean || value instanceof Number || value instanceof String) ? value : null;
    }

    /**
     * The value of the first entry with that name, as getString reads it.
     */
    public static String getFromUserPref(String name, JSONArray prefs) {
        // Elements that are not objects or have no name are skipped, and the first match wins, so
        // a later entry with the same name is never read.
        for (int i = 0; prefs != null && i < prefs.length(); i++) {
            JSONObject pref = getJSONObject(prefs, i);
            if (name.equals(getString(pref, "name"))) {
                // A matching entry with no value, or a null value, gives the same null as no entry
                // at all.
                return getString(pref, "value");
            }
        }
        return null;
    }

    /**
     * Sets the value of every entry with that name. A null value removes it, so the entry then
     * reads as unset.
     */
    public static void putUserPrefValue(JSONArray prefs, String name, Object value) {
        // Unlike getFromUserPref, this changes every entry with the name, not only the first.
        putUserPrefValues(prefs, name, false, value);
    }

    public static void putUserPrefValuesByPrefix(JSONArray prefs, String prefix, Object value) {
        putUserPrefValues(prefs, prefix, true, value);
    }

    private static void putUserPrefValues(JSONArray prefs, String name, boolean byPrefix, Object value) {
        for (int i = 0; prefs != null && i < prefs.length(); i++) {
            JSONObject pref = getJSONObject(prefs, i);
            String prefName = getString(pref, "name");
            // byPrefix chooses startsWith over an exact match; an empty prefix hits every named
            // entry.
            if (prefName != null && (byPrefix ? prefName.startsWith(name) : prefName.equals(name))) {
                try {
                    // org.json's put with null removes the key, which is how a null value unsets
                    // the entry.
                    pref.put("value", value);
                } catch (JSONException e) {
                    // only a non-finite number is refused
                }
            }
        }
    }

    /**
     * True as soon as one entry's name starts with prefix; null or empty prefs give false.
     */
    public static boolean isArrayContainsKeyPrefix(String prefix, JSONArray prefs) {
        for (int i = 0; prefs != null && i < prefs.length(); i++) {
            String name = getString(getJSONObject(prefs, i), "name");
            if (name != null && name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    public static JSONObject getNameValueJSON(String name, Object value) throws JSONException {
        // A null value leaves the "value" key out, because put with null removes it.
        return new JSONObject().put("name", name).put("value", value);
    }

    /**
     * {"a": 1, "b": 2} becomes [{"name": "a", "value": 1}, {"name": "b", "value": 2}].
     */
    public static JSONArray covertToNameValueArray(JSONObject object) throws JSONException {
        JSONArray prefs = new JSONArray();
        // names() is null for an empty object, so {} gives an empty array. Entries follow the
        // order names() gives.
        JSONArray names = object.names();
        for (int i = 0; names != null && i < names.length(); i++) {
            String name = names.getString(i);
            prefs.put(getNameValueJSON(name, object.get(name)));
        }
        return prefs;
    }

    public static String jsonStringify(JSONObject j) {
        // A null reference is written as the JSON literal null.
        return j == null ? "null" : j.toString();
    }

    public static String jsonStringify(JSONArray j) {
        return j == null ? "null" : j.toString();
    }

    /**
     * A String comes back quoted and escaped.
     */
    public static String jsonStringify(String s) {
        // quote adds the surrounding quotes and escapes special characters.
        return s == null ? "null" : JSONObject.quote(s);
    }

    public static String jsonStringify(boolean b) {
        return String.valueOf(b);
    }

    public static String jsonStringify(int i) {
        return String.valueOf(i);
    }

    public static String jsonStringify(long l) {
        return String.valueOf(l);
    }

    public static String jsonStringify(double d) {
        try {
            // numberToString drops a trailing ".0", so 2.0 gives "2"; NaN and infinities are
            // refused and come back as "null".
            return JSONObject.numberToString(d);
        } catch (JSONException e) {
            return "null";
        }
    }
}
