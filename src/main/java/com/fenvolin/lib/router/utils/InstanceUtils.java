/*
 * Creates objects by class name or Class through the no-argument constructor, optionally reusing
 * one cached instance per class. The single-instance path rechecks the ConcurrentHashMap inside a
 * lock, so two threads never create two instances. Other calls always build a new object and skip
 * the cache. Failures from Class.forName and newInstance propagate as exceptions.
 */
package com.fenvolin.lib.router.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 实例创建工具，可按类缓存单例
 */
public class InstanceUtils {
    private static final Map<Class, Object> cache = new ConcurrentHashMap<>();
    public static <T> T get(String className, boolean isSingle) throws Exception{
        return get(getClass(className), isSingle);
    }

    public static <T> Class<T> getClass(String className) throws Exception {
        return (Class<T>) Class.forName(className);
    }

    public static <T> T get(Class clazz, boolean isSingleInstance) throws Exception {
        if (isSingleInstance) {
            Object object = cache.get(clazz);
            if (object == null) {
                synchronized (cache) {
                    object = cache.get(clazz);
                    if (object == null) {
                        object = clazz.newInstance();
                        cache.put(clazz, object);
                    }
                }
            }
            return (T) object;
        }
        return (T) clazz.newInstance();
    }
}
