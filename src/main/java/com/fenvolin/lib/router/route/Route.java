/*
 * Base route holding a class name and resolving it to a Class on demand. Subclasses add scheme,
 * thread or singleton data on top of this.
 */
package com.fenvolin.lib.router.route;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

public class Route {

    final String mClassName;
    /**
     * Excluded from fastjson serialization and deserialization, so only the name travels in JSON.
     */
    @JSONField(serialize = false,deserialize = false)
    Class mClass;

    public Route(JSONObject jsonObject) {
        this(jsonObject.getString("className"));
    }

    public Route(String className) {
        mClassName = className;
    }

    public String getClassName() {
        return mClassName;
    }

    /**
     * Excluded from fastjson as well, so serializing a Route never calls this getter and triggers
     * class loading.
     */
    @JSONField(serialize = false,deserialize = false)
    public Class getClassForName() throws ClassNotFoundException {
        // The first call loads the class by name and caches it. If the load fails, mClass stays
        // null, so the next call tries again.
        if (mClass == null) {
            mClass = Class.forName(mClassName);
        }
        return mClass;
    }

    @Override
    public String toString() {
        return "Route{" +
                "mClassName='" + mClassName + '\'' +
                '}';
    }
}
