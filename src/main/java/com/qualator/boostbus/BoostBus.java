/*
 * A process-wide front over one RouteCenter and the default EventBus. Pages, module and service
 * calls, messages and route-table updates all forward to RouteCenter, while event registration and
 * posting go to EventBus.getDefault(). initBus is meant to run before the rest: it builds and
 * installs the default EventBus with the subscriber indexes, hands the download delegate to the
 * route center, installs the route table and starts any special functions. destroyBus uninstalls
 * the route center and leaves the EventBus alone.
 */
package com.qualator.boostbus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.qualator.boostbus.eventbus.EventBus;
import com.qualator.boostbus.eventbus.EventBusBuilder;
import com.qualator.boostbus.eventbus.meta.SubscriberInfoIndex;
import com.qualator.boostbus.routecenter.FallbackHandler;
import com.qualator.boostbus.routecenter.FunctionCallException;
import com.qualator.boostbus.routecenter.IActivityMsgCallback;
import com.qualator.boostbus.routecenter.IMessageHandler;
import com.qualator.boostbus.routecenter.NetworkDataItem;
import com.qualator.boostbus.routecenter.PageHandler;
import com.qualator.boostbus.routecenter.ProtocolCall;
import com.qualator.boostbus.routecenter.RouteCenter;
import com.qualator.boostbus.routecenter.RouteCenterEventBusIndex;
import com.qualator.boostbus.routecenter.ResultCallback;
import com.qualator.boostbus.routecenter.RouteInfo;
import com.qualator.boostbus.routecenter.PageInfo;
import com.qualator.boostbus.routecenter.SpecialFunction;

import java.util.ArrayList;
import java.util.List;

public final class BoostBus {

    /**
     * Created once in the constructor and shared by every forwarding method; it is never replaced.
     */
    private RouteCenter routeCenter;

    private BoostBus() {
        routeCenter = new RouteCenter();
    }


    /**
     * The holder class is loaded on first access, so the single instance and its RouteCenter are
     * created lazily and only once. The JVM's class initialization rules prevent a second
     * construction.
     */
    public static BoostBus getInstance() {
        return BoostBus.SingletonHolder.INSTANCE;
    }

    public static final class SingletonHolder {
        public static final BoostBus INSTANCE = new BoostBus();

    }

    /**
     * initConfig must be non-null. The RouteCenter index is always added first, then any indexes
     * from the config, and all of them reach the builder before installDefaultEventBus is called.
     * Calling initBus again repeats every step against the same RouteCenter.
     */
    public void initBus(BoostBusConfig initConfig){
        EventBusBuilder eventBusBuilder = EventBus.builder();
        List<SubscriberInfoIndex> indexList = new ArrayList<>();
        indexList.add(new RouteCenterEventBusIndex());
        if(initConfig.getSubscriberIndexes()!=null){
            indexList.addAll(initConfig.getSubscriberIndexes());
        }

        for(SubscriberInfoIndex item : indexList){
            eventBusBuilder.addIndex(item);
        }

        eventBusBuilder.installDefaultEventBus();

        //设置路由表下载回调
        routeCenter.setDownloadRouteTableDelegate(initConfig.getDownloadRouteTableDelegate());

        //初始化路由表
        routeCenter.installRouteCenter(initConfig);

        //检查有没有specialFunction需要处理
        List<SpecialFunction> list = initConfig.getSpecialFunctions();
        // A null or empty list skips this step. Otherwise each SpecialFunction is initialised with
        // the application, in list order, after the route center has been installed.
        if (list != null && list.size() > 0) {
            for (SpecialFunction controllerItem : list) {
                controllerItem.init(initConfig.getApplication());
            }
        }

    }

    /**
     * Only the route center is torn down here; EventBus registrations are not touched.
     */
    public void destroyBus(){
        routeCenter.uninstallRouteCenter();
    }

    public void openPage(Context context, String pageUrl, Bundle bundle) {
        routeCenter.openPage(context, pageUrl, bundle);
    }

    /**
     * This overload goes to RouteCenter's own two-argument openPage rather than passing a null
     * bundle.
     */
    public void openPage(Context context, String pageUrl) {
        routeCenter.openPage(context, pageUrl);
    }

    /**
     * Page handlers are keyed by pageName, which is the only argument unregisterOpenPageHandler
     * takes to remove one.
     */
    public void registerOpenPageHandler(String action, String pageName, PageHandler pageHandler) {
        routeCenter.registerOpenPageHandler(action,pageName,pageHandler);
    }

    public void unregisterOpenPageHandler(String pageName) {
        routeCenter.unregisterOpenPageHandler(pageName);
    }

    public void setDefaultPageHandler(PageHandler pageHandler) {
        routeCenter.setDefaultPageHandler(pageHandler);
    }

    public void setErrorPageHandler(FallbackHandler pageHandler) {
        routeCenter.setErrorPageHandler(pageHandler);

    }


    public void registerSubscriberForActor(Object actor) {
        routeCenter.registerSubscriberForActor(actor);
    }

    public void unRegisterSubscriberForActor(Object actor) {
        routeCenter.unRegisterSubscriberForActor(actor);
    }

    public void updateRouteTable() {
        routeCenter.downloadAndSaveRouteTable();
    }

