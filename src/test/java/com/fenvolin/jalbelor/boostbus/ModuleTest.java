/*
 * Base for the module's Robolectric tests: before each test it starts the module inside the test
 * application, and after each test it shuts the bus down. startModule clears two static init flags
 * by reflection so that init can run again, applies the config from the config() hook, installs
 * the module bundle and reports all bundles installed. It then creates MainActivity and looks up
 * the boostbus service. Subclasses override config(), which must take effect before the bundle
 * installs. The await and nextStarted helpers poll while idling the main looper, because routing
 * passes from an executor to the looper.
 */
package com.fenvolin.jalbelor.boostbus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.fenvolin.jalbelor.boostbus.api.IBoostbusService;
import com.fenvolin.jalbelor.boostbus.application.BoostbusApplication;
import com.fenvolin.jalbelor.boostbus.pagehandler.PageManager;
import com.fenvolin.lib.appconfig.AppConfigAgent;
import com.fenvolin.lib.router.KDRouter;
import com.qualator.boostbus.BoostBus;
import com.qualator.framework.Framework;
import com.qualator.framework.bundle.BundleManager;
import com.qualator.framework.bundle.PluginInfo;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.Supplier;

/**
 * Starts the module as the host does: the framework loads BoostbusApplication (running its init
 * tasks) and reports all bundles installed. Shared static state is reset first.
 */
abstract class ModuleTest {
    /**
     * Set fresh by startModule before each test.
     */
    Application app;
    MainActivity main;
    IBoostbusService boostbus;

    /** The app config the host provides before the module starts. */
    String config() {
        // Null gives the module no config; RouteTableTest overrides this to feed a route table.
        return null;
    }

    @Before
    public void startModule() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // RouteCenter is found by name in KDRouter's package. Clearing hasInit matters because
        // KDRouterTest shows a second init throws while the flag is set, and static state outlives
        // each test.
        setStatic(Class.forName(KDRouter.class.getPackage().getName() + ".RouteCenter"), "hasInit", false);
        // The host-init flag is static too, so it is cleared for the same reason.
        setStatic(PageManager.class, "mIsHostInit", false);
        // This must come before installBundle, so the init tasks that run on install see this
        // test's config.
        AppConfigAgent.setConfig(config());
        BundleManager bundles = BundleManager.getInstance(app);
        bundles.installBundle(new PluginInfo("com.fenvolin.jalbelor.boostbus", null, false), new BoostbusApplication());
        // Reporting all bundles installed is the last step of the host's startup sequence.
        bundles.allBundlesInstalled();
        // MainActivity is created after the module starts; nextStarted reads the intents it
        // launched.
        main = Robolectric.setupActivity(MainActivity.class);
        boostbus = service("boostbus_service");
    }

    @After
    public void stopModule() {
        // Runs after every test, so bus state built in startModule does not carry into the next
        // one.
        BoostBus.getInstance().destroyBus();
    }

    @SuppressWarnings("unchecked")
    static <T> T service(String name) {
        return (T) Framework.service(name);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for a value: KDRouter routes on its executor, then on the main looper.
     */
    static <T> T await(Supplier<T> value) throws InterruptedException {
        // Up to 500 rounds of idle, check and a 10 ms sleep, so about 5 seconds before it gives up
        // with null and leaves the failure to the caller's assertion.
        for (int i = 0; i < 500; i++) {
            idle();
            T got = value.get();
            // Boolean.FALSE counts as not ready, so a Supplier<Boolean> can act as a condition:
            // returning FALSE keeps polling and TRUE returns.
            if (got != null && !Boolean.FALSE.equals(got)) {
                return got;
            }
            Thread.sleep(10);
        }
        return null;
    }

    Intent nextStarted() throws InterruptedException {
        // getNextStartedActivity consumes the intent, so each call yields the next activity main
        // started, or null after the timeout.
        return await(shadowOf(main)::getNextStartedActivity);
    }

    /**
     * Works on private static fields; the null target is what Field.set takes for a static.
     */
    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
