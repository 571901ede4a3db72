/*
 * Base callback through which both route and result callbacks report an exception raised while
 * routing.
 */
package com.fenvolin.lib.router.callback;

import com.fenvolin.lib.router.RouteIntent;

public interface ICallback {

    void onException(RouteIntent routeIntent, Exception e);

}
