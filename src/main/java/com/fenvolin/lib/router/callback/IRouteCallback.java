package com.fenvolin.lib.router.callback;

import com.fenvolin.lib.router.RouteIntent;

/**
 * Progress events for one route request: called, found, undefined or interrupted; failures arrive
 * through onException.
 */
public interface IRouteCallback extends ICallback{

    /**
     * 调用
     *
     * @param routeIntent
     */
    void onCalled(RouteIntent routeIntent);

    /**
     * 找到
     *
     * @param routeIntent
     */
    void onFound(RouteIntent routeIntent);

    /**
     * 路由未定义
     *
     * @param routeIntent
     */
    void onUndefined(RouteIntent routeIntent);

    /**
     * 拦截
     *
     * @param routeIntent
     */
    void onInterrupt(RouteIntent routeIntent);

}
