package com.syrorex.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 16: A JSON null comes through as JSONObject.NULL, not Java null, and an empty object gives an
 * empty map.
 */
public class SwingUtils {
    /**
     * Copies the top level of a JSON object into a map; nested objects stay JSONObjects.
     */
    public static Map<String, Object> jsonObjectToMap(JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, json.get(key));
        }
        return map;
    }
}
