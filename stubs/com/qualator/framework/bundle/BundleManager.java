// Stand-in for the plug-in framework's bundle manager: loads bundles, runs their init tasks and tells
// the lifecycle callbacks when every bundle is installed. One manager per application.
package com.qualator.framework.bundle;

import android.content.Context;

import com.qualator.framework.init.InitTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BundleManager {
    private static BundleManager sInstance;

    private final Context context;
    private final Map<String, Bundle> loadedBundles = new LinkedHashMap<>();
    private final List<BundleLifecycleCallback> callbacks = new ArrayList<>();

    private BundleManager(Context context) {
        this.context = context;
    }

    public static synchronized BundleManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (sInstance == null || sInstance.context != app) {
            sInstance = new BundleManager(app);
        }
        return sInstance;
    }

    public synchronized void registerBundleLifecycleCallback(BundleLifecycleCallback callback) {
        callbacks.add(callback);
    }

    public synchronized Map<String, Bundle> getAllLoadedBundles() {
        return new LinkedHashMap<>(loadedBundles);
    }

    /**
     * Loads a bundle: starts its application (may be null) and runs its init tasks once each.
     */
    public Bundle installBundle(PluginInfo pluginInfo, BundleApplication application) {
        Bundle bundle = new Bundle(pluginInfo);
        synchronized (this) {
            loadedBundles.put(pluginInfo.packageName, bundle);
        }
        if (application != null) {
            application.attach(context);
            InitTask.runTasks(application.getInitTaskList(), InitTask.TaskRuntime.application);
        }
        return bundle;
    }

    /**
     * Reports that every bundle is installed; each registered callback hears it once.
     */
    public void allBundlesInstalled() {
        List<BundleLifecycleCallback> toCall;
        Collection<Bundle> bundles;
        synchronized (this) {
            toCall = new ArrayList<>(callbacks);
            callbacks.clear();
            bundles = new ArrayList<>(loadedBundles.values());
        }
        for (BundleLifecycleCallback callback : toCall) {
            callback.onAllBundleInstalled(bundles);
        }
    }

    public interface BundleLifecycleCallback {
        void onAllBundleInstalled(Collection<Bundle> bundles);
    }

    public static class DefaultBundleLifecycleCallback implements BundleLifecycleCallback {
        @Override
        public void onAllBundleInstalled(Collection<Bundle> bundles) {
        }
    }
}
