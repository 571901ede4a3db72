/*
 * Tests the router library directly. Each test starts from a fresh init with the TABLE manifest
 * plus one route added in code, a SameThread executor so that dispatch finishes inside action, and
 * a launcher activity whose shadow records what was started. Rec records per-route callback events
 * and Report records router-level reports, so tests assert the exact order of found, called,
 * result, interrupt, undefined and exception. The first tests cover entry points, activity and
 * service routes, URIs, providers and interceptors. The Rules tests cover scheme priority, direct
 * mode, anims, fragment fallback, handler failure and service threading. reset runs both before
 * and after each test, because init state is static.
 */
package com.fenvolin.lib.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.fenvolin.lib.router.callback.CallbackWrapper;
import com.fenvolin.lib.router.callback.IRouteResultCallback;
import com.fenvolin.lib.router.handle.DefaultRouteHandler;
import com.fenvolin.lib.router.interceptor.IRouteInterceptor;
import com.fenvolin.lib.router.route.ComponentActivity;
import com.fenvolin.lib.router.route.Route;
import com.fenvolin.lib.router.service.IRouteService;
import com.fenvolin.lib.router.uri.IRouterUriParser;
import com.fenvolin.lib.router.utils.RouterReport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The router's jobs through KDRouter, then the dispatch rules they rest on. The route table registers
 * the classes below; scheme priority is app, then web (web has its own handler).
 */
@RunWith(RobolectricTestRunner.class)
public class KDRouterTest {

    /**
     * Single quotes become double quotes and each $ becomes this class's name plus $, so $Target
     * names KDRouterTest$Target. dual has both an app and a web route; broken names a class that
     * does not exist; uiEcho is flagged mainThread. one and single are two names of one singleton
     * provider, and fresh carries tag t. Under interceptor, the empty key holds the global
     * StopGlobal and guarded holds StopAll. Schemes written as Web and Demo still match lower- or
     * upper-case uses, as the tests show.
     */
    static final String TABLE = ("{'handle':[{'className':'$WebHandler','scheme':['Web']}],"
            + "'activity':{'page':[{'className':'$Target','scheme':'app'}],"
            + "'dual':[{'className':'$Target','scheme':'app'},{'className':'$WebPage','scheme':'web'}],"
            + "'guarded':[{'className':'$Target','scheme':'app'}],"
            + "'broken':[{'className':'$Missing','scheme':'app'}]},"
            + "'service':{'echo':[{'className':'$Echo','scheme':'app'}],"
            + "'uiEcho':[{'className':'$Echo','scheme':'app','mainThread':true}]},"
            + "'provider':[{'name':['one','single'],'tag':'','className':'$Thing','singleton':true},"
            + "{'name':['fresh'],'tag':'t','className':'$Part'},{'name':['blocked'],'tag':'','className':'$Part'}],"
            + "'interceptor':{'':{'10':'$StopGlobal'},'guarded':{'1':'$StopAll'}},"
            + "'uri_parser':[{'className':'$Parser','scheme':['Demo']}]}")
            .replace('\'', '"').replace("$", KDRouterTest.class.getName() + "$");

    /**
     * Created fresh in setUp, so each test sees only its own reports.
     */
    Report report;
    Rec rec;
    /**
     * Activity that every open() dispatches from; its shadow captures the starts.
     */
    Activity launcher;

