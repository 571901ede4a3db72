// Stand-in for the plug-in framework's host: the app that loads the bundles, with its own plug-in info.
package com.qualator.framework.bundle;

import android.content.Context;

public class Host {
    private static Host sInstance;

    private final Context context;
    public final PluginInfo mPluginInfo;

    private Host(Context context) {
        this.context = context;
        mPluginInfo = new PluginInfo(context.getPackageName(), context.getApplicationInfo().sourceDir, true);
    }

    public static synchronized Host getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (sInstance == null || sInstance.context != app) {
            sInstance = new Host(app);
        }
        return sInstance;
    }
}
