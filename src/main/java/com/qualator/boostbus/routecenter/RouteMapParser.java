package com.qualator.boostbus.routecenter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a route map JSON into a RouteMap. The format is the route table the download delegate
 * hands on: a "page" array of {"name", "url"} and a "service" array of {"name", "target"} (a
 * native function: actor name or module class) or {"name", "url"} (a network service).
 */
final class RouteMapParser {

    /**
     * @return true when the JSON held a page or a service array
     */
    static boolean parse(RouteMap map, JSONObject json) throws JSONException {
        JSONArray pages = json.optJSONArray("page");
        for (int i = 0; pages != null && i < pages.length(); i++) {
            JSONObject item = pages.getJSONObject(i);
            PageInfo pageInfo = new PageInfo();
            pageInfo.pageName = item.getString("name");
            pageInfo.url = item.optString("url", null);
            map.addPage(pageInfo);
        }
        JSONArray services = json.optJSONArray("service");
        for (int i = 0; services != null && i < services.length(); i++) {
            JSONObject item = services.getJSONObject(i);
            String name = item.getString("name");
            if (item.has("target")) {
                RouteInfo routeInfo = new RouteInfo();
                routeInfo.target = item.getString("target");
                map.addRoute(name, routeInfo);
            } else {
                NetworkDataItem networkItem = new NetworkDataItem();
                networkItem.url = item.getString("url");
                map.addNetworkDataItem(name, networkItem);
            }
        }
        return pages != null || services != null;
    }
}
