/*
 * Fronts the route center for BoostBus: installRouteCenter has to run first, readying the
 * environment and loading both route maps before anything is routed. Page opens go out as
 * OpenPageEvent posts on the default event bus, so they reach PageRouter only while it is
 * registered there; actor, protocol and service calls go straight to ActorRouter, and messages to
 * MessageRouterCenter. Route and network lookups ask the local map before the server map.
 * uninstallRouteCenter unregisters both receivers and empties both maps, so a later install starts
 * from nothing.
 */
package com.qualator.boostbus.routecenter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.qualator.boostbus.BoostBusConfig;
import com.qualator.boostbus.BoostBusEnv;
import com.qualator.boostbus.eventbus.EventBus;

/**
 * The engine behind BoostBus: owns the server route map (RouteMapManager), the local asset map
 * taken as fallback (LocalRouteTableLoader), the page, actor and message routers, and hands each
 * call to the one that does it.
 */
public class RouteCenter {

    /**
     * Field order matters: initializers run top to bottom, so both maps must be declared before
     * the routers that receive them, or the routers would be built with nulls. Both routers share
     * the same two map objects, so they see the same loaded state.
     */
    private final RouteMapManager routeMapManager = new RouteMapManager();
    private final LocalRouteTableLoader localRouteTableLoader = new LocalRouteTableLoader();
    private final PageRouter pageRouter = new PageRouter(routeMapManager, localRouteTableLoader);
    private final ActorRouter actorRouter = new ActorRouter(routeMapManager, localRouteTableLoader);
    /**
     * The message center is handed the page router rather than the maps.
     */
    private final MessageRouterCenter messageRouterCenter = new MessageRouterCenter(pageRouter);

    /**
     * Stored on the server map manager only; the local asset map takes no delegate.
     */
    public void setDownloadRouteTableDelegate(RouteCallback callback) {
        routeMapManager.setRouterCallback(callback);
    }

    /**
     * Readies the environment, inits and loads both route maps, and registers the page router on
     * the event bus and the message center on the application.
     */
    public void installRouteCenter(BoostBusConfig config) {
        // Steps run in this order: environment first, then each map is inited before it loads, as
        // RouteMap asks of init.
        BoostBusEnv.getInstance().init(config);
        routeMapManager.init();
        routeMapManager.loadLocalMap();
        localRouteTableLoader.init();
        localRouteTableLoader.loadLocalMap();
        // The guard lets installRouteCenter run again without registering the page router a second
        // time.
        if (!EventBus.getDefault().isRegistered(pageRouter)) {
            EventBus.getDefault().register(pageRouter);
        }
        messageRouterCenter.register();
    }

    public void uninstallRouteCenter() {
        if (EventBus.getDefault().isRegistered(pageRouter)) {
            EventBus.getDefault().unregister(pageRouter);
        }
        messageRouterCenter.unregister();
        // Resetting both flags makes isValid false for each map, so canRouteMapWork answers false
        // until a new install loads them again; clearRoutes drops the pages, routes and network
        // items.
        for (RouteMap map : new RouteMap[]{routeMapManager, localRouteTableLoader}) {
            map.isLoaded = false;
            map.isLoadSuccess = false;
            map.clearRoutes();
        }
    }

    /**
     * Returns at once: the page is opened later by PageRouter's onPageRoute, which the bus index
     * runs in MAIN mode.
     */
    public void openPage(Context context, String pageUrl, Bundle bundle) {
        EventBus.getDefault().post(new OpenPageEvent(context, pageUrl, bundle));
    }

    public void openPage(Context context, String pageUrl) {
        openPage(context, pageUrl, null);
    }

    /**
     * @param action    the page name the handler opens
     * @param pageName  the page's group (for a page of an activity, its class name)
     */
    public void registerOpenPageHandler(String action, String pageName, PageHandler pageHandler) {
        // The arguments cross over: action is registered as the page name and pageName as its
        // group.
        pageRouter.registerPage(action, pageName, pageHandler);
    }

    public void unregisterOpenPageHandler(String pageName) {
        pageRouter.unregisterPage(pageName);
    }

    public void setDefaultPageHandler(PageHandler pageHandler) {
        pageRouter.setDefaultHandler(pageHandler);
    }

    public void setErrorPageHandler(FallbackHandler pageHandler) {
        pageRouter.setFallbackHandler(pageHandler);
    }

    public void registerSubscriberForActor(Object actor) {
        actorRouter.registerActor(actor);
    }

    public void unRegisterSubscriberForActor(Object actor) {
        actorRouter.unregisterActor(actor);
    }

    public void downloadAndSaveRouteTable() {
        // Only the server map is fetched; the local asset map is left as it is.
        routeMapManager.fetchServerMap();
    }

    /**
     * The persistent flag is passed on only by the Protocol variants; the Actor variants call the
     * router without it.
     */
    public <T> void asyncCallModelByProtocol(ProtocolCall protocol, ResultCallback<T> callback, boolean persistent) {
        actorRouter.callProtocolAsync(protocol, callback, persistent);
    }

