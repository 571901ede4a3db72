/*
 * Implements IBoostbusService as a thin facade with no state of its own. Every page-open overload
 * forwards its arguments unchanged to the matching static PageManager method. The two JS bridge
 * calls go to the ProtocolManager singleton, and message sends go to the BoostBus singleton. The
 * two registration calls go to static PageManager and ProtocolManager methods. Since nothing is
 * kept here, any instance behaves like any other, and alias lookup, animations and result delivery
 * are all decided in those managers.
 */
package com.fenvolin.jalbelor.boostbus.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.fenvolin.jalbelor.boostbus.api.IBoostbusService;
import com.fenvolin.jalbelor.boostbus.pagehandler.PageManager;
import com.fenvolin.jalbelor.boostbus.pagehandler.ProtocolManager;
import com.qualator.boostbus.BoostBus;
import com.qualator.boostbus.routecenter.IActivityMsgCallback;
import com.qualator.framework.service.ILocalService;

public class BoostbusServiceImpl implements IBoostbusService {
    @Override
    public void openPage(Context activity, String pageName) {
        // PageManager gets only the context and alias, so any default bundle, animation or
        // callback comes from PageManager.
        PageManager.openPage(activity, pageName);
    }

    @Override
    public void openPage(Context context, String alias, Bundle bundle) {
        PageManager.openPage(context, alias, bundle);
    }

    @Override
    public void openPage(Context context, String alias, Bundle arguments, Runnable runnable) {
        // The Runnable is passed on as is; when and on which thread it runs is decided in
        // PageManager.
        PageManager.openPage(context, alias, arguments, runnable);
    }

    @Override
    public void openPage(Context context, String alias, int popAnim) {
        PageManager.openPage(context, alias, popAnim);
    }

    @Override
    public void openPage(Context context, String alias, Bundle bundle, int popAnim) {
       PageManager.openPage(context, alias, bundle, popAnim);
    }

    @Override
    public void openPage(Context context, String alias, Bundle arguments, int popAnim, Runnable runnable) {
       // Backs the one Context openPage the interface leaves undeprecated; all five arguments map
       // one to one onto PageManager.
       PageManager.openPage(context, alias, arguments, popAnim, runnable);
    }

    @Override
    public void openPageForResult(Activity activity, String alias, int requestCode) {
        PageManager.openPageForResult(activity, alias, requestCode);
    }

    @Override
    public void openPageForResult(Activity activity, String alias, IBoostbusService.OpenPageCallback callback) {
       PageManager.openPageForResult(activity, alias, callback);
    }

    @Override
    public void openPageForResult(Activity activity, String alias, int requestCode, int popAnim) {
        PageManager.openPageForResult(activity, alias, requestCode, popAnim);
    }

    @Override
    public void openPageForResult(Activity activity, String alias, int requestCode, IBoostbusService.OpenPageCallback callback) {
        PageManager.openPageForResult(activity, alias, requestCode, callback);
    }

    @Override
    public void openPageForResult(Activity activity, String alias, Bundle bundle, int requestCode) {
       PageManager.openPageForResult(activity, alias, bundle, requestCode);
    }

    @Override
    public void openPageForResult(Activity activity, String alias, Bundle bundle, IBoostbusService.OpenPageCallback callback) {
       PageManager.openPageForResult(activity, alias, bundle, callback);
    }

    @Override
    public void openPageForResult(Context activity, String pageName, Bundle arguments, int requestCode, int popAnim) {
       // Takes a Context rather than an Activity, unlike most requestCode variants; the Context
       // reaches PageManager unchanged.
       PageManager.openPageForResult(activity, pageName, arguments, requestCode, popAnim);
    }

    @Override
    public void openPageForResult(Context startActivity, String pageName, Bundle bundle, int requestCode, IBoostbusService.OpenPageCallback callback) {
       PageManager.openPageForResult(startActivity, pageName, bundle, requestCode, callback);
    }

    @Override
    public void openPageFromFragment(Fragment fragment, String alias, int requestCode, int popAnim) {
       // Fragment variants hand PageManager the Fragment itself, not its host Activity, with the
       // arguments in the order received.
       PageManager.openPageFromFragment(fragment, alias, requestCode, popAnim);
    }

    @Override
    public void openPageFromFragment(Fragment fragment, String alias, int requestCode) {
       PageManager.openPageFromFragment(fragment, alias, requestCode);
    }

    @Override
    public void openPageFromFragment(Fragment fragment, String alias, Bundle bundle, int requestCode) {
       PageManager.openPageFromFragment(fragment, alias, bundle, requestCode);
    }

    @Override
    public void openPageFromFragment(Fragment fragment, String alias, Bundle bundle, int requestCode, int popAnim) {
        PageManager.openPageFromFragment(fragment,alias,bundle,requestCode,popAnim);
    }

    @Override
    public void openPage(Activity activity, String methodName, Bundle params, String callbackId, IBoostbusService.JSBridgePageCallback callback) {
        // ProtocolManager is reached through getInstance on each call, while PageManager's methods
        // are static; callbackId and callback pass through untouched.
        ProtocolManager.getInstance().openPage(activity, methodName, params, callbackId, callback);
    }

    @Override
    public void callService(String iface, Bundle params, String callbackId, IBoostbusService.JSBridgeCallback callback) {
        ProtocolManager.getInstance().callService(iface, params, callbackId, callback);
    }

    @Override
    public void sendMessageToPage(String pageName, Intent intent) {
        // Messages go to the BoostBus singleton; each String or String[] form maps to the
        // BoostBus.sendMessage overload with the same parameter list.
        BoostBus.getInstance().sendMessage(pageName, intent);
    }

    @Override
    public void sendMessageToPage(String pageName, Intent intent, IActivityMsgCallback callback) {
        BoostBus.getInstance().sendMessage(pageName, intent, callback);
    }

    @Override
    public void sendMessageToPage(String[] pageName, Intent intent) {
        BoostBus.getInstance().sendMessage(pageName, intent);
    }

    @Override
    public void sendMessageToPage(String[] pageName, Intent intent, IActivityMsgCallback callback) {
        BoostBus.getInstance().sendMessage(pageName, intent, callback);
    }

    @Override
    public void sendMessageToPage(Intent intent, String[] pageName) {
        // The Intent-first order is kept when forwarding, so this calls a different BoostBus
        // overload from the pageName-first array form above.
        BoostBus.getInstance().sendMessage(intent, pageName);
    }

    @Override
    public void sendMessageToPage(Intent intent, String[] pageName, IActivityMsgCallback callback) {
        BoostBus.getInstance().sendMessage(intent, pageName, callback);
    }

    @Override
    public void registerOpenPageHandler(Context context, ActivityInfo[] activities) {
      // Static call into PageManager; the ActivityInfo array goes through as given, with no null
      // or empty check here.
      PageManager.registerOpenPageHandler(context, activities);
    }

    @Override
    public void registerBridgeServiceSubscriber(ILocalService service) {
        // Unlike the bridge calls, this uses a static ProtocolManager method rather than the
        // getInstance singleton.
        ProtocolManager.registerBridgeServiceSubscriber(service);
    }
}