    @Before
    public void setUp() {
        // Clears static router state a previous test may have left, since hasInit outlives test
        // instances.
        reset();
        // asked is static, so it is emptied for each test.
        WebHandler.asked.clear();
        report = new Report();
        rec = new Rec();
        // The inline executor lets tests assert right after action returns, without waiting.
        init(new SameThread());
        launcher = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void reset() {
        // hasInit is reachable because this test shares the router's package; clearing it allows
        // init to run again.
        RouteCenter.hasInit = false;
        // Detaching leaves no router, so the entry points throw until the next init.
        KDRouter.attach(null);
    }

    private void init(ThreadPoolExecutor executor) {
        // The order app then web decides which scheme's handler is tried first for a route that
        // has both.
        KDRouter.init(KDRouterConfig.newBuilder(RuntimeEnvironment.getApplication())
                .setSchemePriority("app", "web")
                .setExecutor(executor)
                .setRouterReport(report)
                .setOnRouteRegister((application, manifest) -> {
                    // Routes from the JSON table go in first; then one route is added by hand
                    // under the upper-case scheme APP, which still opens like an app route.
                    manifest.addAll(JSON.parseObject(TABLE));
                    manifest.add("added", "APP", new ComponentActivity(Target.class.getName(), "APP"));
                })
                .build());
    }

    /** Dispatches from the launcher activity; returns what it started, or null. */
    private IntentForResult open(RouteIntent intent) {
        // Every open reports to the current rec.
        KDRouter.action(launcher, intent.setCallback(rec));
        // Consumes the start and returns null when the route started nothing.
        return shadowOf(launcher).getNextStartedActivityForResult();
    }

    /**
     * Only for routes that did start something; a null argument throws here.
     */
    private static String target(IntentForResult started) {
        return started.intent.getComponent().getClassName();
    }

    @Test
    public void initAttachesRouterOnceAndEntryPointsThrowBefore() {
        // setUp already ran init, so it is undone to test the uninitialised entry points.
        reset();
        assertThrows(RuntimeException.class, () -> KDRouter.activity("page"));
        assertThrows(RuntimeException.class, () -> KDRouter.service("echo"));
        assertThrows(RuntimeException.class, () -> KDRouter.uri("demo://page"));
        init(new SameThread());
        assertNotNull(KDRouter.activity("page"));

        // A second init while hasInit is set throws and reports init_repeat through
        // onReportMessage.
        assertThrows(RuntimeException.class, () -> init(new SameThread()));
        assertTrue(report.events.contains("init_repeat"));
    }

    @Test
    public void routeAddedOneByOneBesideTheTableOpens() {
        IntentForResult started = open(KDRouter.activity("added"));
        assertEquals(Target.class.getName(), target(started));
        // An activity route reports found and then called, with no result.
        assertEquals(Arrays.asList("found", "called"), rec.events);
    }

    @Test
    public void activityRouteStartsWithExtrasFlagsAndRequestCode() {
        IntentForResult started = open(KDRouter.activity("page").putExtra("k", "v")
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).setRequestCode(7));
        assertEquals(Target.class.getName(), target(started));
        assertEquals("v", started.intent.getStringExtra("k"));
        // Exactly CLEAR_TOP: starting from an activity adds no flags of its own, unlike the
        // fragment fallback below, which adds NEW_TASK.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, started.intent.getFlags());
        assertEquals(7, started.requestCode);
        assertEquals(Arrays.asList("found", "called"), rec.events);
        // The report sees the same events as the route's callback.
        assertEquals(Arrays.asList("found", "called"), report.events);
    }

    @Test
    public void serviceRouteAnswersThroughResultCallback() {
        KDRouter.service("echo").putExtra("msg", "hi").setCallback(rec).action(launcher);
        // result comes before called because Echo answers inside process, and SameThread runs it
        // within the dispatch.
        assertEquals(Arrays.asList("found", "result", "called"), rec.events);
        assertEquals(IRouteResultCallback.RESULT_OK, rec.code);
        assertEquals("hi", rec.data.getString("echo"));
    }

    @Test
    public void uriGoesThroughItsSchemeParserElse404() {
        // DEMO matches the parser registered for Demo, so schemes match regardless of case; the
        // host becomes the route name.
        RouteIntent parsed = KDRouter.uri("DEMO://page?q=1");
        assertEquals("page", parsed.getRouteName());
        IntentForResult started = open(parsed);
        assertEquals(Target.class.getName(), target(started));
        // Parser moved q from the URI query into the extra.
        assertEquals("1", started.intent.getStringExtra("q"));

        // With no host, Parser returns null and the router substitutes 404-not-found.
        assertEquals("404-not-found", KDRouter.uri("demo://").getRouteName());
        // No parser exists for none, so the result is 404-not-found and a uri_fail report.
        RouteIntent unknown = KDRouter.uri("none://page");
        assertEquals("404-not-found", unknown.getRouteName());
        assertTrue(report.events.contains("uri_fail"));
        rec.events.clear();
        // Dispatching a 404 intent gives only undefined.
        assertNull(open(unknown));
        assertEquals(Collections.singletonList("undefined"), rec.events);
    }

