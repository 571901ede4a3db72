package com.qualator.boostbus.eventbus.meta;

import com.qualator.boostbus.annotation.ThreadMode;

/**
 * One indexed subscriber method: its name, the event type it takes and its thread mode.
 */
public class SubscriberMethodInfo {

    public final String methodName;

    public final Class<?> eventType;

    public final ThreadMode threadMode;

    public SubscriberMethodInfo(String methodName, Class<?> eventType, ThreadMode threadMode) {
        this.methodName = methodName;
        this.eventType = eventType;
        this.threadMode = threadMode;
    }
}
