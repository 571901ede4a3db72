/*
 * Implements every IRouteCallback event as a no-op, so a subclass only has to override the events
 * it cares about.
 */
package com.fenvolin.lib.router.callback;

import com.fenvolin.lib.router.RouteIntent;

public class RouteCallbackWrapper implements IRouteCallback { 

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
    public void onException(RouteIntent routeIntent, Exception e) {

    }

}
