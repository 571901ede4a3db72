/*
 * Wraps android.util.Log with a per-instance tag, which defaults to KDRouter, so each router class
 * can log under its own name, as DefaultPoolExecutor does.
 */
package com.fenvolin.lib.router.utils;

import android.util.Log;

/**
 * 路由框架日志Tag管理和统一格式包装类
 */
public class RouterLogger {

    public static final String TAG = "KDRouter";

    public String mTag = TAG;

    public RouterLogger(String tag) {
        mTag = tag;
    }

    public RouterLogger() {
        this(TAG);
    }

    public void e(String message) {
        Log.e(mTag, message);
    }

    public void e(String message, Exception e) {
        Log.e(mTag, message, e);
    }

    public void d(String message) {
        Log.d(mTag, message);
    }
}
