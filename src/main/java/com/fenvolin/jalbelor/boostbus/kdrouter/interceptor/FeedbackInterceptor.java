package com.fenvolin.jalbelor.boostbus.kdrouter.interceptor;

import android.content.Context;
import android.content.Intent;

import com.fenvolin.lib.router.RouteIntent;
import com.fenvolin.lib.router.interceptor.IRouteInterceptor;

public class FeedbackInterceptor implements IRouteInterceptor {
    @Override
    public boolean onIntercept(String action, String params) {
        return false;
    }

    @Override
    public boolean onIntercept(Context context, RouteIntent routeIntent) {
        // Only this route is handled. It opens the page by its action string instead of the route
        // and copies the extras, if any. NEW_TASK lets a non-Activity context start it. Returning true
        // means this interceptor has already opened the page.
        if ("RichFeedbackPage".equals(routeIntent.getRouteName())) {
            //使用提供的Action跳转
            Intent intent = new Intent("com.jalnelix.android.lib.feedback.page.feedback.FeedbackActivity");
            if (routeIntent.getExtras() != null) {
                intent.putExtras(routeIntent.getExtras());
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        }
        return false;
    }
}