    public void registerEventSubscriber(Object subscriber){
        // The isRegistered check makes a repeated registration of the same subscriber a no-op
        // instead of a second register call.
        if(!EventBus.getDefault().isRegistered(subscriber)){
            EventBus.getDefault().register(subscriber);
        }
    }

    public void unRegisterEventSubscriber(Object subscriber){
        // Unregistering a subscriber that was never registered is likewise skipped.
        if(EventBus.getDefault().isRegistered(subscriber)){
            EventBus.getDefault().unregister(subscriber);
        }
    }

    public void postEvent(Object event) {
        EventBus.getDefault().post(event);
    }

    public void postStickEvent(Object event) {
        EventBus.getDefault().postSticky(event);
    }

    /**
     * needEncrypt is passed unchanged; each module method maps to RouteCenter's matching
     * asyncCallModel or syncCallModel method with the same arguments.
     */
    public <T> void asyncCallModuleByProtocol(ProtocolCall protocol, ResultCallback<T> callback, boolean needEncrypt) {
        routeCenter.asyncCallModelByProtocol(protocol,callback,needEncrypt);
    }

    /**
     * Unlike the String-based async overload below, this one declares FunctionCallException, which
     * comes straight from RouteCenter.
     */
    public <T> void asyncCallModuleByActor(ProtocolCall protocol, ResultCallback<T> callback) throws FunctionCallException {
        routeCenter.asyncCallModelByActor(protocol,callback);
    }

    public <T> T syncCallModuleByActor(ProtocolCall protocol) throws FunctionCallException {
        return routeCenter.syncCallModelByActor(protocol);
    }

    public <T> T syncCallModuleByProtocol(ProtocolCall protocol,boolean needEncrypt)  throws FunctionCallException {
        return routeCenter.syncCallModelByProtocol(protocol,needEncrypt);
    }

    /**
     * params are forwarded as the varargs array, so a call with no extra arguments passes an empty
     * array.
     */
    public <T> T syncCallModuleByActor(String function, Object... params) throws FunctionCallException {
        return routeCenter.syncCallModelByActor(function,params);
    }

    public <T> void asyncCallModuleByActor(String function, ResultCallback<T> callback, Object... params){
        routeCenter.asyncCallModelByActor(function,callback,params);
    }

    public <T> void asyncCallModuleByProtocol(String protocol, ResultCallback<T> callback,boolean needEncrypt) {
        routeCenter.asyncCallModelByProtocol(protocol,callback,needEncrypt);
    }

    public <T> T syncCallModuleByProtocol(String protocol,boolean needEncrypt)  throws FunctionCallException {
        return routeCenter.syncCallModelByProtocol(protocol,needEncrypt);
    }

    public boolean canRouteMapWork(){
      return routeCenter.canRouteMapWork();
    }

    public NetworkDataItem getNetworkDataItem(String protocol) {
        return routeCenter.getNetworkDataItem(protocol);
    }

    public PageInfo getPageRouteItem(String pageUrl) {
        return routeCenter.getPageRouteItem(pageUrl);
    }

    public RouteInfo getNativeFunctionItem(String protocol) {
        return routeCenter.getNativeFunctionItem(protocol);
    }

    /**
     * Message handlers are keyed by action string, and unRegisterMessageHandler removes one by
     * that same action.
     */
    public void registerMessageHandler(String action, IMessageHandler handler) {
        routeCenter.registerMessageHandler(action,handler);
    }

    public void unRegisterMessageHandler(String action) {
        routeCenter.unRegisterMessageHandler(action);
    }

    public void sendMessage(String action, Intent message) {
        routeCenter.sendMessage(action,message);
    }

    public void sendMessage(String action, Intent message, IActivityMsgCallback callback) {
        routeCenter.sendMessage(action,message,callback);
    }

    public void sendMessage(String[] actionArr, Intent message) {
        routeCenter.sendMessage(actionArr,message);
    }

    public void sendMessage(String[] actionArr, Intent message, IActivityMsgCallback callback) {
        routeCenter.sendMessage(actionArr,message,callback);
    }

    /**
     * The (message, actions) overloads differ from the (action, message) ones above only in
     * parameter order, and each reaches its matching RouteCenter overload.
     */
    public void sendMessage(Intent message, String[] actionArr) {
        routeCenter.sendMessage(message,actionArr);
    }

    public void sendMessage(Intent message, String[] actionArr, IActivityMsgCallback callback) {
        routeCenter.sendMessage(message,actionArr,callback);
    }

    /**
     * 服务注册接口
     */
    public void registerServiceSubscriber(Object subscriber) {
        routeCenter.registerServiceSubscriber(subscriber);

    }

    public void unRegisterServiceSubscriber(Object subscriber) {
        routeCenter.unRegisterServiceSubscriber(subscriber);
    }

    /**
     * callService and asyncCallService deliver results through the callback. syncCallService
     * returns the result directly and may throw FunctionCallException. objs are forwarded as
     * varargs.
     */
    public <T> void callService(String protocol, Bundle params, ResultCallback<T> callback){
        routeCenter.callService(protocol,params,callback);
    }

    public <T> T  syncCallService(String protocol, Bundle params, Object... objs) throws FunctionCallException {
        return routeCenter.syncCallService(protocol,params,objs);
    }

    public <T> void asyncCallService(String protocol, Bundle params, ResultCallback<T> callback, Object... objs){
        routeCenter.asyncCallService(protocol,params,callback,objs);
    }
}
