package com.fenvolin.lib.router.callback;

import android.os.Bundle;

import com.fenvolin.lib.router.RouteIntent;

/**
 * RESULT_OK and RESULT_CANCELED equal Android's Activity.RESULT_OK (-1) and RESULT_CANCELED (0);
 * RESULT_FAIL adds 1.
 */
public interface IRouteResultCallback extends ICallback {

    /**
     * result 成功
     */
    int RESULT_OK = -1;

    /**
     * result 取消
     */
    int RESULT_CANCELED = 0;

    /**
     * result 失败
     */
    int RESULT_FAIL = 1;

    /**
     * 路由返回结果
     * @param routeIntent
     * @param resultCode
     * @param data
     */
    void onResult(RouteIntent routeIntent,int resultCode, Bundle data);

}
