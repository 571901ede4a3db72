package com.qualator.boostbus.routecenter;

import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Opens a page by name or url; posted on the event bus, PageRouter receives it on the main thread.
 */
public class OpenPageEvent {

    public final WeakReference<Context> contextRef;
    public final String pageName;
    public final Bundle paramsBundle;

    public OpenPageEvent(Context context, String pageName, Bundle paramsBundle) {
        this.contextRef = new WeakReference<>(context);
        this.pageName = pageName;
        this.paramsBundle = paramsBundle;
    }
}
