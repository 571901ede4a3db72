// Stand-in for the plug-in framework's host application: it makes itself known to the framework
// when created, and names the host's main (launcher) activity.
package com.qualator.framework.bundle;

import android.app.Application;
import android.content.Intent;

import com.qualator.framework.install.HostRuntimeArgs;

public class HostApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        HostRuntimeArgs.mApplication = this;
    }

    /**
     * The class name of the launcher activity, or null when the host declares none.
     */
    public String getMainActivityName() {
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        return launch == null || launch.getComponent() == null ? null : launch.getComponent().getClassName();
    }
}
