/*
 * Exercises the BoostBus singleton end to end under Robolectric. setUp packs a route map into a
 * zip, adds it to the app's assets, starts the bus with a download delegate that answers with
 * `serverMap` and a start-up hook that records the application, then waits until the route map
 * works. Each test drives one area: pages, parameter events, actor, module and service calls,
 * messages to pages, route lookups, the saved server map, and parameter parsing. The bus is
 * shared, so tearDown destroys it and resets its route center and static registries by reflection.
 * Without that reset, registrations would leak into later tests.
 */
package com.qualator.boostbus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Looper;

import com.qualator.boostbus.annotation.Actor;
import com.qualator.boostbus.annotation.ActorProtocol;
import com.qualator.boostbus.annotation.Parameter;
import com.qualator.boostbus.annotation.Protocol;
import com.qualator.boostbus.annotation.ServiceAlias;
import com.qualator.boostbus.routecenter.FunctionCallException;
import com.qualator.boostbus.routecenter.IMessageHandler;
import com.qualator.boostbus.routecenter.IModuleInterface;
import com.qualator.boostbus.routecenter.MessageRouterCenter;
import com.qualator.boostbus.routecenter.PageRequest;
import com.qualator.boostbus.routecenter.ParamsEvent;
import com.qualator.boostbus.routecenter.ParamsParseException;
import com.qualator.boostbus.routecenter.ParamsParser;
import com.qualator.boostbus.routecenter.ProtocolCall;
import com.qualator.boostbus.routecenter.ResultCallback;
import com.qualator.boostbus.routecenter.RouteCenter;
import com.qualator.boostbus.routecenter.ServiceRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Robolectric supplies the Application, Looper, Bundle and Activity that the bus needs on a plain
 * JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class BoostBusTest {

    // The local route map, shipped as an asset.
    private static final String LOCAL_MAP = "{\"page\":[{\"name\":\"order\",\"url\":\"https://h5.example/order\"}],"
            + "\"service\":[{\"name\":\"user\",\"target\":\"userActor\"},"
            + "{\"name\":\"counter\",\"target\":\"" + CounterModule.class.getName() + "\"},"
            + "{\"name\":\"weather\",\"url\":\"https://api.example/weather\"}]}";

    /**
     * The same instance serves every test, which is why tearDown must reset it.
     */
    private final BoostBus bus = BoostBus.getInstance();
    private Application app;
    private Application started;
    /**
     * The download delegate may read this on another thread, so it is volatile. The fetch test
     * sets it before each updateRouteTable call.
     */
    private volatile String serverMap;

    @Actor(name = "userActor")
    public interface UserActor {
        String greet(String name, String suffix);

        /**
         * The test's lambda does not override this, so RepeatCall with times 3 yields "x3" from
         * the default body.
         */
        default String repeat(int times) {
            return "x" + times;
        }
    }

    @ActorProtocol(actorName = "user", methodName = "greet")
    public static class GreetCall implements ProtocolCall {
        @Parameter
        public String name = "Bob";
    }

    @ActorProtocol(actorName = "user", methodName = "repeat")
    public static class RepeatCall implements ProtocolCall {
        @Parameter
        public int times = 3;
    }

    /**
     * The default x of "p" on a fresh module gives "p1".
     */
    @Protocol(serviceName = "counter")
    public static class CountCall implements ProtocolCall {
        @Parameter
        public String x = "p";
    }

    /**
     * The per-instance counter shows whether a call reused a module. "a1" then "a2" means one
     * instance served both calls; "a1" again means a new one was made.
     */
    public static class CounterModule implements IModuleInterface<String> {
        private int calls;

        @Override
        public String invoke(Bundle params) {
            // Pre-increment makes the first call on a new instance end in 1.
            return params.getString("x") + (++calls);
        }
    }

    /**
     * Each method is registered under its alias rather than its Java name. slowEcho is flagged to
     * run in the background and is called through callService.
     */
    public static class Services {
        @ServiceAlias(name = "echo")
        public String echo(Bundle params) {
            return "echo " + params.getString("v");
        }

        @ServiceAlias(name = "slowEcho", runInBackground = true)
        public String slowEcho(Bundle params) {
            return "slow " + params.getString("v");
        }
    }

    public static class MsgActivity extends Activity implements IMessageHandler {
        final List<Intent> messages = new ArrayList<>();

        @Override
        public void handleMessage(Intent message) {
            messages.add(message);
        }
    }

    /**
     * Callbacks may arrive on a worker thread while the test polls through waitFor, so both fields
     * are volatile.
     */
    static class Result<T> implements ResultCallback<T> {
        volatile T result;
        volatile FunctionCallException error;

        @Override
        public void onResult(T result) {
            this.result = result;
        }

        @Override
        public void onError(FunctionCallException e) {
            error = e;
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The zip entry lives under `assets/`, so once the zip path is added to the AssetManager,
        // the map can be opened as the asset `boostbus_test.map`.
        File zip = new File(app.getCacheDir(), "map.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("assets/boostbus_test.map"));
            out.write(LOCAL_MAP.getBytes());
        }
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(app.getAssets(), zip.getPath());
        // "route_key" names the application meta-data entry that the fetch test later fills. The
        // delegate hands back `serverMap` at once. The special function stores the application it
        // receives in `started`.
        bus.initBus(new BoostBusConfig(app)
                .setKeyName("route_key")
                .setDownloadRouteTableDelegate((url, method, mapVersion, handler) -> handler.onResult(serverMap))
                .addSpecialFunction(application -> started = application));
        // The map loads asynchronously; lookups made before this returns true could miss routes.
        waitFor(bus::canRouteMapWork);
    }

    @After
    public void tearDown() throws Exception {
        // Destroying alone is not enough for a clean start: the route center is swapped for a new
        // RouteCenter, and the static registry maps are emptied.
        bus.destroyBus();
        Field routeCenter = BoostBus.class.getDeclaredField("routeCenter");
        routeCenter.setAccessible(true);
        routeCenter.set(bus, new RouteCenter());
        clearStatic(ServiceRegistry.class, "serviceMap");
        for (String name : new String[]{"messageHandlers", "activityRefs", "callbacks"}) {
            clearStatic(MessageRouterCenter.class, name);
        }
    }

    /**
     * Passing null to get works only because the named field is static. The cast assumes it holds
     * a Map.
     */
    private static void clearStatic(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        ((Map<?, ?>) field.get(null)).clear();
    }

    /**
     * getDeclaredField looks only at the object's own class, so inherited fields are not reachable
     * through this helper.
     */
    private static Object field(Object obj, String name) throws Exception {
        Field field = obj.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(obj);
    }

    /**
     * Runs at most 500 rounds. Each round drains the main looper, which Robolectric otherwise
     * leaves paused, then sleeps 10 ms. The whole wait takes roughly 5 seconds plus the work done.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails the test when the condition never came true within the rounds.
        assertTrue(done.getAsBoolean());
    }

    private static Bundle bundle(String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        return bundle;
    }

    @Test
    public void opensPageThroughRegisteredDefaultAndFallbackHandler() {
        // Shows that the start-up hook ran during initBus with the test application.
        assertSame(app, started);
        List<String> opened = new ArrayList<>();
        List<Bundle> params = new ArrayList<>();
        // The handler is registered for page "order" in group "OrderGroup". Its checks run inside
        // the callback, so they only count when the page is actually opened.
        bus.registerOpenPageHandler("order", "OrderGroup", (group, request) -> {
            opened.add(group + " " + request.getUrl());
            params.add(request.getParams());
            assertSame(app, request.getContextRef().get());
        });
        bus.setDefaultPageHandler((group, request) -> opened.add("default " + request.getUrl()));
        List<String> fallback = new ArrayList<>();
        bus.setErrorPageHandler((pageName, bundle) -> fallback.add(pageName + " " + bundle.getString("k")));

        Bundle extras = bundle("k", "v");
        // Opening by url and opening by name both reach the same handler with the route's url. The
        // first call passes its extras Bundle through unchanged, as the later assertSame checks.
        bus.openPage(app, "https://h5.example/order", extras);
        bus.openPage(app, "order");
        // An unknown page goes to the default handler. Once that handler is cleared, the error
        // page handler gets the page name and bundle, giving "nowhere v".
        bus.openPage(app, "nowhere");
        bus.setDefaultPageHandler(null);
        bus.openPage(app, "nowhere", extras);
        assertEquals(List.of("OrderGroup https://h5.example/order", "OrderGroup https://h5.example/order",
                "default nowhere"), opened);
        assertSame(extras, params.get(0));
        assertEquals(List.of("nowhere v"), fallback);

        // After destroyBus, opening a known page reaches no handler, so the count stays at 3.
        bus.destroyBus();
        bus.openPage(app, "order");
        assertEquals(3, opened.size());
    }

    @Test
    public void paramsEventReachesHandlerAsBundle() throws Exception {
        List<Bundle> received = Collections.synchronizedList(new ArrayList<>());
        bus.registerOpenPageHandler("order", "OrderGroup", (group, request) -> received.add(request.getParams()));
        // The test expects `id` as an int, the nested object as a Bundle, and the array of objects
        // as a Parcelable array of Bundles. Delivery is asynchronous, hence the waitFor.
        bus.postEvent(new ParamsEvent("order", "{\"id\":7,\"user\":{\"name\":\"Ann\"},\"items\":[{\"n\":true}]}"));
        waitFor(() -> !received.isEmpty());
        Bundle params = received.get(0);
        assertEquals(7, params.getInt("id"));
        assertEquals("Ann", params.getBundle("user").getString("name"));
        assertTrue(((Bundle) params.getParcelableArray("items")[0]).getBoolean("n"));
    }

    @Test
    public void callsActorByUriAndByProtocolCall() throws Exception {
        UserActor actor = (name, suffix) -> "Hello " + name + (suffix == null ? "" : suffix);
        bus.registerSubscriberForActor(actor);
        // The query supplies name "Ann", and the extra argument "!" fills the second parameter, so
        // the result is "Hello Ann!".
        assertEquals("Hello Ann!", bus.syncCallModuleByActor("actor://user/greet?name=Ann", "!"));

        Result<String> result = new Result<>();
        bus.asyncCallModuleByActor(new GreetCall(), result);
        waitFor(() -> result.result != null);
        assertEquals("Hello Bob", result.result);
        assertEquals("x3", bus.syncCallModuleByActor(new RepeatCall()));

        // No service named "nobody" exists in the map, so the call throws rather than returning
        // null.
        assertThrows(FunctionCallException.class, () -> bus.syncCallModuleByActor("actor://nobody/greet"));
        bus.unRegisterSubscriberForActor(actor);
    }

    @Test
    public void callsModuleByProtocolPersistentOrNot() throws Exception {
        // The persistent flag reuses one cached CounterModule, so the count goes a1, then a2.
        assertEquals("a1", bus.syncCallModuleByProtocol("module://counter?x=a", true));
        assertEquals("a2", bus.syncCallModuleByProtocol("module://counter?x=a", true));
        // Memory pressure clears the cached module: the next persistent call makes a new one.
        Object actorRouter = field(field(bus, "routeCenter"), "actorRouter");
        ((Map<String, SoftReference<?>>) field(actorRouter, "persistentModules")).get(CounterModule.class.getName()).clear();
        assertEquals("a1", bus.syncCallModuleByProtocol("module://counter?x=a", true));
        // A non-persistent call builds a new module each time, so its count starts again at 1.
        assertEquals("a1", bus.syncCallModuleByProtocol("module://counter?x=a", false));
        assertEquals("p1", bus.syncCallModuleByProtocol(new CountCall(), false));

        Result<String> result = new Result<>();
        bus.asyncCallModuleByProtocol("module://counter?x=b", result, false);
        waitFor(() -> result.result != null);
        assertEquals("b1", result.result);
    }

    @Test
    public void callsServicesSyncAsyncAndReportsUnknownService() throws Exception {
        bus.registerServiceSubscriber(new Services());
        assertEquals("echo hi", bus.syncCallService("echo", bundle("v", "hi")));

        Result<String> async = new Result<>();
        bus.asyncCallService("echo", bundle("v", "there"), async);
        Result<String> background = new Result<>();
        // This service runs in the background, so both results are awaited together.
        bus.callService("slowEcho", bundle("v", "bg"), background);
        waitFor(() -> async.result != null && background.result != null);
        assertEquals("echo there", async.result);
        assertEquals("slow bg", background.result);

        Result<String> unknown = new Result<>();
        bus.callService("nope", new Bundle(), unknown);
        // No waitFor is used here: the error is expected to be reported before callService
        // returns.
        assertTrue(unknown.error.getMessage().contains("nope"));
        assertThrows(FunctionCallException.class, () -> bus.syncCallService("nope", new Bundle()));
    }

    @Test
    public void sendsMessagesToIncludedOrNotExcludedPages() throws Exception {
        // A page registered for an activity class: the activity receives the page's messages.
        bus.registerOpenPageHandler("msgPage", MsgActivity.class.getName(), (group, request) -> { });
        ActivityController<MsgActivity> page = Robolectric.buildActivity(MsgActivity.class).create();
        MsgActivity activity = page.get();
        List<Intent> other = new ArrayList<>();
        bus.registerMessageHandler("other", other::add);

        Intent first = new Intent("first");
        bus.sendMessage("msgPage", first);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("first", activity.messages.get(0).getAction());
        assertTrue(other.isEmpty());

        // This overload sends to every receiver except the listed pages. The activity keeps one
        // message while "other" gets "second".
        bus.sendMessage(new Intent("second"), new String[]{"msgPage"});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.messages.size());
        assertEquals("second", other.get(0).getAction());

        List<Object> callback = new ArrayList<>();
        // The callback is given the activity instances that took the message, then the Intent.
        // "other" is listed but its size stays 1, so it does not receive this send.
        bus.sendMessage(new String[]{"msgPage", "other"}, new Intent("third"), (activities, data) -> {
            callback.addAll(activities);
            callback.add(data.getAction());
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(activity, "third"), callback);
        assertEquals(1, other.size());

        // A second instance of the page is opened, then the first closes: the second keeps the name.
        MsgActivity second = Robolectric.buildActivity(MsgActivity.class).create().get();
        page.destroy();
        callback.clear();
        bus.sendMessage("msgPage", new Intent("fourth"));
        bus.sendMessage("msgPage", new Intent("fifth"), (activities, data) -> callback.addAll(activities));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("fourth", second.messages.get(0).getAction());
        assertEquals(List.of(second), callback);
    }

    @Test
    public void loadsLocalMapAndLooksUpRoutes() {
        // Lookups work in both directions: from url to page name, and from page name to url.
        assertEquals("order", bus.getPageRouteItem("https://h5.example/order").pageName);
        assertEquals("https://h5.example/order", bus.getPageRouteItem("order").url);
        assertEquals("userActor", bus.getNativeFunctionItem("user").target);
        assertEquals("https://api.example/weather", bus.getNetworkDataItem("weather").url);
        assertNull(bus.getPageRouteItem("absent"));
        // "weather" is network data, not a native function, so this lookup is null.
        assertNull(bus.getNativeFunctionItem("weather"));
    }

    @Test
    public void fetchesServerMapEncryptedAndLoadsItBack() throws Exception {
        // First a longer map saved plain (no key yet), then a shorter one encrypted over it.
        serverMap = "{\"page\":[{\"name\":\"old\",\"url\":\"https://h5.example/" + "x".repeat(400) + "\"}]}";
        bus.updateRouteTable();
        waitFor(() -> bus.getPageRouteItem("old") != null);

        Bundle metaData = new Bundle();
        metaData.putString("route_key", "s3cr3t-route-key");
        // Puts the key into the package's meta-data under "route_key", so the next save of the
        // server map is encrypted with it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        serverMap = "{\"page\":[{\"name\":\"cart\",\"url\":\"https://h5.example/cart\"}],"
                + "\"service\":[{\"name\":\"remote\",\"target\":\"remoteActor\"}]}";
        bus.updateRouteTable();
        waitFor(() -> bus.getNativeFunctionItem("remote") != null);
        assertEquals("cart", bus.getPageRouteItem("https://h5.example/cart").pageName);
        File file = new File(app.getFilesDir(), "route/server_map.map");
        String onDisk = new String(Files.readAllBytes(file.toPath()));
        // Neither the new service name nor the old padding appears in the file. This shows the
        // shorter encrypted content replaced the longer plain content without leaving an old tail
        // behind.
        assertFalse(onDisk.contains("remote"));
        assertFalse(onDisk.contains("xxx"));

        // Loaded back from the file when the bus starts again.
        bus.destroyBus();
        assertNull(bus.getNativeFunctionItem("remote"));
        bus.initBus(new BoostBusConfig(app).setKeyName("route_key"));
        waitFor(() -> bus.getNativeFunctionItem("remote") != null);
    }

    @Test
    public void paramsParserRejectsMalformedJson() throws Exception {
        // An empty string gives an empty Bundle. A truncated object and a top-level array both
        // throw ParamsParseException.
        assertArrayEquals(new String[0], ParamsParser.parse("").keySet().toArray());
        assertThrows(ParamsParseException.class, () -> ParamsParser.parse("{\"id\":"));
        assertThrows(ParamsParseException.class, () -> ParamsParser.parse("[1,2]"));
    }
}
