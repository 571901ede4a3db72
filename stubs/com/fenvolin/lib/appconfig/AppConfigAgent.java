// Stand-in for the app's remote config client. The config server can't be had: the host app sets
// the config as JSON text, and values are read from it by key path.
package com.fenvolin.lib.appconfig;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class AppConfigAgent {
    private static volatile JSONObject config = new JSONObject();

    /**
     * Replaces the whole config; null clears it.
     */
    public static void setConfig(String json) {
        config = json == null ? new JSONObject() : JSON.parseObject(json);
    }

    /**
     * The value at the key path: a string as it is, an object or array as JSON text; null when the
     * path is missing.
     */
    public static String getConfigParams(Context context, String[] keys) {
        Object value = config;
        for (String key : keys) {
            if (!(value instanceof JSONObject)) {
                return null;
            }
            value = ((JSONObject) value).get(key);
        }
        if (value == null || value instanceof String) {
            return (String) value;
        }
        return JSON.toJSONString(value);
    }
}
