package com.qualator.boostbus.routecenter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A route map: pages by name and by url, native functions and network services by protocol name.
 * A map is valid once it has been loaded and the load succeeded.
 */
public abstract class RouteMap {

    volatile boolean isLoaded = false;
    volatile boolean isLoadSuccess = false;

    private final Map<String, PageInfo> pages = new ConcurrentHashMap<>();
    private final Map<String, RouteInfo> routes = new ConcurrentHashMap<>();
    private final Map<String, NetworkDataItem> networkItems = new ConcurrentHashMap<>();

    /**
     * Readies the map before it is loaded.
     */
    abstract void init() throws IllegalStateException;

    /**
     * Loads the map from where it is kept on the device.
     */
    abstract void loadLocalMap();

    public void persistMap(String mapStr) {
    }

    public String getMapVersion() {
        return null;
    }

    boolean isValid() {
        return isLoaded && isLoadSuccess;
    }

    PageInfo getPageInfo(String pageNameOrUrl) {
        return pageNameOrUrl == null ? null : pages.get(pageNameOrUrl);
    }

    RouteInfo getRouteInfo(String protocol) {
        return protocol == null ? null : routes.get(protocol);
    }

    NetworkDataItem getNetworkDataItem(String protocol) {
        return protocol == null ? null : networkItems.get(protocol);
    }

    void addPage(PageInfo pageInfo) {
        pages.put(pageInfo.pageName, pageInfo);
        if (pageInfo.url != null) {
            pages.put(pageInfo.url, pageInfo);
        }
    }

    void addRoute(String protocol, RouteInfo routeInfo) {
        routes.put(protocol, routeInfo);
    }

    void addNetworkDataItem(String protocol, NetworkDataItem item) {
        networkItems.put(protocol, item);
    }

    void clearRoutes() {
        pages.clear();
        routes.clear();
        networkItems.clear();
    }
}
