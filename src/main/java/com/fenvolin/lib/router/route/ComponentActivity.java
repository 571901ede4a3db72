/*
 * Activity route that adds no fields to Component. Its type alone selects the activity overload of
 * RouteManifest.add.
 */
package com.fenvolin.lib.router.route;

import com.alibaba.fastjson.JSONObject;

public class ComponentActivity extends Component {

    public ComponentActivity(JSONObject jsonObject) {
        super(jsonObject);
    }

    public ComponentActivity(String className, String scheme) {
        super(className, scheme);
    }

}
