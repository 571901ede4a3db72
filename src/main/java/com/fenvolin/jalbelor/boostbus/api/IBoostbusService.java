/*
 * Declares a local service for navigating between pages named by alias: opening them with an
 * optional Bundle, Runnable or int, opening them for a result delivered to a requestCode or an
 * OpenPageCallback, bridging page opens and service calls for a JS layer, and sending an Intent to
 * one or more named pages. BoostbusServiceImpl implements it by forwarding page opens to
 * PageManager, bridge calls to ProtocolManager and messages to BoostBus.
 */
package com.fenvolin.jalbelor.boostbus.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.qualator.boostbus.routecenter.IActivityMsgCallback;
import com.qualator.framework.service.ILocalService;

public interface IBoostbusService extends ILocalService {
    /**
     * Interface fields are implicitly public static final, so callers read these as
     * IBoostbusService.KEY_RESULT and so on without an instance.
     */
    String KEY_CALLBACK_ID = "$key_callback_id$";
    String KEY_RESULT = "$key_result$";
    String ACTION_RESULT_OK = "com.qualator.action.openpage.ok";
    String ACTION_RESULT_CANCEL = "com.qualator.action.openpage.cancel";

    /**
     * Both values are error codes, so a caller must not read a code of 0 as success.
     */
    int ERROR_CODE_UNKNOWN = -1;
    int ERROR_CODE_UNSUPPORT = 0;

    /**
     * 打开界面
     */
    @Deprecated
    void openPage(Context startActivity, String alias);

    @Deprecated
    void openPage(Context startActivity, String alias, Bundle bundle);

    @Deprecated
    void openPage(Context startActivity, String alias, Bundle bundle, Runnable runnable);

    @Deprecated
    void openPage(Context startActivity, String alias, Bundle bundle, int requestCode);

    /**
     * The only Context-based openPage not marked deprecated; BoostbusServiceImpl passes its five
     * arguments unchanged to PageManager.
     */
    void openPage(Context startActivity, String alias, Bundle bundle, int requestCode, Runnable runnable);

    @Deprecated
    void openPage(Context startActivity, String alias, int requestCode);

    /**
     * 可指定Animation参数
     */
    @Deprecated
    void openPageForResult(Context startActivity, String pageName, Bundle bundle, int requestCode, int createByMerchant);

    @Deprecated
    void openPageForResult(Activity startActivity, String pageName, OpenPageCallback callback);

    @Deprecated
    void openPageForResult(Activity startActivity, String pageName, Bundle bundle, OpenPageCallback callback);

    @Deprecated
    void openPageForResult(Activity startActivity, String pageName, int requestCode, OpenPageCallback callback);

    @Deprecated
    void openPageForResult(Context startActivity, String pageName, Bundle bundle, int requestCode, OpenPageCallback callback);

    @Deprecated
    void openPageForResult(Activity startActivity, String pageName, int requestCode, int createByMerchant);

    @Deprecated
    void openPageForResult(Activity startActivity, String pageName, int requestCode);

    @Deprecated
    void openPageForResult(Activity startActivityForResult, String alias, Bundle bundle, int requestCode);

    @Deprecated
    void openPageFromFragment(Fragment fragment, String alias, Bundle bundle, int requestCode, int createByMerchant);

    @Deprecated
    void openPageFromFragment(Fragment fragment, String alias, Bundle bundle, int requestCode);

    @Deprecated
    void openPageFromFragment(Fragment fragment, String alias, int requestCode, int createByMerchant);

    @Deprecated
    void openPageFromFragment(Fragment fragment, String alias, int requestCode);

    /**
     * Page open for the JS bridge; every method of the callback takes a callbackId, which lets the
     * caller match each answer to the request it made.
     */
    void openPage(Activity startActivity, String methodName, Bundle params, String callbackId, JSBridgePageCallback callback);

    void callService(String iface, Bundle params, String callbackId, JSBridgeCallback callback);

    void sendMessageToPage(String pageName, Intent intent);

    void sendMessageToPage(String pageName, Intent intent, IActivityMsgCallback callback);

    /**
     * Single-name and array forms exist, and the array forms are declared in both argument orders;
     * BoostbusServiceImpl forwards each order to its own BoostBus.sendMessage overload.
     */
    void sendMessageToPage(String[] pageName, Intent intent);

    void sendMessageToPage(String[] pageName, Intent intent, IActivityMsgCallback callback);

    void sendMessageToPage(Intent intent, String[] pageName);

    void sendMessageToPage(Intent intent, String[] pageName, IActivityMsgCallback callback);

    /**
     * 动态注册openPage处理器
     */
    void registerOpenPageHandler(Context context, ActivityInfo[] activities);

    void registerBridgeServiceSubscriber(ILocalService service);

    /**
     * Used by the bridge openPage only; callService takes the plain JSBridgeCallback, which has no
     * onCancel.
     */
    interface JSBridgePageCallback extends JSBridgeCallback {
        void onCancel(String callbackId);
    }

    interface JSBridgeCallback {
        void onError(String callbackId, int code, String msg);

        void onSuccess(String callbackId, String result);
    }

    /**
     * No-op OpenPageCallback to subclass when only some outcomes matter; as a class nested in an
     * interface it is implicitly public and static.
     */
    class DefaultOpenPageCallback implements OpenPageCallback {

        @Override
        public void onError(int errorCode, String errorMsg) {

        }

        @Override
        public void onSuccess(Intent data) {

        }

        @Override
        public void onCancel() {

        }
    }

    interface OpenPageCallback {
        void onError(int errorCode, String errorMsg);

        void onSuccess(Intent data);

        void onCancel();
    }
}