    public <T> void asyncCallModelByActor(ProtocolCall protocol, ResultCallback<T> callback) {
        actorRouter.callProtocolAsync(protocol, callback);
    }

    /**
     * Sync variants return the router's result typed by the caller and throw FunctionCallException
     * when the call fails.
     */
    public <T> T syncCallModelByActor(ProtocolCall protocol) throws FunctionCallException {
        return actorRouter.callProtocol(protocol);
    }

    public <T> T syncCallModelByProtocol(ProtocolCall protocol, boolean persistent) throws FunctionCallException {
        return actorRouter.callProtocol(protocol, persistent);
    }

    /**
     * The params come last as varargs, which is why the async variant below takes the callback
     * before them.
     */
    public <T> T syncCallModelByActor(String function, Object... params) throws FunctionCallException {
        return actorRouter.call(function, params);
    }

    public <T> void asyncCallModelByActor(String function, ResultCallback<T> callback, Object... params) {
        actorRouter.callAsync(function, callback, params);
    }

    /**
     * Shares its name with the first async overload and differs only in taking the protocol as a
     * String instead of a ProtocolCall.
     */
    public <T> void asyncCallModelByProtocol(String protocol, ResultCallback<T> callback, boolean persistent) {
        actorRouter.callAsync(protocol, callback, persistent);
    }

    public <T> T syncCallModelByProtocol(String protocol, boolean persistent) throws FunctionCallException {
        return actorRouter.call(protocol, persistent);
    }

    public boolean canRouteMapWork() {
        // True when either map loaded successfully; for example, a failed server download still
        // leaves routing usable if the local asset map loaded.
        return routeMapManager.isValid() || localRouteTableLoader.isValid();
    }

    // Like the routers, the local (fallback) map is looked up first.
    public NetworkDataItem getNetworkDataItem(String protocol) {
        NetworkDataItem item = localRouteTableLoader.getNetworkDataItem(protocol);
        return item != null ? item : routeMapManager.getNetworkDataItem(protocol);
    }

    public PageInfo getPageRouteItem(String pageUrl) {
        // Goes through the page router rather than the maps, so it follows the router's own lookup
        // order.
        return pageRouter.findPageInfo(pageUrl);
    }

    public RouteInfo getNativeFunctionItem(String protocol) {
        RouteInfo routeInfo = localRouteTableLoader.getRouteInfo(protocol);
        // Same local-first order as getNetworkDataItem; null when neither map has the protocol.
        return routeInfo != null ? routeInfo : routeMapManager.getRouteInfo(protocol);
    }

    public void registerMessageHandler(String action, IMessageHandler handler) {
        messageRouterCenter.registerHandler(action, handler);
    }

    public void unRegisterMessageHandler(String action) {
        messageRouterCenter.unregisterHandler(action);
    }

    public void sendMessage(String action, Intent message) {
        messageRouterCenter.sendToPage(action, message);
    }

    public void sendMessage(String action, Intent message, IActivityMsgCallback callback) {
        messageRouterCenter.sendToPageWithCallback(action, message, callback);
    }

    /**
     * Argument order picks the meaning: with the action array first the message goes to the named
     * pages, with the Intent first it goes to the rest.
     */
    public void sendMessage(String[] actionArr, Intent message) {
        messageRouterCenter.sendToPages(actionArr, message);
    }

    public void sendMessage(String[] actionArr, Intent message, IActivityMsgCallback callback) {
        messageRouterCenter.sendToPagesWithCallback(actionArr, message, callback);
    }

    /**
     * Sends to every page with a message handler but those named.
     */
    public void sendMessage(Intent message, String[] actionArr) {
        messageRouterCenter.sendToPagesByName(message, actionArr);
    }

    public void sendMessage(Intent message, String[] actionArr, IActivityMsgCallback callback) {
        messageRouterCenter.sendToPagesByNameWithCallback(message, actionArr, callback);
    }

    public void registerServiceSubscriber(Object subscriber) {
        // Service subscribers go to the actor router through its register method, apart from the
        // actors added by registerSubscriberForActor.
        actorRouter.register(subscriber);
    }

    public void unRegisterServiceSubscriber(Object subscriber) {
        actorRouter.unregister(subscriber);
    }

    public <T> void callService(String protocol, Bundle params, ResultCallback<T> callback) {
        // The same router call as asyncCallService, only without the extra objects.
        actorRouter.routeAsync(protocol, params, callback);
    }

    public <T> T syncCallService(String protocol, Bundle params, Object... objs) throws FunctionCallException {
        // The objs are handed to the router after the Bundle params.
        return actorRouter.route(protocol, params, objs);
    }

    public <T> void asyncCallService(String protocol, Bundle params, ResultCallback<T> callback, Object... objs) {
        actorRouter.routeAsync(protocol, params, callback, objs);
    }
}
