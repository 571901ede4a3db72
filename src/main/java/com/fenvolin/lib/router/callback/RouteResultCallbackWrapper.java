/*
 * Implements IRouteResultCallback as a no-op, so a subclass can override only onResult or
 * onException.
 */
package com.fenvolin.lib.router.callback;

import android.os.Bundle;

import com.fenvolin.lib.router.RouteIntent;

public class RouteResultCallbackWrapper implements IRouteResultCallback {

    @Override
    public void onResult(RouteIntent routeIntent,int resultCode, Bundle data) {

    }

    @Override
    public void onException(RouteIntent routeIntent, Exception e) {

    }
}
