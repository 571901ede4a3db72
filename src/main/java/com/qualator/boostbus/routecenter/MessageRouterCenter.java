/*
 * Routes Intent messages between the app's pages through a local broadcast. Every send method ends
 * in dispatchMessage, which packs the target or excluded page names, an optional callback id and
 * the message into one broadcast. The static MessageReceiver later resolves those names against
 * the route table. It then either hands the matching Activities to the stored callback or calls
 * each registered IMessageHandler. Activity lifecycle callbacks keep the static handler map and
 * the weak Activity map in step with pages as they are created and destroyed. register must run
 * before sends are delivered. The route table given to the latest constructor is the one every
 * receipt uses.
 */
package com.qualator.boostbus.routecenter;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.qualator.boostbus.BoostBusEnv;
import com.qualator.boostbus.DebugLogger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * @Description: 消息发送&接收中心
 */
public class MessageRouterCenter implements Application.ActivityLifecycleCallbacks {

    private static final DebugLogger logger = DebugLogger.getInstance();

    /**
     * Shared by every instance, so unregister removes the same receiver that register added.
     */
    private static MessageReceiver messageReceiver = new MessageReceiver();
    /**
     * Keyed by page name; a later registration under the same name replaces the earlier handler.
     */
    private static Map<String, IMessageHandler> messageHandlers = new HashMap<>();
    /**
     * Weak references let destroyed Activities be collected even if onActivityDestroyed is missed.
     * webView pages are keyed as "webView@<hex hash>" so that several can be open at once.
     */
    private static Map<String, WeakReference<Activity>> activityRefs = new HashMap<>();
    /**
     * Pending callbacks by id; an entry is removed when a broadcast carrying its id is received.
     */
    private static Map<Long,IActivityMsgCallback> callbacks = new HashMap<>();
    /**
     * Static so the static receiver can reach it; each new instance overwrites it.
     */
    private static PageRouter routeTable;

    public MessageRouterCenter(PageRouter routeTable){
        MessageRouterCenter.routeTable = routeTable;
    }

