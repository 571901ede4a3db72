/*
 * Collects the router's settings through a Builder and exposes them as getters that
 * RouteCenter.init reads once. The builder writes into a single config instance and build returns
 * that same instance, so setter calls made after build still change it. Unset fields stay null;
 * RouteCenter substitutes defaults for the handler, executor and report, but not for the scheme
 * priority or the register callback.
 */
package com.fenvolin.lib.router;

import android.app.Application;

import com.fenvolin.lib.router.handle.IRouteHandler;
import com.fenvolin.lib.router.route.RouteManifest;
import com.fenvolin.lib.router.utils.RouterReport;

import java.util.Collections;
import java.util.LinkedList;
import java.util.concurrent.ThreadPoolExecutor;

public class KDRouterConfig {

    private Application mContext;

    private OnRouteRegister mOnRouteRegister;

    private ThreadPoolExecutor mExecutor;

    private IRouteHandler mDefaultRouteHandler;

    private LinkedList<String> mSchemePriority;

    private RouterReport mRouterReport;

    /**
     * Package-private; instances come only from newBuilder.
     */
    KDRouterConfig(Application application) {
        mContext = application;
    }

    public LinkedList<String> getSchemePriority() {
        return mSchemePriority;
    }

    public Application getContext() {
        return mContext;
    }

    public OnRouteRegister getOnRouteRegister() {
        return mOnRouteRegister;
    }

    public ThreadPoolExecutor getExecutor() {
        return mExecutor;
    }

    public IRouteHandler getDefaultRouteHandler() {
        return mDefaultRouteHandler;
    }

    public RouterReport getRouterReport() {
        return mRouterReport;
    }

    public static Builder newBuilder(Application application) {
        return new Builder(application);
    }

    public static final class Builder {

        KDRouterConfig config;

        Builder(Application application) {
            this.config = new KDRouterConfig(application);
        }

        public Builder setOnRouteRegister(OnRouteRegister onRouteRegister) {
            config.mOnRouteRegister = onRouteRegister;
            return this;
        }

        public Builder setExecutor(ThreadPoolExecutor executor) {
            config.mExecutor = executor;
            return this;
        }

        public Builder setDefaultRouteHandler(IRouteHandler defaultRouteHandler) {
            config.mDefaultRouteHandler = defaultRouteHandler;
            return this;
        }

        /**
         * Each call replaces the whole list; the argument order becomes the order in which
         * dispatch tries schemes, first element first.
         */
        public Builder setSchemePriority(String... schemePriority) {
            config.mSchemePriority = new LinkedList<>();
            Collections.addAll(config.mSchemePriority, schemePriority);
            return this;
        }

        public Builder setRouterReport(RouterReport routerReport) {
            config.mRouterReport = routerReport;
            return this;
        }

        public KDRouterConfig build() {
            return config;
        }
    }

    /**
     * Invoked during RouteCenter.init with the application and the new center's manifest, before
     * the center is attached to KDRouter, so registrations made here are in place before any
     * KDRouter call can reach the center.
     */
    public interface OnRouteRegister {
        void onRegister(Application application, RouteManifest routeManager);
    }
}
