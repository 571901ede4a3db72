/*
 * Implements both callback interfaces with empty bodies, so every event is ignored.
 * DefaultRouteHandler.onHandleService passes one when the caller's callback cannot take results,
 * so the service never receives a null callback.
 */
package com.fenvolin.lib.router.callback;

import android.os.Bundle;

import com.fenvolin.lib.router.RouteIntent;

public class CallbackWrapper implements IRouteCallback, IRouteResultCallback {

    @Override
    public void onCalled(RouteIntent routeIntent) {
    }

    @Override
    public void onFound(RouteIntent routeIntent) {
    }

    @Override
    public void onUndefined(RouteIntent routeIntent) {
    }

    @Override
    public void onInterrupt(RouteIntent routeIntent) {
    }

    @Override
    public void onResult(RouteIntent routeIntent, int resultCode, Bundle data) {
    }

    @Override
    public void onException(RouteIntent routeIntent, Exception e) {
    }
}
