/*
 * A route that also carries a scheme. The JSON constructor gets className through Route and reads
 * scheme from the same object. RouteManifest files activity and service entries under this scheme,
 * lowercased.
 */
package com.fenvolin.lib.router.route;

import com.alibaba.fastjson.JSONObject;

public class Component extends Route {

    final String mScheme;

    public Component(JSONObject jsonObject) {
        super(jsonObject);
        mScheme = jsonObject.getString("scheme");
    }

    public Component(String className, String scheme) {
        super(className);
        mScheme = scheme;
    }

    public String getScheme() {
        return mScheme;
    }

    @Override
    public String toString() {
        return "Component{" +
                "mScheme='" + mScheme + '\'' +
                ", mClassName='" + mClassName + '\'' +
                '}';
    }
}
