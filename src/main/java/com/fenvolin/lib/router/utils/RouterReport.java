/*
 * Gives a do-nothing IRouteCallback plus hooks for URI parse failures, report messages and
 * provider problems; all bodies are empty, so nothing is reported until a subclass overrides the
 * events it cares about.
 */
package com.fenvolin.lib.router.utils;

import android.net.Uri;

import com.fenvolin.lib.router.RouteIntent;
import com.fenvolin.lib.router.callback.IRouteCallback;

/**
 * KDRouter 路由事件上报，默认空实现
 */
public class RouterReport implements IRouteCallback {

    public void onURIParseFail(Uri uri) {

    }

    @Override
    public void onFound(RouteIntent routeIntent) {

    }

    @Override
    public void onCalled(RouteIntent routeIntent) {

    }

    @Override
    public void onUndefined(RouteIntent routeIntent) {

    }

    @Override
    public void onInterrupt(RouteIntent routeIntent) {

    }

    @Override
    public void onException(RouteIntent routeIntent, Exception exception) {

    }

    public void onReportMessage(String key, String msg) {

    }

    public void onUndefinedProvider(String key, String msg) {

    }

    public void onInterruptProvider(String key, String msg) {

    }
}
