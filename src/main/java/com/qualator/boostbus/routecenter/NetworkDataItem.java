package com.qualator.boostbus.routecenter;

/**
 * A network service of the route map: the url a protocol name is served from.
 */
public class NetworkDataItem {

    public String url;
}