    @Test
    public void providersBySingletonAndTag() {
        Thing one = KDRouter.obtainProvider("one");
        assertNotNull(one);
        // single is another name of the same singleton provider, so the same instance comes back.
        assertSame(one, KDRouter.obtainProvider("single"));
        Part fresh = KDRouter.obtainProvider("fresh", "t");
        assertNotNull(fresh);
        // fresh is not a singleton, so each call builds a new Part.
        assertNotSame(fresh, KDRouter.obtainProvider("fresh", "t"));
        // fresh is registered with tag t, so asking without that tag finds nothing.
        assertNull(KDRouter.obtainProvider("fresh"));
        assertNull(KDRouter.obtainProvider("nothing"));
    }

    @Test
    public void globalAndRouteInterceptorsStopRoutesAndProviders() {
        // StopAll is guarded's own interceptor: the route is found, then interrupted, and nothing
        // starts.
        assertNull(open(KDRouter.activity("guarded")));
        assertEquals(Arrays.asList("found", "interrupt"), rec.events);

        rec = new Rec();
        // page has no interceptor of its own; the global StopGlobal stops it because of the stop
        // extra.
        assertNull(open(KDRouter.activity("page").putExtra("stop", "yes")));
        assertEquals(Arrays.asList("found", "interrupt"), rec.events);

        // StopGlobal's name overload blocks the provider blocked, which is reported as
        // provider_interrupt.
        assertNull(KDRouter.obtainProvider("blocked"));
        assertTrue(report.events.contains("provider_interrupt"));
    }

    // an unknown route
    @Test
    public void undefinedRouteCallsOnUndefinedOnly() {
        // An unknown name is never found, so undefined is the only event on both rec and report.
        assertNull(open(KDRouter.activity("nowhere")));
        assertEquals(Collections.singletonList("undefined"), rec.events);
        assertEquals(Collections.singletonList("undefined"), report.events);
    }

    // Rules: scheme priority, skipped schemes and a scheme handler that declines
    @Test
    public void schemePriorityHandlersAndSkippedSchemes() {
        // app comes first but has no handler of its own; web's handler takes the route
        assertEquals(WebPage.class.getName(), target(open(KDRouter.activity("dual"))));
        // Only the web handler was asked, and it was given the route name.
        assertEquals(Collections.singletonList("dual"), WebHandler.asked);
        // web's handler declines: the first scheme's route goes to the default handler
        assertEquals(Target.class.getName(), target(open(KDRouter.activity("dual").putExtra("decline", "y"))));
        // web skipped: its handler is never asked
        WebHandler.asked.clear();
        // skipSchemes takes web out of the lookup, so its handler is not consulted at all.
        assertEquals(Target.class.getName(), target(open(KDRouter.activity("dual").skipSchemes("web"))));
        assertTrue(WebHandler.asked.isEmpty());
    }

    // Rules: direct mode looks at the intent's own scheme only
    @Test
    public void directModeUsesOnlyItsOwnScheme() {
        // Direct mode on app opens app's route without asking the web handler.
        assertEquals(Target.class.getName(), target(open(KDRouter.activity("dual", "app", true))));
        assertTrue(WebHandler.asked.isEmpty());
        // its scheme's handler declining leaves the route to the default handler
        assertEquals(WebPage.class.getName(),
                target(open(KDRouter.activity("dual", "WEB", true).putExtra("decline", "y"))));
        rec.events.clear();
        // page has only an app route, so direct mode with web, or with no scheme, finds nothing
        // and reports undefined.
        assertNull(open(KDRouter.activity("page", "web", true)));
        assertNull(open(KDRouter.activity("page", null, true)));
        assertEquals(Arrays.asList("undefined", "undefined"), rec.events);
    }

