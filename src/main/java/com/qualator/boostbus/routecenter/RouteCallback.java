package com.qualator.boostbus.routecenter;

/**
 * The delegate that fetches the server route map for the bus.
 */
public interface RouteCallback {

    /**
     * Fetches the route map and hands its JSON text (page and service arrays) to the handler.
     */
    void downloadRouteTable(String url, String method, String mapVersion, RouteResultHandler routeResultHandler);
}
