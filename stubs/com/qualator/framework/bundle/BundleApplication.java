// Stand-in for the plug-in framework's bundle start class: it hands the framework its init tasks.
package com.qualator.framework.bundle;

import android.content.Context;

import com.qualator.framework.init.InitTask;

import java.util.List;

public abstract class BundleApplication {
    private Context bundleContext;

    void attach(Context context) {
        bundleContext = context;
    }

    public Context getBundleContext() {
        return bundleContext;
    }

    public abstract List<InitTask> getInitTaskList();
}
