/*
 * Starts the router as the module does at host startup, then drives KDRouter end to end. setUp
 * clears RouteCenter.hasInit and the app config. It writes a zip archive holding a route table
 * under assets/kdrouter and a flutter table, creates KDRouterInitTask, installs the module's built
 * resources and that archive as bundles, and reports them installed. Each test then dispatches a
 * route and reads the started Intent from the application's shadow. Tests poll because dispatch
 * runs on the router's executor before reaching the main looper. They cover the route sources, web
 * and bridge URIs, result callbacks, config redirects and a confirm dialog for an unsafe URL.
 */
package com.fenvolin.jalbelor.boostbus.kdrouter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenvolin.jalbelor.boostbus.impl.PageStackManager;
import com.fenvolin.jalbelor.boostbus.init.KDRouterInitTask;
import com.fenvolin.jalbelor.boostbus.kdrouter.handler.DefaultHandler;
import com.fenvolin.jalbelor.framework.SharedStorage;
import com.fenvolin.lib.appconfig.AppConfigAgent;
import com.fenvolin.lib.router.KDRouter;
import com.fenvolin.lib.router.RouteCenter;
import com.fenvolin.lib.router.RouteIntent;
import com.fenvolin.lib.router.callback.IRouteResultCallback;
import com.fenvolin.lib.router.callback.RouteResultCallbackWrapper;
import com.fenvolin.lib.router.service.IRouteService;
import com.qualator.framework.Framework;
import com.qualator.framework.bundle.BundleManager;
import com.qualator.framework.bundle.PluginInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The module's routes as the host starts them: KDRouterInitTask over a bundle archive made here
 * (kdrouter_x.json, wds_route.json), the module's own archive (its kdrouter_boostbus.json) and the
 * PAGE_ALIAS meta-data of HostPage in the test manifest.
 */
@RunWith(RobolectricTestRunner.class)
public class RoutesTest {
    /**
     * Class name that the bundle routes point to and that the tests expect to see started.
     */
    private static final String PAGE = Page.class.getName();
    /**
     * Three activity names point to Page under the kdbridge scheme, and bundleService points to
     * Service. The tests show that RichFeedbackPage and WebViewExternalPage are opened by the
     * module in their own ways rather than as a plain start of Page.
     */
    private static final String BUNDLE_ROUTES = "{\"activity\":{"
            + "\"bundlePage\":[{\"className\":\"" + PAGE + "\",\"scheme\":\"kdbridge\"}],"
            + "\"RichFeedbackPage\":[{\"className\":\"" + PAGE + "\",\"scheme\":\"kdbridge\"}],"
            + "\"WebViewExternalPage\":[{\"className\":\"" + PAGE + "\",\"scheme\":\"kdbridge\"}]},"
            + "\"service\":{\"bundleService\":[{\"className\":\"" + Service.class.getName() + "\",\"scheme\":\"kdbridge\"}]}}";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;

    /**
     * Empty target page for the bundle's activity routes.
     */
    public static class Page extends Activity {
    }

    public static class Service implements IRouteService {
        /**
         * Volatile because process may run on a router executor thread while the test thread polls
         * the field.
         */
        static volatile RouteIntent called;

        @Override
        public void process(Context context, RouteIntent intent, IRouteResultCallback callback) {
            called = intent;
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // hasInit is static; clearing it lets this test's init run even though an earlier test
        // already initialised the router.
        Field hasInit = RouteCenter.class.getDeclaredField("hasInit");
        hasInit.setAccessible(true);
        hasInit.set(null, false);
        // Clears any config a previous test set, such as redirects or safe hosts; tearDown does
        // the same.
        AppConfigAgent.setConfig(null);
        // Clears the call record left by the previous test.
        Service.called = null;

        // The entry path follows the same kdrouter_<name>.json layout as the module's own table.
        File archive = tmp.newFile("x.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            zip.putNextEntry(new ZipEntry("assets/kdrouter/kdrouter_x.json"));
            zip.write(BUNDLE_ROUTES.getBytes("UTF-8"));
            zip.putNextEntry(new ZipEntry("assets/wds_route.json"));
            // The flutter table names a single page, flutterPage, which the init test expects to
            // open FlutterContainerActivity.
            zip.write("{\"flutterPage\":{\"downgradeUri\":\"\"}}".getBytes("UTF-8"));
        }
        // Created before any bundle installs; the routes the tests find come from the bundles
        // installed below.
        new KDRouterInitTask();
        BundleManager bundles = BundleManager.getInstance(app);
        // The path is relative to the working directory, so these tests need the module's build
        // output at target/resources.ap_.
        bundles.installBundle(new PluginInfo("boostbus", new File("target/resources.ap_").getAbsolutePath(), true), null);
        bundles.installBundle(new PluginInfo("x", archive.getPath(), true), null);
        // Reporting all bundles installed is what lets the routes from both archives become
        // reachable.
        bundles.allBundlesInstalled();
    }

