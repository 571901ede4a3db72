/*
 * Turns an HTTP response into a ComponentInfo. The base parser unwraps the result, and then the
 * first object of its component_list array is read.
 */
package com.fenvolin.jalbelor.boostbus.update;

import com.fenvolin.jalbelor.network.parser.ApiStringResultParser;
import com.fenvolin.jalbelor.network.parser.ResultValue;

import java.lang.reflect.Type;

import org.json.JSONArray;
import org.json.JSONObject;

public class RouteTableResponseParser extends ApiStringResultParser {
    @Override
    public Object parse(Type type, String result) throws Exception {
        ComponentInfo ret = new ComponentInfo();
        ResultValue<JSONArray> addressResult = (ResultValue<JSONArray>)super.parse(type,result);
        JSONArray array = addressResult.getJSONArrayValue("component_list");
        // With a missing or empty list, the returned ComponentInfo keeps null url and md5; any
        // entries after the first are ignored.
        if(array != null && array.length()>0){
            JSONObject object = array.getJSONObject(0);
            ret.url = object.optString("url");
            ret.md5 = object.optString("md5");
        }
        return ret;
    }
}
