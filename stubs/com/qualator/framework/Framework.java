// Stand-in for the app's plug-in framework (com.qualator.framework): the running application
// and the services that bundles register under a name.
package com.qualator.framework;

import android.app.Application;
import android.content.Context;

import com.qualator.framework.install.HostRuntimeArgs;
import com.qualator.framework.service.ILocalService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Framework {
    private static final Map<String, ILocalService> services = new ConcurrentHashMap<>();

    public static Application app() {
        return HostRuntimeArgs.mApplication;
    }

    public static Context appContext() {
        return HostRuntimeArgs.mApplication;
    }

    /**
     * The service registered under this name, or null.
     */
    public static Object service(String name) {
        return services.get(name);
    }

    /**
     * A later registration under the same name replaces the earlier one.
     */
    public static void registerService(String name, ILocalService service) {
        services.put(name, service);
    }
}
