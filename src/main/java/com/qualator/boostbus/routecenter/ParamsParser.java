/*
 * Converts a JSON string into a Bundle. Objects become Bundles key by key, nested objects become
 * child Bundles and arrays become Parcelable arrays of Bundles, and a JSON failure becomes
 * ParamsParseException.
 */
package com.qualator.boostbus.routecenter;

import android.os.Bundle;
import android.text.TextUtils;

import com.qualator.boostbus.DebugLogger;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Parameter parser
 */
public class ParamsParser {

    // A top-level JSON array is stored as a Bundle array under the "params" key.
    public static Bundle parse(String params) throws ParamsParseException {
        // Empty or null input, or a top-level value that is neither object nor array, such as 5,
        // yields an empty Bundle.
        Bundle bundle = new Bundle();
        try {
            if (!TextUtils.isEmpty(params)) {
                Object object = new JSONTokener(params).nextValue();
                if (object instanceof JSONObject) {
                    return parseObject((JSONObject) object);
                } else if (object instanceof JSONArray) {
                    Bundle[] bundles = parseArray((JSONArray) object);
                    bundle.putParcelableArray("params", bundles);
                }
            }
        } catch (JSONException e) {
            DebugLogger.getInstance().error("BoostBus", "params parse error," + params);
            throw new ParamsParseException(e.getMessage());
        }
        return bundle;
    }

    private static Bundle parseObject(JSONObject json) throws JSONException {
        Bundle bundle = new Bundle();
        Iterator<String> it = json.keys();
        while (it.hasNext()) {
            String key = it.next();
            // Values of other kinds, such as JSONObject.NULL, are skipped, so a key holding null
            // is absent from the bundle.
            Object obj = json.get(key);
            if (obj instanceof JSONObject) {
                bundle.putBundle(key, parseObject((JSONObject) obj));
            } else if (obj instanceof JSONArray) {
                bundle.putParcelableArray(key, parseArray((JSONArray) obj));
            } else if (obj instanceof Integer) {
                bundle.putInt(key, (Integer) obj);
            } else if (obj instanceof String) {
                bundle.putString(key, (String) obj);
            } else if (obj instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) obj);
            } else if (obj instanceof Double) {
                bundle.putDouble(key, (Double) obj);
            } else if (obj instanceof Long) {
                bundle.putLong(key, (Long) obj);
            }
        }
        return bundle;
    }

    private static Bundle[] parseArray(JSONArray array) throws JSONException {
        Bundle[] bundles = new Bundle[array.length()];
        for (int i = 0; i < array.length(); i++) {
            // Every element must be a JSON object; an array such as [1,2] throws JSONException
            // here, which parse turns into ParamsParseException.
            JSONObject obj = array.getJSONObject(i);
            bundles[i] = parseObject(obj);
        }
        return bundles;
    }
}
