/*
 * Before handing off to the parent handler, copies the route intent's extras into one map extra
 * and stores the route name as a second extra.
 */
package com.fenvolin.jalbelor.boostbus.kdrouter.handler;

import com.fenvolin.lib.router.RouteIntent;
import com.fenvolin.lib.router.launch.IContextLauncher;

import java.util.HashMap;
import java.util.Set;

public class FlutterHandler extends DefaultHandler {

    @Override
    public void onHandleActivity(IContextLauncher launcher, RouteIntent intent) throws Exception {
        String intentAlias = intent.getRouteName();

        // With no extras, no args map is added and only the alias extra is set.
        if (intent.getExtras() != null) {
            Set<String> keys = intent.getExtras().keySet();
            HashMap<String, Object> args = new HashMap<>();
            for (String key : keys) {
                args.put(key, intent.getExtras().get(key));
            }
            // The map is filled before the alias is put, so that alias value is not in it.
            intent.putExtra("EXTRA_FLUTTER_ARGS", args);
        }

        intent.putExtra("EXTRA_FLUTTER_ALIAS", intentAlias);
        super.onHandleActivity(launcher, intent);
    }
}
