/*
 * Registers methods marked with ServiceAlias under their alias names and invokes them reflectively
 * with a Bundle. registerService scans an object's declared methods and stores the object, method
 * and runInBackground flag for each alias in one static map, which all instances share.
 * invokeService looks the name up and either calls the method on the caller's thread or hands it
 * to invokeServiceAsync on the BoostBusEnv executor. Failures reach the caller through
 * ResultCallback.onError.
 */
package com.qualator.boostbus.routecenter;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.fenvolin.lib.log.Logger;
import com.fenvolin.lib.log.LoggerFactory;
import com.qualator.boostbus.BoostBusEnv;
import com.qualator.boostbus.annotation.ServiceAlias;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service注册和调用的管理类。
 */

public class ServiceRegistry {
    /**
     * Static, so every ServiceRegistry instance reads and writes the same name table. The
     * concurrent map allows registration and lookup from different threads.
     */
    private static Map<String, ServiceHolder> serviceMap = new ConcurrentHashMap<String, ServiceHolder>();

    private static final Logger logger;

    static {
        logger = LoggerFactory.getLogger("boostbus");
    }

    /**
     * Only methods declared by the object's runtime class are scanned, not inherited ones.
     */
    public void registerService(Object router) {
        if (router == null) {
            return;
        }
        Class<?> clz = router.getClass();

        Method methods[] = clz.getDeclaredMethods();
        if (methods == null || methods.length == 0){
            return;
        }
        for (int i = 0; i < methods.length; i++){
            if (methods[i].isAnnotationPresent(ServiceAlias.class)) {
                ServiceAlias serviceAlias = methods[i].getAnnotation(ServiceAlias.class);
                // A duplicate name is logged and then overwritten, so the most recent registration
                // wins.
                if (serviceMap.containsKey(serviceAlias.name())) {
                    logger.e("service [" + serviceAlias.name() + "] has exist");
                }
                serviceMap.put(serviceAlias.name(), new ServiceHolder(router, methods[i], serviceAlias.runInBackground()));
            }
        }
    }

    /**
     * On the direct path a successful result goes straight to callback.onResult, so callback must
     * be non-null there. Errors with a null callback are dropped.
     */
    public <T> void invokeService(String serviceName, Bundle data,
                                  ResultCallback<T> callback) {
        if (TextUtils.isEmpty(serviceName)) {
            notifyError(callback, new FunctionCallException(
                    "service name is null"));
            return;
        }
        ServiceHolder holder = serviceMap.get(serviceName);
        if (holder == null) {
            notifyError(callback, new FunctionCallException(
                    "can't find service, serviceName:" + serviceName));
            return;
        }

        // For example, an alias declared with runInBackground true is run on the executor, and
        // this method returns before the service runs.
        if (holder.runInBackground) {
            invokeServiceAsync(serviceName, data, callback);
        } else {
            try {
                T result = invokeServiceSync(serviceName, data);
                callback.onResult(result);
            } catch (FunctionCallException e) {
                notifyError(callback, e);
            }
        }
    }

    public <T> void invokeServiceAsync(final String serviceName, final Bundle bundle, final ResultCallback<T> callback, Object... args) {
        new AsyncTask<Void, Void, T>() {
            @Override
            protected T doInBackground(Void... params) {
                T result = null;
                // An error is reported from the background thread inside doInBackground, not on
                // the main thread.
                try {
                    result = invokeServiceSync(serviceName, bundle);
                } catch (FunctionCallException e) {
                    notifyError(callback, e);
                }
                return result;
            }

            @Override
            protected void onPostExecute(T result) {
                // A service that returns null produces no callback at all.
                if (result != null) {
                    callback.onResult(result);
                }
            }
        }.executeOnExecutor(BoostBusEnv.getInstance().getExecutor());
    }

    @SuppressWarnings("unchecked")
    public <T> T invokeServiceSync(String serviceName, Bundle data)
            throws FunctionCallException {
        if (TextUtils.isEmpty(serviceName)) {
            throw new FunctionCallException(
                    "service name is null");
        }
        ServiceHolder holder = serviceMap.get(serviceName);
        if (holder == null) {
            throw new FunctionCallException(
                    "can't find service, serviceName:" + serviceName);
        }

        try {
            // The target method must take exactly one parameter that accepts a Bundle. Otherwise
            // invoke throws IllegalArgumentException, which is not wrapped.
            // The cast is unchecked. A wrong T surfaces as ClassCastException where the caller
            // assigns the result.
            return (T) holder.method.invoke(holder.target, data);
        } catch (IllegalAccessException e) {
            throw new FunctionCallException(e);
        } catch (InvocationTargetException e) {
            throw new FunctionCallException(e);
        }
    }

    /**
     * Removes entries by alias name only, so a name that another object later re-registered is
     * removed as well.
     */
    public void unregisterService(Object router) {
        if (router == null) {
            return;
        }
        Class<?> clz = router.getClass();
        Method methods[] = clz.getDeclaredMethods();
        if (methods == null || methods.length == 0){
            return;
        }
        for (int i = 0; i < methods.length; i++){
            if (methods[i].isAnnotationPresent(ServiceAlias.class)) {
                ServiceAlias routerAlias = methods[i].getAnnotation(ServiceAlias.class);
                serviceMap.remove(routerAlias.name());
            }
        }
    }

    private void notifyError(ResultCallback<?> callback,
                             FunctionCallException e) {
        if (callback == null) {
            return;
        }
        callback.onError(e);
    }

    /**
     * Holds the object a method is invoked on, the method, and the flag read when choosing the
     * thread path.
     */
    private static class ServiceHolder {
        private Object target;
        private Method method;
        private boolean runInBackground;

        public ServiceHolder(Object target, Method method, boolean runInBackground) {
            this.target = target;
            this.method = method;
            this.runInBackground = runInBackground;
        }

    }
}
