package com.example.aigxsoundengine;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Turns the page's JSON messages into the maps and lists the screens cast them to: objects become
 * HashMaps, arrays ArrayLists, true/false Booleans and JSON null null.
 */
public class JsonMapHelper {

    /**
     * Returns a raw HashMap, so callers can cast it as they need; text that is not a JSON object
     * raises IllegalArgumentException carrying the text.
     */
    public static HashMap parseJSONString(String json) {
        try {
            return toMap(new JSONObject(json));
        } catch (JSONException e) {
            throw new IllegalArgumentException("not a JSON object: " + json, e);
        }
    }

    private static HashMap<String, Object> toMap(JSONObject object) throws JSONException {
        HashMap<String, Object> map = new HashMap<>();
        // Key order is not kept, because the result is a HashMap.
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, toValue(object.get(key)));
        }
        return map;
    }

    private static Object toValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.get(i)));
            }
            return list;
        }
        // Numbers and strings pass through as org.json parsed them. Example: {"a":[1,null]}
        // becomes a map from a to the list [1, null].
        return value == JSONObject.NULL ? null : value;
    }
}