    /**
     * Needs the environment context; a non-Application context is swapped for its application
     * context before the cast. Broadcasts sent before this call reach no receiver.
     */
    public void register(){
        Context appContext = BoostBusEnv.getInstance().getContext();
        if(!(appContext instanceof Application)){
            appContext = appContext.getApplicationContext();
        }
        ((Application)appContext).registerActivityLifecycleCallbacks(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.qualator.boostbus.action.sendMsg");

        getLocalBroadcastManager().registerReceiver(messageReceiver,filter);
    }

    public void unregister(){
        Context appContext = BoostBusEnv.getInstance().getContext();
        if(!(appContext instanceof Application)){
            appContext = appContext.getApplicationContext();
        }
        ((Application)appContext).unregisterActivityLifecycleCallbacks(this);
        getLocalBroadcastManager().unregisterReceiver(messageReceiver);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        //for native flutter page
        if(activity.getClass().getPackage().getName().toLowerCase().contains("flutter")){
            Intent pageIntent = activity.getIntent();
            if(pageIntent.hasExtra("PAGE_ALIAS")){
                String pageName = pageIntent.getStringExtra("PAGE_ALIAS");
                if(activity instanceof IMessageHandler){
                    registerHandler(pageName,(IMessageHandler)activity);
                }
            }
        }

        // The route table maps the Activity's class name to the aliases it serves; a class with
        // none is ignored for the rest of this method.
        String[] pageAliases = getPageAliases(activity);
        if(pageAliases == null || pageAliases.length == 0){
            return;
        }

        for (int i = 0; i < pageAliases.length; i++) {
            if(activity instanceof IMessageHandler){
                registerHandler(pageAliases[i],(IMessageHandler)activity);
            }

            // Example: an Activity with hash 0x1a2b gets the key "webView@1a2b", so a second
            // webView page does not overwrite the first.
            if("webView".equals(pageAliases[i])){
                activityRefs.put("webView"+"@"+ Integer.toHexString(activity.hashCode()),new WeakReference<>(activity));
            }else {
                activityRefs.put(pageAliases[i],new WeakReference<>(activity));
            }
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if(activity.getClass().getPackage().getName().toLowerCase().contains("flutter")){
            Intent pageIntent = activity.getIntent();
            //应用自定义的Native Flutter页面
            if(pageIntent.hasExtra("PAGE_ALIAS")){
                String pageName = pageIntent.getStringExtra("PAGE_ALIAS");
                // Uses the same identity check as the route aliases below, applied to the
                // PAGE_ALIAS name.
                if(activity instanceof IMessageHandler && messageHandlers.get(pageName) == activity){
                    unregisterHandler(pageName);
                }
            }
        }

        String[] pageAliases = getPageAliases(activity);
        if(pageAliases == null || pageAliases.length == 0){
            return;
        }

        // Another open instance of the page may hold the name now; only this activity's own
        // handler and reference are removed.
        for (int i = 0; i < pageAliases.length; i++) {
            if(activity instanceof IMessageHandler && messageHandlers.get(pageAliases[i]) == activity){
                unregisterHandler(pageAliases[i]);
            }

            if("webView".equals(pageAliases[i])){
                // Each webView instance removes only its own hash-suffixed key.
                activityRefs.remove("webView"+"@"+ Integer.toHexString(activity.hashCode()));
            }else if(activityRefs.get(pageAliases[i]) != null && activityRefs.get(pageAliases[i]).get() == activity){
                activityRefs.remove(pageAliases[i]);
            }
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    /**
     * @Description: 发送消息到指定页面
     * @param pageName 页面网址或别名
     * @param message 消息对象
     */
    public void sendToPage(String pageName,Intent message){
        sendToPageWithCallback(pageName,message,null);
    }

    /**
     * @Description: 发送消息到指定页面
     * @param pageName 页面网址或别名
     * @param message 消息对象
     * @param callback 消息接收后Callback
     */
    public void sendToPageWithCallback(String pageName, Intent message, IActivityMsgCallback callback){
        // An empty name sends nothing and never stores the callback.
        if(TextUtils.isEmpty(pageName)){
            return;
        }
        String[] pageNames = new String[]{pageName};
        sendToPagesWithCallback(pageNames,message,callback);
    }

    /**
     * @Description: 发送消息到指定页面
     * @param pageNames 页面网址或别名列表
     * @param message 消息对象
     */
    public void sendToPages(String[] pageNames, Intent message){
        sendToPagesWithCallback(pageNames,message,null);
    }


    /**
     * @Description: 发送消息到指定页面
     * @param pageNames 页面网址或别名列表
     * @param message 消息对象
     * @param callback 消息接收后Callback
     */
    public void sendToPagesWithCallback(String[] pageNames, Intent message,IActivityMsgCallback callback){
        // The exclusion list is null, so only the named pages receive the message.
        dispatchMessage(message,pageNames,null,callback);
    }

    /**
     * @Description: 根据排除的页面名称发送消息
     * @param message 消息对象
     * @param pageNames 要排除的页面网址或别名列表
     */
    public void sendToPagesByName(Intent message,String[] pageNames){
        sendToPagesByNameWithCallback(message,pageNames,null);
    }

    /**
     * @Description: 根据排除的页面名称发送消息
     * @param message 消息对象
     * @param pageNames 要排除的页面网址或别名列表
     * @param callback 消息接收后Callback
     */
    public void sendToPagesByNameWithCallback(Intent message,String[] pageNames,IActivityMsgCallback callback){
        // With no include list, the receiver targets every registered handler name except these; a
        // null or empty array targets all of them.
        dispatchMessage(message,null,pageNames,callback);
    }

    /**
     * @Description: 发送消息
     * @param message 消息对象
     * @param includePages 要发送的页面网址或别名列表
     * @param excludePages 要排除的页面网址或别名列表，发送名单为空时使用
     * @param callback 消息接收后Callback
     */
    public void dispatchMessage(Intent message,String[] includePages,String[] excludePages,IActivityMsgCallback callback){
        Intent messageIntent = new Intent();
        messageIntent.setAction("com.qualator.boostbus.action.sendMsg");
        // Names travel as one comma-joined string, so a page name containing a comma is split into
        // two names on receipt.
        if(includePages != null && includePages.length > 0){
            messageIntent.putExtra("key_include_page_name",joinPageNames(includePages));
        }
        if(excludePages != null && excludePages.length > 0){
            messageIntent.putExtra("key_exclude_page_name",joinPageNames(excludePages));
        }

        // Only the id goes into the Intent; the callback itself stays in the static map until the
        // receiver takes it out.
        if(callback != null){
            long callbackId = generateCallbackId();
            messageIntent.putExtra("key_callback_id",callbackId);
            callbacks.put(callbackId,callback);
        }

        if(message != null){
            messageIntent.putExtra("key_boostbus_message",message);
        }

        // LocalBroadcastManager delivers later on the main thread, so handlers and callbacks do
        // not run inside this call.
        getLocalBroadcastManager().sendBroadcast(messageIntent);
    }

    private long generateCallbackId() {
        // Current time in milliseconds plus a random 0 to 999. For example, at 1,700 ms with a
        // roll of 0.437, the id is 1,700 + 437 = 2,137.
        return System.currentTimeMillis() + (int)(Math.random()*1000);
    }

    /**
     * @Description: 注册消息处理handler方法
     * @param pageName 名称或别名
     * @param handler 消息处理handler
     */
    public void registerHandler(String pageName,IMessageHandler handler){
        // A null handler or an empty name is ignored rather than stored.
        if(TextUtils.isEmpty(pageName)||handler == null){
            return;
        }
        messageHandlers.put(pageName,handler);
    }

    public void unregisterHandler(String pageName){
        messageHandlers.remove(pageName);
    }

    private String[] getPageAliases(Activity pageActivity){
        // The lookup key is the fully qualified class name; callers treat a null or empty result
        // as no aliases.
        return routeTable.pagesInGroup(pageActivity.getClass().getName());
    }


    private static LocalBroadcastManager getLocalBroadcastManager(){
        Context appContext = BoostBusEnv.getInstance().getContext();
        return LocalBroadcastManager.getInstance(appContext);
    }

    private String joinPageNames(String[] pageNames){
        if( pageNames == null || pageNames.length == 0 ) {
            return "";
        }

        String pageNameString = "";
        for (int i = 0; i < pageNames.length; i++) {
            pageNameString += pageNames[i] + ",";
        }

        // Drops the trailing comma: {"a","b"} builds "a,b," and returns "a,b".
        pageNameString = pageNameString.substring(0,pageNameString.length()-1);
        return pageNameString;
    }

    private static class MessageReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            logger.log("boostbus","receiver page message");
            // Without a route table, names cannot be resolved, so the message is dropped and any
            // stored callback stays in the map.
            if(MessageRouterCenter.routeTable == null){
                return;
            }
            String includePageNames = intent.getStringExtra("key_include_page_name");
            String excludePageNames = intent.getStringExtra("key_exclude_page_name");

            //如果消息接收名单是空，根据排除名单确定接收页面
            Set<String> pageNameList = getIncludePageNameList(includePageNames);
            // An empty set also comes from an include string of only commas, since ",," splits
            // into no names.
            if(pageNameList == null || pageNameList.size() == 0){
                pageNameList = getPageNameListByExclude(excludePageNames);
            }

            // A broadcast without an id looks up the default -1, which finds no callback here, so
            // the message goes to the handler branch.
            long callBackId = intent.getLongExtra("key_callback_id",-1);
            IActivityMsgCallback messageCallback = callbacks.remove(callBackId);
            if(messageCallback != null) {
                //消息接收后需要回调的情况
                List<Activity> activityList = new ArrayList<>();
                for (String pageName : pageNameList) {
                    // A webView name matches every key starting with "webView", which covers each
                    // hash-suffixed instance.
                    if ("webView".equals(pageName)) {
                        for (Map.Entry<String, WeakReference<Activity>> pageNameWeakReferenceEntry : activityRefs.entrySet()) {
                            if (pageNameWeakReferenceEntry.getKey().startsWith(pageName)) {
                                WeakReference<Activity> activityWeakReference = pageNameWeakReferenceEntry.getValue();
                                if (activityWeakReference == null) {
                                    continue;
                                }
                                Activity activity = activityWeakReference.get();
                                if (activity != null) {
                                    activityList.add(activity);
                                }
                            }
                        }
                    } else {
                        WeakReference<Activity> activityWeakReference = activityRefs.get(pageName);
                        if (activityWeakReference != null) {
                            Activity activity = activityWeakReference.get();
                            if (activity != null) {
                                activityList.add(activity);
                            }
                        }
                    }

                }

                // In this branch no IMessageHandler is called. The callback receives the live
                // Activities and the original message, which is null if none was sent.
                messageCallback.onReceiveMessage(activityList, intent.getParcelableExtra("key_boostbus_message"));
            }else{
                //立即执行处理消息的情况
                for (String pageName : pageNameList) {
                    IMessageHandler messageHandler = messageHandlers.get(pageName);
                    if (messageHandler != null) {
                        // Each name with a registered handler gets the same message; names without
                        // one are only logged.
                        messageHandler.handleMessage(intent.getParcelableExtra("key_boostbus_message"));
                    }
                    logger.log("boostbus", "handle message for page:[" + pageName + "]");

                }
            }
        }

        private Set<String> getIncludePageNameList(String includePageNames){
            String[] names = null;
            Set<String> adjustNameList = new HashSet<>();
            if(!TextUtils.isEmpty(includePageNames)) {
                names = includePageNames.split(",");
            }

            if(names == null || names.length == 0){
                return adjustNameList;
            }
            for (int i = 0; i < names.length; i++) {
                PageInfo pageInfo = routeTable.findPageInfo(names[i]);
                // Each name is swapped for the route table's pageName when the table knows it, so
                // two names for one page collapse into one Set entry.
                adjustNameList.add(pageInfo ==null?names[i]:pageInfo.pageName);
            }

            return adjustNameList;
        }

        private Set<String> getPageNameListByExclude(String excludePageNames){
            String[] excludeNames = null;
            if(!TextUtils.isEmpty(excludePageNames)){
                excludeNames = excludePageNames.split(",");
            }

            if( excludeNames == null || excludeNames.length == 0 ) {
                // With no exclusions, every registered handler name is a target.
                return messageHandlers.keySet();
            }

            // copy so that excluded pages are not removed from the registered handlers
            Set<String> pages = new HashSet<>(messageHandlers.keySet());
            // Exclusions are matched by the raw names given, without the route-table lookup used
            // for the include list.
            pages.removeAll(Arrays.asList(excludeNames));
            return pages;
        }
    }
}
