package com.fenvolin.lib.router.interceptor;

import android.content.Context;

import com.fenvolin.lib.router.RouteIntent;

/**
 * Two checks, one by context and route name, one with the full RouteIntent; true stops the route.
 */
public interface IRouteInterceptor {

    /**
     * @param contextName
     * @param routeName
     *
     * @return true = 拦截
     *         false = 不拦截
     */
    boolean onIntercept(String contextName, String routeName);

    /**
     * @param context
     * @param routeIntent
     *
     * @return true = 拦截
     *         false = 不拦截
     */
    boolean onIntercept(Context context,RouteIntent routeIntent);

}
