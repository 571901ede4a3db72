package com.qualator.boostbus.routecenter;

/**
 * A page: the name its handler is registered under, its group, and its url from the route map.
 */
public class PageInfo {

    public String pageName;

    public String groupName;

    public String url;
}
