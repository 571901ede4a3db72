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
     * The registry is static, so all instances share one set of names.
     */
    private static Map<String, ServiceHolder> serviceMap = new ConcurrentHashMap<String, ServiceHolder>();

    private static final Logger logger;

    static {
        logger = LoggerFactory.getLogger("boostbus");
    }

    public void registerService(Object router) {
        if (router == null) {
            return;
        }
        Class<?> clz = router.getClass();

        // getDeclaredMethods skips inherited methods, so annotated methods of superclasses are not
        // registered.
        Method methods[] = clz.getDeclaredMethods();
        if (methods == null || methods.length == 0){
            return;
        }
        for (int i = 0; i < methods.length; i++){
            if (methods[i].isAnnotationPresent(ServiceAlias.class)) {
                ServiceAlias serviceAlias = methods[i].getAnnotation(ServiceAlias.class);
                // On a duplicate name, the error is logged and the newer registration replaces the
                // older one.
                if (serviceMap.containsKey(serviceAlias.name())) {
                    logger.e("service [" + serviceAlias.name() + "] has exist");
                }
                serviceMap.put(serviceAlias.name(), new ServiceHolder(router, methods[i], serviceAlias.runInBackground()));
            }
        }
    }

    /**
     * callback may be null on the error paths. When the service runs synchronously it must be
     * non-null, because onResult is called on it directly.
     */
    public <T> void invokeService(String serviceName, Bundle data,
                                  ResultCallback<T> callback) {
        if (TextUtils.isEmpty(serviceName)) {
            FunctionCallException e = new FunctionCallException(
                    "service name is null");
            notifyError(callback, e);
            return;
        }
        ServiceHolder mHolder = serviceMap.get(serviceName);
        if (mHolder == null) {
            FunctionCallException e = new FunctionCallException(
                    "can't find service, serviceName:" + serviceName);
            notifyError(callback, e);
            return;
        }

        if (mHolder.runInBackground) {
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
                try {
                    // On failure, onError is called from the executor thread, and onPostExecute
                    // then skips onResult.
                    result = invokeServiceSync(serviceName, bundle);
                } catch (FunctionCallException e) {
                    notifyError(callback, e);
                }
                return result;
            }

            @Override
            protected void onPostExecute(T result) {
                // A service that returns null never reaches onResult.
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
            FunctionCallException e = new FunctionCallException(
                    "service name is null");
            throw e;
        }
        ServiceHolder mHolder = serviceMap.get(serviceName);
        if (mHolder == null) {
            FunctionCallException e = new FunctionCallException(
                    "can't find service, serviceName:" + serviceName);
            throw e;
        }

        try {
            T result = null;
            // The target method must take exactly one parameter that accepts a Bundle. Otherwise
            // invoke throws IllegalArgumentException, which is not wrapped.
            Object[] params = new Object[1];
            params[0] = data;
            // The cast is unchecked. A wrong T surfaces as ClassCastException where the caller
            // assigns the result.
            result = (T) mHolder.method.invoke(mHolder.target, params);
            return result;
        } catch (IllegalAccessException e) {
            FunctionCallException fce = new FunctionCallException(e);
            throw fce;
        } catch (InvocationTargetException e) {
            FunctionCallException fce = new FunctionCallException(e);
            throw fce;
        }
    }

    /**
     * Removal is by name only, so a service registered under the same name by another object is
     * removed too.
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
