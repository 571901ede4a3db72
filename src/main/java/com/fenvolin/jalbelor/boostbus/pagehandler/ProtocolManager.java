package com.fenvolin.jalbelor.boostbus.pagehandler;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.fenvolin.jalbelor.boostbus.api.IBoostbusService;
import com.fenvolin.jalbelor.boostbus.api.IBoostbusService.JSBridgeCallback;
import com.fenvolin.jalbelor.boostbus.api.IBoostbusService.JSBridgePageCallback;
import com.fenvolin.jalbelor.boostbus.api.IBoostbusService.OpenPageCallback;
import com.qualator.boostbus.BoostBus;
import com.qualator.boostbus.routecenter.FunctionCallException;
import com.qualator.boostbus.routecenter.ResultCallback;
import com.qualator.framework.service.ILocalService;

/**
 * JS-bridge calls: pages are opened for a result through PageManager, services are called through
 * BoostBus. Every answer goes to the bridge callback together with the call's callbackId.
 */
public class ProtocolManager {
    private static final ProtocolManager INSTANCE = new ProtocolManager();

    private ProtocolManager() {
    }

    public static ProtocolManager getInstance() {
        return INSTANCE;
    }

    /**
     * The service's @ServiceAlias methods become BoostBus services that callService can reach.
     */
    public static void registerBridgeServiceSubscriber(ILocalService service) {
        BoostBus.getInstance().registerServiceSubscriber(service);
    }

    /**
     * Opens the page named methodName for a result. The page answers with the ok broadcast, whose
     * result intent holds the answer text under KEY_RESULT, or with the cancel broadcast. A page no
     * handler knows is reported as ERROR_CODE_UNSUPPORT.
     */
    public void openPage(Activity activity, String methodName, Bundle params, final String callbackId,
                         final JSBridgePageCallback callback) {
        PageManager.openPageForResult(activity, methodName, params, new OpenPageCallback() {
            @Override
            public void onError(int errorCode, String errorMsg) {
                callback.onError(callbackId, errorCode, errorMsg);
            }

            @Override
            public void onSuccess(Intent data) {
                callback.onSuccess(callbackId, data == null ? null : data.getStringExtra(IBoostbusService.KEY_RESULT));
            }

            @Override
            public void onCancel() {
                callback.onCancel(callbackId);
            }
        });
    }

    /**
     * Calls the service named iface. A result that is not text is answered as JSON. A service
     * nobody registered is reported as ERROR_CODE_UNSUPPORT, one that fails as ERROR_CODE_UNKNOWN.
     */
    public void callService(String iface, Bundle params, final String callbackId, final JSBridgeCallback callback) {
        BoostBus.getInstance().callService(iface, params, new ResultCallback<Object>() {
            @Override
            public void onResult(Object result) {
                callback.onSuccess(callbackId, result instanceof String ? (String) result : JSON.toJSONString(result));
            }

            @Override
            public void onError(FunctionCallException e) {
                int code = e.getCause() == null ? IBoostbusService.ERROR_CODE_UNSUPPORT : IBoostbusService.ERROR_CODE_UNKNOWN;
                callback.onError(callbackId, code, e.getMessage());
            }
        });
    }
}
