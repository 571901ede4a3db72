/*
 * Sends every URI, unchecked, to the "webView" page under "kdbridge", passing the full URI string
 * as the "url" extra.
 */
package com.fenvolin.jalbelor.boostbus.kdrouter.uri;

import android.net.Uri;

import com.fenvolin.lib.router.KDRouter;
import com.fenvolin.lib.router.RouteIntent;
import com.fenvolin.lib.router.uri.IRouterUriParser;

public class HttpUriParser implements IRouterUriParser {

    @Override
    public RouteIntent parse(Uri uri) {
        return KDRouter.activity("webView", "kdbridge").putExtra("url", uri.toString());
    }
}