    @After
    public void tearDown() {
        AppConfigAgent.setConfig(null);
    }

    /**
     * Checks before each idle and throws after 500 rounds of about 10 ms each. Unlike
     * ModuleTest.await, it fails on its own instead of returning null.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; !done.call(); i++) {
            if (i == 500) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The next activity started, once the router's executor and the main looper have run. */
    private Intent started() throws Exception {
        // Peeking does not consume, so the intent is taken only once it exists; each call then
        // yields the next start in order.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    private String open(RouteIntent intent) throws Exception {
        intent.action(app);
        // PAGE_ALIAS is the extra that tells which alias a started page was opened for.
        return started().getStringExtra("PAGE_ALIAS");
    }

    @Test
    public void initRegistersBundleAssetMetaDataAndFlutterTableRoutes() throws Exception {
        // Route from the archive's kdrouter asset.
        KDRouter.activity("bundlePage").action(app);
        assertEquals(PAGE, started().getComponent().getClassName());
        // Route from HostPage's PAGE_ALIAS meta-data.
        KDRouter.activity("hostPage").action(app);
        assertEquals(HostPage.class.getName(), started().getComponent().getClassName());
        // Route from the flutter table, which opens the flutter container.
        KDRouter.activity("flutterPage").action(app);
        assertEquals("com.fenvolin.jalbelor.flutter.FlutterContainerActivity", started().getComponent().getClassName());
        // A URI with no registered scheme parser yields the 404-not-found route.
        assertEquals("404-not-found", KDRouter.uri("nothing://x").getRouteName());
    }

    @Test
    public void httpUriOpensWebViewWithUrl() throws Exception {
        // shop.example is a safe host, and the test shows the m. subdomain is accepted too: the
        // URL opens straight in HostPage's webView alias, with no dialog.
        AppConfigAgent.setConfig("{\"webview\":{\"safe_hosts\":[\"shop.example\"]}}");
        KDRouter.uri("https://m.shop.example/a?b=1").action(app);
        Intent intent = started();
        assertEquals(HostPage.class.getName(), intent.getComponent().getClassName());
        assertEquals("webView", intent.getStringExtra("PAGE_ALIAS"));
        assertEquals("https://m.shop.example/a?b=1", intent.getStringExtra("url"));
    }

    @Test
    public void kdbridgeUrisOpenPageAndCallServiceWithParams() throws Exception {
        // param is URL-encoded JSON; each key becomes a string extra on the started intent.
        KDRouter.uri("kdbridge://page?identifier=bundlePage&param=" + android.net.Uri.encode("{\"a\":\"1\"}")).action(app);
        assertEquals("1", started().getStringExtra("a"));
        KDRouter.uri("kdbridge://service?identifier=bundleService&param=" + android.net.Uri.encode("{\"b\":\"2\"}")).action(app);
        // The service runs through the router's executor, so the test waits for it.
        await(() -> Service.called != null);
        assertEquals("2", Service.called.getStringExtra("b"));
    }

    @Test
    public void flutterAndWeexUris() throws Exception {
        // For flutter URIs, identifier becomes EXTRA_FLUTTER_ALIAS and the param JSON arrives as a
        // serializable map.
        KDRouter.uri("flutter://open?identifier=flutterPage&param=" + android.net.Uri.encode("{\"a\":\"1\"}")).action(app);
        Intent intent = started();
        assertEquals("flutterPage", intent.getStringExtra("EXTRA_FLUTTER_ALIAS"));
        assertEquals("1", ((Map<?, ?>) intent.getSerializableExtra("EXTRA_FLUTTER_ARGS")).get("a"));
        // Only parsed, never dispatched: the weex URI yields a route named by identifier, scheme
        // weex, and the param keys as extras.
        RouteIntent weex = KDRouter.uri("weex://open?identifier=weexPage&param=" + android.net.Uri.encode("{\"a\":\"1\"}"));
        assertEquals("weexPage", weex.getRouteName());
        assertEquals("weex", weex.getScheme());
        assertEquals("1", weex.getStringExtra("a"));
    }

