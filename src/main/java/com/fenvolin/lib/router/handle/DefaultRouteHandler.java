/*
 * Performs the built-in dispatch for a resolved route. Activities are started through the launcher
 * with an Intent built from the RouteIntent. Services are instantiated and handed a result
 * callback that is never null. Interception passes only when a route exists.
 */
package com.fenvolin.lib.router.handle;

import android.app.Activity;
import android.content.Intent;

import com.fenvolin.lib.router.RouteIntent;
import com.fenvolin.lib.router.callback.CallbackWrapper;
import com.fenvolin.lib.router.callback.ICallback;
import com.fenvolin.lib.router.callback.IRouteResultCallback;
import com.fenvolin.lib.router.launch.IContextLauncher;
import com.fenvolin.lib.router.route.Route;
import com.fenvolin.lib.router.service.IRouteService;
import com.fenvolin.lib.router.utils.InstanceUtils;

public class DefaultRouteHandler implements IRouteHandler {

    @Override
    public void onHandleActivity(IContextLauncher contextLauncher, RouteIntent routeIntent) throws Exception {
        // Class.forName may throw ClassNotFoundException here, which propagates to the caller
        // through throws Exception.
        Class cls = routeIntent.getRoute().getClassForName();
        Intent intent = new Intent(contextLauncher.getContext(), cls);
        if (routeIntent.getExtras() != null) {
            intent.putExtras(routeIntent.getExtras());
        }
        // A flags value of 0 leaves the Intent's flags untouched. Otherwise setFlags replaces them
        // rather than adding to them.
        if (routeIntent.getFlags() != 0) {
            intent.setFlags(routeIntent.getFlags());
        }
        // Always goes through startActivityForResult with the RouteIntent's request code, and
        // leaves it to the launcher how that code is used.
        contextLauncher.startActivityForResult(intent, routeIntent.getRequestCode());
        // The transition is applied after the start, and only if at least one animation id is
        // positive and the context is an Activity. For example, enter 0 and exit 0 skips it.
        if ((routeIntent.getEnterAnim() > 0 || routeIntent.getExitAnim() > 0)
                && contextLauncher.getContext() instanceof Activity) {
            ((Activity) contextLauncher.getContext()).overridePendingTransition(routeIntent.getEnterAnim(), routeIntent.getExitAnim());
        }
    }

    @Override
    public void onHandleService(IContextLauncher contextLauncher, RouteIntent routeIntent) throws Exception {
        IRouteService service = InstanceUtils.get(routeIntent.getRoute().getClassForName(), false);
        ICallback callback = routeIntent.getCallback();
        IRouteResultCallback resultCallback = null;
        // A callback that implements only IRouteCallback is not passed on; it is replaced below by
        // a no-op CallbackWrapper.
        if (callback instanceof IRouteResultCallback) {
            resultCallback = (IRouteResultCallback) callback;
        }
        if (resultCallback == null) {
            resultCallback = new CallbackWrapper();
        }
        service.process(contextLauncher.getContext(), routeIntent, resultCallback);
    }

    @Override
    public boolean onInterceptHandle(RouteIntent routeIntent, Route route) {
        // Returns true exactly when a route was resolved, and false for null.
        return route != null;
    }

}
