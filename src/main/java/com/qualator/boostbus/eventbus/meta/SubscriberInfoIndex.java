package com.qualator.boostbus.eventbus.meta;

/**
 * Lists the subscriber methods of the classes it knows, so the event bus need not scan them.
 */
public interface SubscriberInfoIndex {

    /**
     * @return the subscriber methods of the class, or null when this index does not list it.
     */
    SubscriberMethodInfo[] getSubscriberMethods(Class<?> subscriberClass);
}
