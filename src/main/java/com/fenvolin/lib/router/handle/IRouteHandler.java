package com.fenvolin.lib.router.handle;

import com.fenvolin.lib.router.RouteIntent;
import com.fenvolin.lib.router.launch.IContextLauncher;
import com.fenvolin.lib.router.route.Route;

/**
 * Per-scheme strategy; RouteManifest keeps one handler per scheme, the last registration winning.
 * Both handle methods may throw.
 */
public interface IRouteHandler {

    /**
     * 路由拦截
     *
     * @param routeIntent
     * @param route
     */
    boolean onInterceptHandle(RouteIntent routeIntent, Route route);

    /**
     * 处理 activity (内置 activity 跳转)
     *
     * @param contextLauncher
     * @param routeIntent
     */
    void onHandleActivity(IContextLauncher contextLauncher, RouteIntent routeIntent) throws Exception;

    /**
     * 处理 service(内置 service处理)
     *
     * @param contextLauncher
     * @param routeIntent
     */
    void onHandleService(IContextLauncher contextLauncher, RouteIntent routeIntent) throws Exception;

}
