/*
 * Launches activity routes for the router and adds extras to them: PAGE_ALIAS, crash user data,
 * and a callback id when the caller wants a result. Result callbacks are held in a static map
 * until a local broadcast carrying that id arrives. The static CallbackReceiver then removes the
 * entry and passes the result code and data to the caller. The constructor must run before any
 * result broadcast is sent, because it registers the receiver. Three page classes get a slide-up
 * entry animation after launch.
 */
package com.fenvolin.jalbelor.boostbus.kdrouter.handler;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenvolin.lib.router.RouteIntent;
import com.fenvolin.lib.router.callback.ICallback;
import com.fenvolin.lib.router.callback.IRouteResultCallback;
import com.fenvolin.lib.router.handle.DefaultRouteHandler;
import com.fenvolin.lib.router.launch.IContextLauncher;
import com.fenvolin.jalbelor.R;
import com.fenvolin.jalbelor.build.WDBuild;
import com.qualator.framework.Framework;

import java.util.HashMap;
import java.util.Map;

public class DefaultHandler extends DefaultRouteHandler {

    public static final String KEY_CALLBACK_ID = "#key_callback_id#";
    public static final String KEY_CALLBACK_RESULT_CODE = "#key_callback_result_code#";
    public static final String KEY_CALLBACK_DATA = "#key_callback_result_DATA#";

    public static final String ACTION_ACTIVITY_CALLBACK = "com.fenvolin.jalbelor.router.activity.callback";
    /**
     * Pending result routes, keyed by callback id. An entry is removed only when a broadcast with
     * its id is received.
     */
    private static Map<String, RouteIntent> mCallbackMap = new HashMap<>();

    public DefaultHandler() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_ACTIVITY_CALLBACK);
        // Registers on the application context, so the receiver does not depend on any one
        // activity's lifetime.
        LocalBroadcastManager.getInstance(Framework.app()).registerReceiver(mCallbackReceiver, filter);
    }

    @Override
    public void onHandleActivity(IContextLauncher launcher, RouteIntent intent) throws Exception {
        Context context = launcher.getContext();
        String className = intent.getRoute().getClassName();

        ICallback callback = intent.getCallback();
        IRouteResultCallback result = callback instanceof IRouteResultCallback ? (IRouteResultCallback) callback : null;
        // Only callbacks that implement IRouteResultCallback are stored. Other callbacks get no
        // id, so any later broadcast for them is ignored.
        if(result != null) {
            //存RouteIntent
            String id = intent.getRouteName() + "_" + System.currentTimeMillis();
            intent.putExtra(KEY_CALLBACK_ID, id);
            mCallbackMap.put(id, intent);
        }

        // These are set before super, so they are in place when the page is launched.
        intent.putExtra("PAGE_ALIAS", intent.getRouteName());
        WDBuild.putCrashUserData("intentPageAlias",intent.getRouteName());
        super.onHandleActivity(launcher, intent);

        // The transition comes after super, because Android applies overridePendingTransition to
        // the start it follows. It needs an Activity context.
        if (context instanceof Activity) {
            if (QUALATOR_INSERTMODULE.equals(className) || QUALATOR_CHANGETEMPLATE.equals(className) || QUALATOR_CARDMANAGER.equals(className)) {
                ((Activity) context).overridePendingTransition(R.anim.push_bottom_in, R.anim.fade_out);
            }
        }
    }

    /**
     * Each name is compared with the route's target class name to choose the bottom-in animation.
     */
    private static final String QUALATOR_INSERTMODULE = "com.fenvolin.jalbelor.shop.decorated.ui.activity.InsertModuleActivity";    //新建模块页面
    private static final String QUALATOR_CHANGETEMPLATE = "com.fenvolin.jalbelor.shop.decorated.ui.activity.ChangeTemplateWebActivity";   //选择模块页面
    private static final String QUALATOR_CARDMANAGER = "com.fenvolin.jalbelor.main.cardmanager.ui.CardManagerActivity";   //卡包

    /**
     * 收activity回调结果。
     */
    static final CallbackReceiver mCallbackReceiver = new CallbackReceiver();
    private static class CallbackReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked again because a receiver can, in general, be registered for
            // more than one action.
            if (ACTION_ACTIVITY_CALLBACK.equals(intent.getAction())) {
                String id = intent.getStringExtra(KEY_CALLBACK_ID);
                RouteIntent target = mCallbackMap.get(id);
                if(target == null) {
                    return;
                }
                // The entry is removed before the callback runs, so each stored route is answered
                // at most once.
                mCallbackMap.remove(id);

                ICallback callback = target.getCallback();
                IRouteResultCallback result = callback instanceof IRouteResultCallback ? (IRouteResultCallback) callback : null;
                if(result != null) {
                    // The result code defaults to RESULT_CANCELED if the broadcast has none, and
                    // the data bundle can be null.
                    result.onResult(target, intent.getIntExtra(KEY_CALLBACK_RESULT_CODE,Activity.RESULT_CANCELED), intent.getBundleExtra(KEY_CALLBACK_DATA));
                }
            }
        }
    }
}