    // Rules: transition anims and finishing the launcher after the start
    @Test
    public void animsAndPendingFinishApplyToTheLauncher() {
        // Anim ids 1 and 2 become the launcher's pending transition; without setPendingFinish the
        // launcher keeps running.
        assertNotNull(open(KDRouter.activity("page").setAnim(1, 2)));
        assertEquals(1, shadowOf(launcher).getPendingTransitionEnterAnimationResourceId());
        assertEquals(2, shadowOf(launcher).getPendingTransitionExitAnimationResourceId());
        assertFalse(launcher.isFinishing());
        assertNotNull(open(KDRouter.activity("page").setPendingFinish(true)));
        // setPendingFinish finishes the launcher after the start.
        assertTrue(launcher.isFinishing());
    }

    // Rules: a fragment detached after its context was read falls back to the application, in a new task
    @Test
    public void detachedFragmentStartFallsBackToApplication() {
        // This fragment is never added to an activity; getContext still returns launcher, so the
        // start has to fall back to the application.
        Fragment detached = new Fragment() {
            @Override
            public Context getContext() {
                return launcher;
            }
        };
        KDRouter.action(detached, KDRouter.activity("page").setCallback(rec));
        // The start appears on the application's shadow, not on the launcher's.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Target.class.getName(), started.getComponent().getClassName());
        // NEW_TASK is set because the start comes from the application context rather than an
        // activity.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    // Rules: a handler failure reaches onException and the report, and nothing is started
    @Test
    public void missingRouteClassEndsInOnException() {
        // broken's class does not exist: found, then exception with ClassNotFoundException, and no
        // start.
        assertNull(open(KDRouter.activity("broken")));
        assertEquals(Arrays.asList("found", "exception"), rec.events);
        assertTrue(rec.error instanceof ClassNotFoundException);
        assertEquals(Arrays.asList("found", "exception"), report.events);
    }

    // Rules: a service runs on the executor unless its route says mainThread
    @Test
    public void serviceThreadFollowsMainThreadFlag() throws Exception {
        // setUp initialised the router with SameThread; re-init with a real one-thread pool whose
        // thread is named router-test.
        reset();
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), r -> new Thread(r, "router-test"));
        try {
            init(executor);
            // Counts down once for each of the two results.
            CountDownLatch done = new CountDownLatch(2);
            Rec worker = new Rec(done);
            Rec ui = new Rec(done);
            KDRouter.service("echo").setCallback(worker).action(RuntimeEnvironment.getApplication());
            KDRouter.service("uiEcho").setCallback(ui).action(RuntimeEnvironment.getApplication());
            // Idles the main looper between short waits so the mainThread service can run; gives
            // up after about 5 seconds.
            for (int i = 0; i < 500 && done.getCount() > 0; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                done.await(10, TimeUnit.MILLISECONDS);
            }
            // echo ran on the pool's thread and uiEcho on the main looper's thread.
            assertEquals("router-test", worker.data.getString("thread"));
            assertEquals(Looper.getMainLooper().getThread().getName(), ui.data.getString("thread"));
        } finally {
            // Stops the pool's thread even when an assertion fails.
            executor.shutdownNow();
        }
    }

    /** Runs every task on the calling thread, so dispatch finishes inside action(..). */
    static class SameThread extends ThreadPoolExecutor {
        SameThread() {
            // The pool sizes only satisfy the superclass constructor; execute below runs each task
            // inline.
            super(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        }

        @Override
        public void execute(Runnable command) {
            // Runs on the caller's thread, so callbacks fire before action returns.
            command.run();
        }
    }

    public static class Rec extends CallbackWrapper {
        /**
         * Synchronized because the threading test writes to it from both the worker and the main
         * thread.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<>());
        /**
         * Null except in the threading test, which waits on it.
         */
        final CountDownLatch done;
        /**
         * Code and data of the last result; error holds the last exception.
         */
        int code;
        Bundle data;
        Exception error;

        Rec() {
            this(null);
        }

        Rec(CountDownLatch done) {
            this.done = done;
        }

        @Override
        public void onFound(RouteIntent routeIntent) {
            events.add("found");
        }

        @Override
        public void onCalled(RouteIntent routeIntent) {
            events.add("called");
        }

        @Override
        public void onUndefined(RouteIntent routeIntent) {
            events.add("undefined");
        }

        @Override
        public void onInterrupt(RouteIntent routeIntent) {
            events.add("interrupt");
        }

        @Override
        public void onException(RouteIntent routeIntent, Exception e) {
            events.add("exception");
            error = e;
        }

        @Override
        public void onResult(RouteIntent routeIntent, int resultCode, Bundle data) {
            events.add("result");
            code = resultCode;
            this.data = data;
            // Counts down only when a latch was given.
            if (done != null) {
                done.countDown();
            }
        }
    }

    public static class Report extends RouterReport {
        final List<String> events = new ArrayList<>();

        @Override
        public void onFound(RouteIntent routeIntent) {
            events.add("found");
        }

        @Override
        public void onCalled(RouteIntent routeIntent) {
            events.add("called");
        }

        @Override
        public void onUndefined(RouteIntent routeIntent) {
            events.add("undefined");
        }

        @Override
        public void onException(RouteIntent routeIntent, Exception exception) {
            events.add("exception");
        }

        @Override
        public void onURIParseFail(Uri uri) {
            events.add("uri_fail");
        }

        @Override
        public void onReportMessage(String key, String msg) {
            // Records the report key, such as init_repeat.
            events.add(key);
        }

        @Override
        public void onInterruptProvider(String key, String msg) {
            events.add("provider_interrupt");
        }
    }

    public static class Target extends Activity {
    }

    public static class WebPage extends Activity {
    }

    public static class Thing {
    }

    public static class Part {
    }

    public static class Echo implements IRouteService {
        @Override
        public void process(Context context, RouteIntent intent, IRouteResultCallback callback) {
            Bundle data = new Bundle();
            // Echoes the msg extra back and records the thread name, which the threading test
            // checks.
            data.putString("echo", intent.getStringExtra("msg"));
            data.putString("thread", Thread.currentThread().getName());
            callback.onResult(intent, IRouteResultCallback.RESULT_OK, data);
        }
    }

    /** demo://NAME?q=V opens activity NAME with extra q; no host, no route. */
    public static class Parser implements IRouterUriParser {
        @Override
        public RouteIntent parse(Uri uri) {
            // The host is the route name; a null or empty host returns null, which KDRouter turns
            // into 404-not-found.
            String name = uri.getHost();
            return name == null || name.isEmpty() ? null : KDRouter.activity(name).putExtra("q", uri.getQueryParameter("q"));
        }
    }

    /** Handler of the web scheme; declines an intent carrying "decline". */
    public static class WebHandler extends DefaultRouteHandler {
        /**
         * Static and shared, because the router creates the handler itself; setUp clears it.
         */
        static final List<String> asked = new ArrayList<>();

        @Override
        public boolean onInterceptHandle(RouteIntent routeIntent, Route route) {
            asked.add(routeIntent.getRouteName());
            // True keeps the intent for this handler. False, when no web route exists or decline
            // is set, leaves the intent to the default handler.
            return route != null && routeIntent.getStringExtra("decline") == null;
        }
    }

    /** Global: stops an intent carrying "stop", and the provider "blocked". */
    public static class StopGlobal implements IRouteInterceptor {
        @Override
        public boolean onIntercept(String name, String tag) {
            // Provider overload: only blocked is stopped.
            return "blocked".equals(name);
        }

        @Override
        public boolean onIntercept(Context context, RouteIntent routeIntent) {
            // Route overload: any intent carrying stop is stopped.
            return routeIntent.getStringExtra("stop") != null;
        }
    }

    /**
     * Registered on guarded only; it stops every route and provider it is asked about.
     */
    public static class StopAll implements IRouteInterceptor {
        @Override
        public boolean onIntercept(String name, String tag) {
            return true;
        }

        @Override
        public boolean onIntercept(Context context, RouteIntent routeIntent) {
            return true;
        }
    }
}
