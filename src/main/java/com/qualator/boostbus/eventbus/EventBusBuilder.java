package com.qualator.boostbus.eventbus;

import com.qualator.boostbus.eventbus.meta.SubscriberInfoIndex;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the subscriber indexes of an event bus and installs it as the default one.
 */
public class EventBusBuilder {

    final List<SubscriberInfoIndex> indexes = new ArrayList<>();

    EventBusBuilder() {
    }

    public EventBusBuilder addIndex(SubscriberInfoIndex index) {
        indexes.add(index);
        return this;
    }

    /**
     * Builds the bus that {@link EventBus#getDefault()} returns from now on.
     */
    public EventBus installDefaultEventBus() {
        EventBus eventBus = build();
        EventBus.defaultInstance = eventBus;
        return eventBus;
    }

    EventBus build() {
        return new EventBus(this);
    }
}
