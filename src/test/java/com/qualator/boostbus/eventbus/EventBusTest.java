/*
 * Tests an EventBus built with an index that describes IndexedSubscriber's method while other
 * classes are found by @Subscribe. The tests cover delivery by assignable event type, including an
 * inherited private method, MAIN and ASYNC thread modes, sticky events, and unregistering before
 * queued main-thread posts run. setUp saves the global default instance and tearDown restores it,
 * because installDefaultEventBus replaces it.
 */
package com.qualator.boostbus.eventbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.qualator.boostbus.annotation.Subscribe;
import com.qualator.boostbus.annotation.ThreadMode;
import com.qualator.boostbus.eventbus.meta.SubscriberInfoIndex;
import com.qualator.boostbus.eventbus.meta.SubscriberMethodInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EventBusTest {

    /** Listed by the index only: no @Subscribe, so reflection would not find it. */
    static class IndexedSubscriber {
        final List<Object> received = new ArrayList<>();

        /**
         * Private and unannotated, so only the index entry in `index` makes it a subscriber.
         */
        private void onText(String event) {
            received.add(event);
        }
    }

    /**
     * The parameter is CharSequence, so String events arrive but the Integer 42 does not.
     */
    static class BaseSubscriber {
        final List<Object> received = new ArrayList<>();

        @Subscribe(threadMode = ThreadMode.MAIN)
        private void onText(CharSequence event) {
            received.add(event);
        }
    }

    /**
     * Declares nothing itself, so registration must find the private method on the superclass.
     */
    static class ReflectedSubscriber extends BaseSubscriber {
    }

    /**
     * Records which thread ran each method. The latch lets the test wait for the async call.
     */
    static class ThreadSubscriber {
        volatile Thread mainThread;
        volatile Thread asyncThread;
        final CountDownLatch asyncDone = new CountDownLatch(1);

        @Subscribe(threadMode = ThreadMode.MAIN)
        private void onMain(String event) {
            mainThread = Thread.currentThread();
        }

        @Subscribe(threadMode = ThreadMode.ASYNC)
        private void onAsync(String event) {
            asyncThread = Thread.currentThread();
            asyncDone.countDown();
        }
    }

    private final SubscriberInfoIndex index = subscriberClass -> subscriberClass == IndexedSubscriber.class
            ? new SubscriberMethodInfo[]{new SubscriberMethodInfo("onText", String.class, ThreadMode.MAIN)}
            : null;
    private EventBus previousDefault;
    private EventBus bus;

    @Before
    public void setUp() {
        previousDefault = EventBus.defaultInstance;
        bus = EventBus.builder().addIndex(index).build();
    }

    @After
    public void tearDown() {
        EventBus.defaultInstance = previousDefault;
    }

    @Test
    public void postReachesIndexedAndReflectedSubscribersOfAssignableTypes() {
        // After this, getDefault returns the new bus, which tearDown later undoes.
        EventBus installed = EventBus.builder().addIndex(index).installDefaultEventBus();
        assertSame(installed, EventBus.getDefault());
        IndexedSubscriber indexed = new IndexedSubscriber();
        ReflectedSubscriber reflected = new ReflectedSubscriber();
        installed.register(indexed);
        installed.register(reflected);
        assertTrue(installed.isRegistered(reflected));

        installed.post("hello");
        // Neither subscriber takes an Integer, so each list holds only "hello".
        installed.post(42);

        assertEquals(List.of("hello"), indexed.received);
        assertEquals(List.of("hello"), reflected.received);
        installed.unregister(indexed);
        installed.unregister(reflected);
    }

    @Test
    public void mainRunsOnMainLooperAndAsyncOffIt() throws Exception {
        ThreadSubscriber subscriber = new ThreadSubscriber();
        bus.register(subscriber);
        bus.post("x");

        // Checked without idling the looper: a MAIN post made on the main thread is expected to
        // run before post returns.
        assertSame(Looper.getMainLooper().getThread(), subscriber.mainThread);
        assertTrue(subscriber.asyncDone.await(5, TimeUnit.SECONDS));
        assertNotSame(Looper.getMainLooper().getThread(), subscriber.asyncThread);

        subscriber.mainThread = null;
        Thread poster = new Thread(() -> bus.post("from background"));
        poster.start();
        poster.join();
        // A post from a background thread only queues the MAIN delivery. The delivery runs once
        // the main looper is idled.
        assertNull(subscriber.mainThread);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(Looper.getMainLooper().getThread(), subscriber.mainThread);
    }

    @Test
    public void latestStickyEventReachesLaterSubscriber() {
        bus.postSticky("old");
        bus.postSticky("new");
        ReflectedSubscriber subscriber = new ReflectedSubscriber();
        bus.register(subscriber);

        // Only the latest sticky event of a type is kept, so the late subscriber sees "new" alone.
        assertEquals(List.of("new"), subscriber.received);
    }

    @Test
    public void unregisterStopsDeliveryIncludingPendingMainPosts() throws Exception {
        ReflectedSubscriber subscriber = new ReflectedSubscriber();
        bus.register(subscriber);
        Thread poster = new Thread(() -> bus.post("queued"));
        poster.start();
        poster.join();
        // The MAIN delivery for "queued" is still waiting in the looper here. After unregistering,
        // running the looper must deliver neither that event nor "after".
        bus.unregister(subscriber);
        bus.post("after");
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(bus.isRegistered(subscriber));
        assertTrue(subscriber.received.isEmpty());
    }
}
