package com.qualator.boostbus;

import android.app.Application;

import com.qualator.boostbus.eventbus.meta.SubscriberInfoIndex;
import com.qualator.boostbus.routecenter.RouteCallback;
import com.qualator.boostbus.routecenter.SpecialFunction;

import java.util.ArrayList;
import java.util.List;

/**
 * What BoostBus.initBus starts the bus with: the application, the event bus indexes, the route
 * table download delegate, the special functions, and the name of the key the server route map
 * is encrypted with.
 */
public class BoostBusConfig {

    private final Application application;
    private final List<SubscriberInfoIndex> subscriberIndexes = new ArrayList<>();
    private final List<SpecialFunction> specialFunctions = new ArrayList<>();
    private RouteCallback downloadRouteTableDelegate;
    private String keyName;
    private boolean testEnv;

    public BoostBusConfig(Application application) {
        this.application = application;
    }

    public BoostBusConfig addSubscriberIndex(SubscriberInfoIndex index) {
        subscriberIndexes.add(index);
        return this;
    }

    public BoostBusConfig addSpecialFunction(SpecialFunction function) {
        specialFunctions.add(function);
        return this;
    }

    public BoostBusConfig setDownloadRouteTableDelegate(RouteCallback delegate) {
        this.downloadRouteTableDelegate = delegate;
        return this;
    }

    /**
     * @param keyName the name under which the host app keeps the route map key (SafeUtil.doReadKey)
     */
    public BoostBusConfig setKeyName(String keyName) {
        this.keyName = keyName;
        return this;
    }

    public BoostBusConfig setTestEnv(boolean testEnv) {
        this.testEnv = testEnv;
        return this;
    }

    public Application getApplication() {
        return application;
    }

    public List<SubscriberInfoIndex> getSubscriberIndexes() {
        return subscriberIndexes;
    }

    public List<SpecialFunction> getSpecialFunctions() {
        return specialFunctions;
    }

    public RouteCallback getDownloadRouteTableDelegate() {
        return downloadRouteTableDelegate;
    }

    public String getKeyName() {
        return keyName;
    }

    public boolean isTestEnv() {
        return testEnv;
    }
}
