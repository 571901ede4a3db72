// Stand-in for the plug-in framework's runtime arguments: the host's application, set when it is created.
package com.qualator.framework.install;

import android.app.Application;

public class HostRuntimeArgs {
    public static Application mApplication;
}
