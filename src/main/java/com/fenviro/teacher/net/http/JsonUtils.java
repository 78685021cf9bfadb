/*
 * Reads typed values from org.json objects without letting a lookup throw. Each getter checks the
 * key first, catches parse errors and falls back to a fixed default, so callers test for a
 * sentinel instead of handling exceptions. makeJsonObject goes the other way, turning a map into a
 * flat JSON object string.
 */
package com.fenviro.teacher.net.http;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    /**
     * Integer.MIN_VALUE marks a missing, null or non-numeric value, so a real 0 can still be told
     * apart from no value.
     */
    public static int getInt(JSONObject jo, String key) {
        return getInt(jo, key, Integer.MIN_VALUE);
    }

    /**
     * Here absence reads as 0, for fields where missing should count as off or none.
     */
    public static int getIntNormal(JSONObject jo, String key) {
        return getInt(jo, key, 0);
    }

    public static int getInt(JSONObject jo, String key, int def) {
        try {
            // A key present with a JSON null value is treated like a missing key, so def is kept.
            if(jo.has(key) && !jo.isNull(key))

                def = jo.getInt(key);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Throwable throwable) {
        }
        return def;
    }

    /**
     * Returns null on absence or failure instead of a sentinel.
     */
    public static Integer getInteger(JSONObject jo, String key) {
        try {
            if(jo.has(key) && !jo.isNull(key)) {
                return jo.getInt(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getString(JSONObject jo, String key) {
        try {
            if(jo.has(key)) {

                String value = jo.getString(key);
                // Never returns null: every path ends in the read value or an empty string.
                if(value != null) {

                    return value;
                }
                return "";
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static Object getData(JSONObject jo, String key) {
        try {
            if(jo.has(key)) {
                return jo.get(key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static float getFloat(JSONObject jo, String key) {
        try {

            if(jo.has(key)) {
                return (float) jo.getDouble(key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Same int sentinel as getInt, widened to float rather than Float.MIN_VALUE.
        return Integer.MIN_VALUE;
    }

    public static long getLong(JSONObject jo, String key) {
        try {

            if(jo.has(key)) {
                return jo.getLong(key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Yields -2147483648, not Long.MIN_VALUE.
        return Integer.MIN_VALUE;
    }

    public static boolean getBoolean(JSONObject jo, String key) {
        try {
            if(jo.has(key)) {
                return jo.getBoolean(key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static String makeJsonObject(Map<String, Object> map) {
        StringBuilder sb = new StringBuilder();

        for (Map.Entry<String, Object> entry : map.entrySet()) {
            // Every value is written as a quoted string by concatenation: an entry a to 5 becomes
            // "a":"5", and a null value becomes "null" in quotes.
            String item = "\"" + entry.getKey() + "\":\""+entry.getValue()+"\",";
            sb.append(item);
        }

        // An empty map skips this and yields {}.
        if(sb.toString().endsWith(",")) {
            sb.deleteCharAt(sb.length() - 1);
        }
        sb.insert(0, "{");
        sb.append("}");

        return sb.toString();
    }



}
