/*
 * Lets the event bus take PageRouter's two subscriber methods from this table instead of scanning
 * the class: ParamsEvent goes to onPageParamsParse in ASYNC mode, OpenPageEvent to onPageRoute in
 * MAIN mode.
 */
package com.qualator.boostbus.routecenter;

import com.qualator.boostbus.annotation.ThreadMode;
import com.qualator.boostbus.eventbus.meta.SubscriberInfoIndex;
import com.qualator.boostbus.eventbus.meta.SubscriberMethodInfo;

/**
 * Lists the subscriber methods of the route center's classes: PageRouter's page events.
 */
public class RouteCenterEventBusIndex implements SubscriberInfoIndex {

    @Override
    public SubscriberMethodInfo[] getSubscriberMethods(Class<?> subscriberClass) {
        // The exact class is compared, so a subclass of PageRouter is not listed here.
        if (subscriberClass != PageRouter.class) {
            return null;
        }
        // The method names are plain strings, so renaming either method in PageRouter breaks the
        // lookup without a compile error.
        return new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("onPageParamsParse", ParamsEvent.class, ThreadMode.ASYNC),
                new SubscriberMethodInfo("onPageRoute", OpenPageEvent.class, ThreadMode.MAIN)
        };
    }
}
