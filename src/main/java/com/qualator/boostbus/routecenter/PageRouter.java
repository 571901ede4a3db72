/*
 * Routes page-open requests to PageHandler callbacks. Pages are registered by name with a group
 * and an optional handler. A ParamsEvent's JSON params are parsed on an async thread into an
 * OpenPageEvent, which is posted on the default EventBus and handled on the main thread. That
 * handler resolves the name through the fallback and main route maps, prefers the page's own
 * handler, then the default handler, and last reports to the fallback handler.
 */
package com.qualator.boostbus.routecenter;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.qualator.boostbus.BoostBusEnv;
import com.qualator.boostbus.DebugLogger;
import com.qualator.boostbus.annotation.Subscribe;
import com.qualator.boostbus.annotation.ThreadMode;
import com.qualator.boostbus.eventbus.EventBus;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class PageRouter {

    private RouteMap routeMap = null;
    private RouteMap fallbackRouteMap = null;
    /**
     * pageInfos holds the group of every registered page, and handlers holds only pages registered
     * with a handler; both are keyed by the registered name.
     */
    private Map<String, PageInfo> pageInfos = new ConcurrentHashMap();
    private Map<String, PageHandler> handlers = new ConcurrentHashMap();
    private PageHandler defaultHandler;
    private FallbackHandler fallbackHandler;

    public PageRouter(RouteMap routeMap, RouteMap fallbackRouteMap) {
        this.routeMap = routeMap;
        this.fallbackRouteMap = fallbackRouteMap;
    }

    void registerPage(String pageName, String groupName, PageHandler pageHandler) {
        PageInfo pageInfo = new PageInfo();
        pageInfo.pageName = pageName;
        pageInfo.groupName = groupName;
        // Registering a name again replaces its group, but a null handler leaves any earlier
        // handler in place.
        this.pageInfos.put(pageName, pageInfo);
        if (pageHandler != null) {
            this.handlers.put(pageName, pageHandler);
        }

    }

    /**
     * Only the handler is removed; the PageInfo stays, so the page still appears in pagesInGroup
     * and still supplies its group.
     */
    void unregisterPage(String pageName) {
        if (pageName != null) {
            this.handlers.remove(pageName);
        }

    }

    void setDefaultHandler(PageHandler handle) {
        this.defaultHandler = handle;
    }

    void setFallbackHandler(FallbackHandler handle) {
        this.fallbackHandler = handle;
    }

    FallbackHandler getFallbackHandler() {
        return this.fallbackHandler;
    }


    @Subscribe(
            threadMode = ThreadMode.ASYNC
    )
    private void onPageParamsParse(ParamsEvent event) {
        try {
            // A parse failure is only logged, and no OpenPageEvent is posted.
            Bundle bundle = ParamsParser.parse(event.params);
            OpenPageEvent pageEvent = new OpenPageEvent(BoostBusEnv.getInstance().getContext(), event.pageName, bundle);
            EventBus.getDefault().post(pageEvent);
        } catch (ParamsParseException e) {
            DebugLogger.getInstance().error("BoostBus", e);
            return;
        }
    }

    @Subscribe(
            threadMode = ThreadMode.MAIN
    )
    private void onPageRoute(OpenPageEvent event) {
        // With neither route map valid, only local registrations are used, and the requested name
        // is passed as the url. With a valid map, an empty page name is dropped without calling
        // any handler.
        if (!this.routeMap.isValid() && !this.fallbackRouteMap.isValid()) {
            PageHandler pageHandler = this.handlers.get(event.pageName);
            String groupName = null;
            if (this.pageInfos.containsKey(event.pageName)) {
                groupName = this.pageInfos.get(event.pageName).groupName;
            }

            if (pageHandler != null) {
                this.dispatch(pageHandler, event.contextRef, groupName, event.paramsBundle, event.pageName);
            } else if (this.defaultHandler != null) {
                this.dispatch(this.defaultHandler, event.contextRef, groupName, event.paramsBundle, event.pageName);
            } else {
                DebugLogger.getInstance().error("BoostBus", "route map has some problem");
                if (this.fallbackHandler != null) {
                    this.fallbackHandler.onFallback(event.pageName, event.paramsBundle);
                }
            }

        } else if (!TextUtils.isEmpty(event.pageName)) {
            PageInfo routerInfo = this.fallbackRouteMap.getPageInfo(event.pageName);
            if (routerInfo == null) {
                routerInfo = this.routeMap.getPageInfo(event.pageName);
            }

            String pageName = routerInfo != null ? routerInfo.pageName : event.pageName;
            String groupName = routerInfo != null ? routerInfo.groupName : null;
            String pageUrl;
            if (!TextUtils.isEmpty(pageName)) {
                DebugLogger.getInstance().debug("BoostBus", "pageName is " + pageName);
                PageHandler pageHandler = this.handlers.get(pageName);
                if (this.pageInfos.containsKey(pageName)) {
                    groupName = this.pageInfos.get(pageName).groupName;
                }

                if (pageHandler != null) {
                    pageUrl = routerInfo != null ? routerInfo.url : pageName;
                    this.dispatch(pageHandler, event.contextRef, groupName, event.paramsBundle, pageUrl);
                    return;
                }
            }

            // The default handler receives the original requested name and the raw params, which
            // may be null here because this path does not go through dispatch.
            if (this.defaultHandler != null) {
                PageRequest request = new PageRequest(event.contextRef, event.paramsBundle, event.pageName);
                this.defaultHandler.handler(groupName, request);
            } else {
                DebugLogger.getInstance().error("BoostBus", "can't find any pagehander to deal with pagename=" + event.pageName);
                if (this.fallbackHandler != null) {
                    this.fallbackHandler.onFallback(event.pageName, event.paramsBundle);
                }
            }

        }
    }

    private void dispatch(PageHandler handle, WeakReference<Context> contextRef, String group, Bundle params, String url) {
        // Replaces null params with an empty Bundle, so handlers reached through dispatch always
        // get a bundle.
        if (params == null) {
            params = new Bundle();
        }

        DebugLogger.getInstance().debug("BoostBus", "params" + params.toString() + " url is " + url);
        PageRequest request = new PageRequest(contextRef, params, url);
        handle.handler(group, request);
    }

    // Route map entries take the group of a locally registered page with the same name.
    public PageInfo findPageInfo(String pageName) {
        PageInfo routerInfo = this.fallbackRouteMap.getPageInfo(pageName);
        if (routerInfo == null) {
            routerInfo = this.routeMap.getPageInfo(pageName);
        }

        if (routerInfo != null) {
            if (this.pageInfos.containsKey(routerInfo.pageName)) {
                // The local group is written into the PageInfo object that the route map returned.
                routerInfo.groupName = this.pageInfos.get(routerInfo.pageName).groupName;
            }
        } else {
            routerInfo = this.pageInfos.get(pageName);
        }

        return routerInfo;
    }

    public String[] pagesInGroup(String group) {
        // Collects names from local registrations only, including pages whose handler was
        // unregistered; the set removes duplicates and gives no fixed order.
        HashSet<String> pages = new HashSet<>();
        Iterator<PageInfo> iterator = this.pageInfos.values().iterator();

        while (iterator.hasNext()) {
            PageInfo pageInfo = iterator.next();
            if (pageInfo.groupName.equals(group)) {
                pages.add(pageInfo.pageName);
            }
        }
        return pages.toArray(new String[pages.size()]);
    }
}
