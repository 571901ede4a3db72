package com.fenvolin.lib.router.uri;

import android.net.Uri;

import com.fenvolin.lib.router.RouteIntent;

/**
 * KDRouter 自定义uri解析接口
 */
public interface IRouterUriParser {
    /**
     * 转换自定义URI到{@link RouteIntent}
     */
    RouteIntent parse(Uri kdRouterUri);
}
