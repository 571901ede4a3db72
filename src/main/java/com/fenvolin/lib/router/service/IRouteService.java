package com.fenvolin.lib.router.service;

import android.content.Context;

import com.fenvolin.lib.router.RouteIntent;
import com.fenvolin.lib.router.callback.IRouteResultCallback;

/**
 * 路由服务接口，表示一个路由服务的定义
 */
public interface IRouteService {
    /**
     * 处理路由请求
     * @param context 上下文
     * @param intent 路由请求
     * @param callback 结果回调
     */
    void process(Context context, RouteIntent intent, IRouteResultCallback callback);
}
