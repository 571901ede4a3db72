/*
 * Static entry point for the router: init hands the configuration to RouteCenter, which builds a
 * center and installs it here through attach, and every later call forwards to that one instance.
 * The activity, service and uri factories build a RouteIntent and set its direct flag, and action
 * passes an intent to the center's dispatch for the given launcher. Calls made before a successful
 * init throw a RuntimeException whose message carries how many times init has been called.
 */
package com.fenvolin.lib.router;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import androidx.fragment.app.Fragment;

public final class KDRouter {

    /**
     * Set only through attach, which RouteCenter.init calls after routes are registered; null
     * until then.
     */
    private static RouteCenter center;

    public static void init(KDRouterConfig config) {
        RouteCenter.init(config);
    }

    public static RouteIntent activity(String name) {
        return activity(name, null);
    }

    public static RouteIntent activity(String name, String scheme) {
        return activity(name, scheme, false);
    }

    /**
     * A direct intent skips the scheme priority search and is resolved only under the scheme given
     * here, so a direct call needs a non-empty scheme.
     */
    public static RouteIntent activity(String name, String scheme, boolean direct) {
        if (center == null) {
            throw new RuntimeException("没有执行初始化工作! 调用初始化代码次数:" + RouteCenter.initCount);
        }
        return center.activity(name, scheme).setDirect(direct);
    }

    public static RouteIntent service(String name) {
        return service(name, null);
    }

    public static RouteIntent service(String name, String scheme) {
        return service(name, scheme, false);
    }

    public static RouteIntent service(String name, String scheme, boolean direct) {
        if (center == null) {
            throw new RuntimeException("没有执行初始化工作! 调用初始化代码次数:" + RouteCenter.initCount);
        }
        return center.service(name, scheme).setDirect(direct);
    }

    public static RouteIntent uri(String uri) {
        return uri(uri, false);
    }

    public static RouteIntent uri(String uri, boolean direct) {
        return uri(Uri.parse(uri), direct);
    }

    public static RouteIntent uri(Uri uri) {
        return uri(uri, false);
    }

    /**
     * The URI's scheme selects a registered parser; an unknown scheme or an unparsed URI still
     * yields an intent, named 404-not-found, rather than null.
     */
    public static RouteIntent uri(Uri uri, boolean direct) {
        if (center == null) {
            throw new RuntimeException("没有执行初始化工作! 调用初始化代码次数:" + RouteCenter.initCount);
        }
        return center.parseUri(uri).setDirect(direct);
    }

    public static <T> T obtainProvider(String name) {
        return obtainProvider(name, "");
    }

    public static <T> T obtainProvider(String name, String scheme) {
        return center.obtain(name, scheme);
    }

    public static void action(Context launcher, RouteIntent route) {
        if (center == null) {
            throw new RuntimeException("没有执行初始化工作! 调用初始化代码次数:" + RouteCenter.initCount);
        }
        center.dispatch(launcher, route);
    }

    public static void action(Activity launcher, RouteIntent route) {
        if (center == null) {
            throw new RuntimeException("没有执行初始化工作! 调用初始化代码次数:" + RouteCenter.initCount);
        }
        center.dispatch(launcher, route);
    }

    public static void action(Fragment launcher, RouteIntent route) {
        if (center == null) {
            throw new RuntimeException("没有执行初始化工作! 调用初始化代码次数:" + RouteCenter.initCount);
        }
        center.dispatch(launcher, route);
    }

    /**
     * Package-private so that only RouteCenter.init installs the center.
     */
    static void attach(RouteCenter center) {
        KDRouter.center = center;
    }

}
