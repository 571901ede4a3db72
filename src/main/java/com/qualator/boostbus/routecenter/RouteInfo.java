package com.qualator.boostbus.routecenter;

/**
 * A native function of the route map: the actor name or module class a protocol name routes to.
 */
public class RouteInfo {

    public String target;
}
