package com.qualator.boostbus.routecenter;

/**
 * Receives the route map text a RouteCallback fetched.
 */
public interface RouteResultHandler {

    void onResult(String mapStr);
}
