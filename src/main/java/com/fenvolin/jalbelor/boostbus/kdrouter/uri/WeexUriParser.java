/*
 * Builds a RouteIntent for a page handled under the "weex" type, naming the page by the URI's
 * "identifier" query parameter. An optional "param" query parameter holds a JSON object string,
 * and it is turned into a Bundle of intent extras.
 */
package com.fenvolin.jalbelor.boostbus.kdrouter.uri;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.fenvolin.lib.router.KDRouter;
import com.fenvolin.lib.router.RouteIntent;
import com.fenvolin.lib.router.uri.IRouterUriParser;
import com.fenvolin.jalbelor.network.WDHttpUtils;

public class WeexUriParser implements IRouterUriParser {

    @Override
    public RouteIntent parse(Uri uri) {
        RouteIntent routeIntent = null;
        String page = uri.getQueryParameter("identifier");
        if (!TextUtils.isEmpty(page)) {
            routeIntent = KDRouter.activity(page, "weex");
            String queryParams = uri.getQueryParameter("param");
            if (!TextUtils.isEmpty(queryParams)) {
                Bundle b = WDHttpUtils.parseJSONObjToBundle(queryParams);
                routeIntent.putExtras(b);
            }
        }
        // This is null when "identifier" is absent or empty, so callers must check for null.
        return routeIntent;
    }

}