    @Test
    public void pageResultReachesCallbackOnce() throws Exception {
        // calls[0] counts deliveries and calls[1] keeps the last result code; an array lets the
        // anonymous callback write to them.
        final int[] calls = new int[2];
        KDRouter.activity("bundlePage").setCallback(new RouteResultCallbackWrapper() {
            @Override
            public void onResult(RouteIntent routeIntent, int resultCode, Bundle data) {
                calls[0]++;
                calls[1] = resultCode;
            }
        }).action(app);
        // The callback id is copied from the started intent, so DefaultHandler can match the
        // broadcast to this route's callback.
        Intent result = new Intent(DefaultHandler.ACTION_ACTIVITY_CALLBACK)
                .putExtra(DefaultHandler.KEY_CALLBACK_ID, started().getStringExtra(DefaultHandler.KEY_CALLBACK_ID))
                .putExtra(DefaultHandler.KEY_CALLBACK_RESULT_CODE, Activity.RESULT_OK);
        LocalBroadcastManager.getInstance(app).sendBroadcast(result);
        // A second identical broadcast; the count of 1 below shows the callback is dropped after
        // its first delivery.
        LocalBroadcastManager.getInstance(app).sendBroadcast(result);
        // LocalBroadcastManager delivers on the main looper, so the looper is idled before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, calls[0]);
        assertEquals(Activity.RESULT_OK, calls[1]);
    }

    @Test
    public void feedbackOpensByAction() throws Exception {
        // RichFeedbackPage starts by intent action rather than by the Page class in the bundle
        // table, and it still passes extras through.
        KDRouter.activity("RichFeedbackPage").putExtra("k", "v").action(app);
        Intent intent = started();
        assertEquals("com.jalnelix.android.lib.feedback.page.feedback.FeedbackActivity", intent.getAction());
        assertEquals("v", intent.getStringExtra("k"));

        KDRouter.activity("RichFeedbackPage").action(app);
        intent = started();
        assertEquals("com.jalnelix.android.lib.feedback.page.feedback.FeedbackActivity", intent.getAction());
        // With no extras given, the started intent has no extras bundle at all.
        assertNull(intent.getExtras());
    }

    @Test
    public void redirectPlainAndByVersionDowngradeWhiteList() throws Exception {
        // A plain redirect maps bundlePage to a kdbridge URI for hostPage, so the started page
        // reports hostPage.
        AppConfigAgent.setConfig("{\"router\":{\"bundlePage\":\"kdbridge://page?identifier=hostPage\"}}");
        assertEquals("hostPage", open(KDRouter.activity("bundlePage")));

        // The downgrade key is the version name with dots turned into underscores, for example
        // 5.2.1 becomes 5_2_1.
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName.replace(".", "_");
        AppConfigAgent.setConfig("{\"router\":{\"downgrade\":{\"" + version + "\":{\"bundlePage\":"
                + "{\"url\":\"kdbridge://page?identifier=hostPage\",\"downgrade\":\"0\",\"shop_id\":[\"s1\"]}}}}}");
        // With shop id s1, which is in the entry's shop_id list, the redirect applies. With s2 it
        // does not, and bundlePage opens as itself.
        SharedStorage.getSharedStorage(SharedStorage.ModuleName.ACCOUNT).edit().putString("sp_key_unit_account_shopId", "s1").commit();
        assertEquals("hostPage", open(KDRouter.activity("bundlePage")));
        SharedStorage.getSharedStorage(SharedStorage.ModuleName.ACCOUNT).edit().putString("sp_key_unit_account_shopId", "s2").commit();
        assertEquals("bundlePage", open(KDRouter.activity("bundlePage")));
    }

    @Test
    public void unsafeUrlAsksBeforeExternalPage() throws Exception {
        // Unlike the other tests, this one registers a page service and starts a HostPage before
        // routing, giving the dialog below a page to show on.
        Framework.registerService("page_service", new PageStackManager());
        Robolectric.buildActivity(HostPage.class).setup();
        // other.example is not a safe host here, since setUp cleared the config, so the router
        // asks first.
        KDRouter.activity("webView").putExtra("url", "http://other.example/").action(app);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Nothing starts while the dialog is open.
        assertNull(shadowOf(app).peekNextStartedActivity());
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming opens the WebViewExternalPage alias with the URL unchanged.
        Intent intent = started();
        assertEquals("WebViewExternalPage", intent.getStringExtra("PAGE_ALIAS"));
        assertEquals("http://other.example/", intent.getStringExtra("url"));
    }
}
