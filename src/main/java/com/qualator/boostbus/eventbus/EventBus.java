/*
 * Keeps two views of the registrations: an identity map from each subscriber to its subscriptions,
 * used to refuse a second registration and to unregister, and a copy-on-write list that post walks
 * without taking a lock. Method lists are looked up once per subscriber class and then cached.
 * Sticky events are stored one per concrete class, so a newer event of a class replaces the older
 * one. Each Subscription carries an active flag, so deliveries still queued when unregister runs
 * are dropped.
 */
package com.qualator.boostbus.eventbus;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.qualator.boostbus.annotation.Subscribe;
import com.qualator.boostbus.annotation.ThreadMode;
import com.qualator.boostbus.eventbus.meta.SubscriberInfoIndex;
import com.qualator.boostbus.eventbus.meta.SubscriberMethodInfo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Delivers posted events to the @Subscribe methods of registered subscribers whose event type is
 * assignable from the event's class. Methods are found through the builder's indexes, else by
 * reflection. MAIN subscribers run on the main looper, ASYNC ones on a background executor.
 */
public class EventBus {

    private static final String TAG = "EventBus";

    /**
     * Volatile so the double-checked creation in getDefault hands a fully built bus to other
     * threads.
     */
    static volatile EventBus defaultInstance;

    /**
     * Shared by all bus instances. Its threads are daemons, so pending async deliveries do not
     * keep the process alive, and the cached pool reuses idle threads.
     */
    private static final ExecutorService ASYNC_EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "EventBus-async");
        thread.setDaemon(true);
        return thread;
    });

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<SubscriberInfoIndex> indexes;
    private final Map<Class<?>, List<SubscriberMethod>> methodCache = new ConcurrentHashMap<>();
    /**
     * Keyed by identity, so two distinct objects that are equal() register separately. Guarded by
     * synchronized(this).
     */
    private final Map<Object, List<Subscription>> subscriptionsBySubscriber = new IdentityHashMap<>();
    /**
     * Copy-on-write so post iterates over a snapshot while other threads register or unregister.
     */
    private final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, Object> stickyEvents = new ConcurrentHashMap<>();

    EventBus(EventBusBuilder builder) {
        // The builder's list is copied, so indexes added to the builder later do not reach this
        // bus.
        indexes = new ArrayList<>(builder.indexes);
    }

    public static EventBusBuilder builder() {
        return new EventBusBuilder();
    }

    /**
     * @return the bus installed by {@link EventBusBuilder#installDefaultEventBus()}, or a bus without
     * indexes when none was installed yet.
     */
    public static EventBus getDefault() {
        EventBus eventBus = defaultInstance;
        if (eventBus == null) {
            synchronized (EventBus.class) {
                // The second check under the lock stops two threads from each creating a default
                // bus.
                if (defaultInstance == null) {
                    defaultInstance = new EventBus(builder());
                }
                eventBus = defaultInstance;
            }
        }
        return eventBus;
    }

    /**
     * Registers the subscriber's methods; sticky events they take are delivered to them at once.
     */
    public void register(Object subscriber) {
        List<Subscription> added = new ArrayList<>();
        // The lookup runs outside the lock and throws on a malformed @Subscribe method, and in
        // that case nothing is registered.
        for (SubscriberMethod method : findSubscriberMethods(subscriber.getClass())) {
            added.add(new Subscription(subscriber, method));
        }
        synchronized (this) {
            if (subscriptionsBySubscriber.containsKey(subscriber)) {
                // Registering the same object again does nothing, and its sticky events are not
                // delivered a second time.
                return;
            }
            subscriptionsBySubscriber.put(subscriber, added);
            subscriptions.addAll(added);
        }
        for (Subscription subscription : added) {
            for (Object stickyEvent : stickyEvents.values()) {
                // A subscriber whose parameter is Object matches every stored sticky event and
                // receives each one, in the map's order.
                if (subscription.method.eventType.isAssignableFrom(stickyEvent.getClass())) {
                    deliver(subscription, stickyEvent);
                }
            }
        }
    }

    public synchronized boolean isRegistered(Object subscriber) {
        return subscriptionsBySubscriber.containsKey(subscriber);
    }

    public void unregister(Object subscriber) {
        List<Subscription> removed;
        synchronized (this) {
            removed = subscriptionsBySubscriber.remove(subscriber);
        }
        if (removed != null) {
            for (Subscription subscription : removed) {
                // The flag is cleared first so that deliveries already queued on the main handler
                // or the async executor are skipped when they run.
                subscription.active = false;
            }
            // removeAll compares with equals, which Subscription does not override, so only these
            // exact objects are removed.
            subscriptions.removeAll(removed);
        }
    }

    public void post(Object event) {
        for (Subscription subscription : subscriptions) {
            // Matching uses assignability, so a subscriber to a supertype also receives events of
            // its subclasses; a null event throws NullPointerException here.
            if (subscription.method.eventType.isAssignableFrom(event.getClass())) {
                deliver(subscription, event);
            }
        }
    }

    /**
     * Keeps the event as the latest of its class, for subscribers registered later, and posts it.
     */
    public void postSticky(Object event) {
        // The event is stored before posting, so a subscriber that registers meanwhile receives it
        // at least once, either from this post or from the sticky replay.
        stickyEvents.put(event.getClass(), event);
        post(event);
    }

    private void deliver(Subscription subscription, Object event) {
        // ASYNC always goes to the executor, even when posted from a background thread. MAIN runs
        // inline only on the main looper and is queued otherwise, so it then runs after the poster
        // has moved on.
        if (subscription.method.threadMode == ThreadMode.ASYNC) {
            ASYNC_EXECUTOR.execute(() -> invoke(subscription, event));
        } else if (Looper.myLooper() == Looper.getMainLooper()) {
            invoke(subscription, event);
        } else {
            mainHandler.post(() -> invoke(subscription, event));
        }
    }

    private void invoke(Subscription subscription, Object event) {
        // Checked when the delivery runs, not when it is queued, so an unregister in between drops
        // the event.
        if (!subscription.active) {
            return;
        }
        try {
            subscription.method.method.invoke(subscription.subscriber, event);
        } catch (InvocationTargetException e) {
            // A subscriber that throws is logged with its own exception, and delivery to the other
            // subscribers goes on.
            Log.e(TAG, "subscriber " + subscription.subscriber.getClass().getName() + " failed on "
                    + event.getClass().getName(), e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private List<SubscriberMethod> findSubscriberMethods(Class<?> subscriberClass) {
        // Cached per concrete class. Two threads can both miss and build the list, and the later
        // put only replaces an equal list.
        List<SubscriberMethod> methods = methodCache.get(subscriberClass);
        if (methods != null) {
            return methods;
        }
        methods = new ArrayList<>();
        // Walks up the superclass chain so inherited subscriber methods are found, and stops at
        // java, javax, android and androidx classes.
        for (Class<?> clazz = subscriberClass; clazz != null && !isSystemClass(clazz);
                clazz = clazz.getSuperclass()) {
            SubscriberMethodInfo[] infos = findInIndexes(clazz);
            if (infos != null) {
                for (SubscriberMethodInfo info : infos) {
                    try {
                        // getDeclaredMethod needs the exact parameter type, so an index entry
                        // whose event type differs from the declared one fails here.
                        Method method = clazz.getDeclaredMethod(info.methodName, info.eventType);
                        methods.add(new SubscriberMethod(method, info.eventType, info.threadMode));
                    } catch (NoSuchMethodException e) {
                        throw new IllegalStateException("indexed subscriber method not found: "
                                + clazz.getName() + "." + info.methodName, e);
                    }
                }
                // An indexed class skips reflection, so @Subscribe methods missing from its index
                // are never found.
                continue;
            }
            for (Method method : clazz.getDeclaredMethods()) {
                Subscribe subscribe = method.getAnnotation(Subscribe.class);
                if (subscribe == null) {
                    continue;
                }
                Class<?>[] parameterTypes = method.getParameterTypes();
                // A method with the wrong number of parameters fails the whole lookup, so register
                // throws before anything is registered.
                if (parameterTypes.length != 1) {
                    throw new IllegalArgumentException("@Subscribe method must take one parameter: "
                            + clazz.getName() + "." + method.getName());
                }
                methods.add(new SubscriberMethod(method, parameterTypes[0], subscribe.threadMode()));
            }
        }
        // Unmodifiable because every registration of this class shares the same list.
        methods = Collections.unmodifiableList(methods);
        methodCache.put(subscriberClass, methods);
        return methods;
    }

    private SubscriberMethodInfo[] findInIndexes(Class<?> clazz) {
        for (SubscriberInfoIndex index : indexes) {
            // The first index with an entry for the class wins, and later indexes are not
            // consulted.
            SubscriberMethodInfo[] infos = index.getSubscriberMethods(clazz);
            if (infos != null) {
                return infos;
            }
        }
        return null;
    }

    private static boolean isSystemClass(Class<?> clazz) {
        String name = clazz.getName();
        return name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("android.")
                || name.startsWith("androidx.");
    }

    private static final class SubscriberMethod {
        final Method method;
        final Class<?> eventType;
        final ThreadMode threadMode;

        SubscriberMethod(Method method, Class<?> eventType, ThreadMode threadMode) {
            // Lets private subscriber methods be invoked.
            method.setAccessible(true);
            this.method = method;
            this.eventType = eventType;
            this.threadMode = threadMode;
        }
    }

    private static final class Subscription {
        final Object subscriber;
        final SubscriberMethod method;
        volatile boolean active = true;

        Subscription(Object subscriber, SubscriberMethod method) {
            this.subscriber = subscriber;
            this.method = method;
        }
    }
}
