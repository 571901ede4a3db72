// Stand-in for the JS-bridge library's protocol parser. A bridge call is
// <scheme>://<module>?identifier=<identifier>&param=<JSON object>, param optional.
package com.qualator.lib.wdjsbridge.core;

import android.net.Uri;
import android.text.TextUtils;

import com.qualator.lib.wdjsbridge.model.ParamData;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

public class Protocol {

    /**
     * null when the scheme is not one of schemes, module or identifier is missing, or param is
     * not a JSON object.
     */
    public static ParamData parseData(String url, String[] schemes) {
        Uri uri = Uri.parse(url);
        if (uri.getScheme() == null || !Arrays.asList(schemes).contains(uri.getScheme())) {
            return null;
        }
        ParamData data = new ParamData();
        data.module = uri.getHost();
        data.identifier = uri.getQueryParameter("identifier");
        if (TextUtils.isEmpty(data.module) || TextUtils.isEmpty(data.identifier)) {
            return null;
        }
        String param = uri.getQueryParameter("param");
        try {
            data.param = TextUtils.isEmpty(param) ? null : new JSONObject(param);
        } catch (JSONException e) {
            return null;
        }
        return data;
    }
}
