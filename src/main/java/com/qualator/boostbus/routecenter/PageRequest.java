/*
 * Carries one page-open request to a PageHandler: the caller's context held weakly, the page url
 * or name, and the params, all fixed at construction and only read back through the getters.
 */
package com.qualator.boostbus.routecenter;

import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * A request to open a page, handed to a PageHandler.
 */
public class PageRequest {

    /**
     * Held weakly so a pending request does not keep an activity alive; a handler must expect
     * get() to return null once the context has been collected.
     */
    private final WeakReference<Context> contextRef;
    private final Bundle params;
    private final String url;

    public PageRequest(WeakReference<Context> contextRef, Bundle params, String url) {
        this.contextRef = contextRef;
        this.params = params;
        this.url = url;
    }

    public WeakReference<Context> getContextRef() {
        return contextRef;
    }

    public String getUrl() {
        return url;
    }

    public Bundle getParams() {
        return params;
    }
}
