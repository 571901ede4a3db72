// Stand-in for the app's JSON helpers: a JSON object as a Bundle.
package com.fenvolin.jalbelor.base.util;

import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

public class JSONUtil {

    /**
     * Strings, booleans, whole numbers (int or long) and decimals keep their type; nested objects
     * and arrays become their JSON text.
     */
    public static Bundle parseJsonToBundle(JSONObject json) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else if (value instanceof Number) {
                bundle.putDouble(key, ((Number) value).doubleValue());
            } else if (value != null) {
                bundle.putString(key, value.toString());
            }
        }
        return bundle;
    }
}
