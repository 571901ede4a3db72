/*
 * Service route that adds a mainThread flag to the scheme and class name. The flag is either read
 * from JSON or passed in directly, and isMainThread exposes it.
 */
package com.fenvolin.lib.router.route;

import com.alibaba.fastjson.JSONObject;

public class ComponentService extends Component {

    final boolean mainThread;

    public ComponentService(JSONObject jsonObject) {
        super(jsonObject);
        // fastjson's getBooleanValue returns false when the key is missing, so an entry without
        // mainThread is treated as false.
        mainThread = jsonObject.getBooleanValue("mainThread");
    }

    public ComponentService(String className, String scheme, boolean mainThread) {
        super(className, scheme);
        this.mainThread = mainThread;
    }

    public boolean isMainThread() {
        return mainThread;
    }

    @Override
    public String toString() {
        return "ComponentService{" +
                "mainThread=" + mainThread +
                ", mScheme='" + mScheme + '\'' +
                ", mClassName='" + mClassName + '\'' +
                '}';
    }
}
