/*
 * Route that adds a singleton flag and a tag. RouteManifest registers each parsed Provider under
 * every listed name, using the same JSON tag as its flag key.
 */
package com.fenvolin.lib.router.route;

import com.alibaba.fastjson.JSONObject;

public class Provider extends Route {

    boolean singleton;
    String tag;

    public Provider(JSONObject jsonObject) {
        super(jsonObject);
        // A missing key yields false here.
        singleton = jsonObject.getBooleanValue("singleton");
        // A missing key yields a null tag. The String constructor also leaves tag null.
        tag = jsonObject.getString("tag");
    }

    public Provider(String className, boolean singleton) {
        super(className);
        this.singleton = singleton;
    }

    public boolean isSingleton() {
        return singleton;
    }

    @Override
    public String toString() {
        return "Provider{" +
                "singleton=" + singleton +
                ", tag='" + tag + '\'' +
                ", mClassName='" + mClassName + '\'' +
                '}';
    }
}
