// Stand-in for the app's network helpers: JSON parameters (as in a URL query) as a Bundle.
package com.fenvolin.jalbelor.network;

import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.fenvolin.jalbelor.base.util.JSONUtil;

public class WDHttpUtils {

    public static Bundle parseJSONObjToBundle(String json) {
        return JSONUtil.parseJsonToBundle(JSON.parseObject(json));
    }
}
