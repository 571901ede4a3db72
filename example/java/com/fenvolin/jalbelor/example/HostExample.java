package com.fenvolin.jalbelor.example;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.fenvolin.jalbelor.boostbus.application.BoostbusApplication;
import com.fenvolin.lib.appconfig.AppConfigAgent;
import com.qualator.boostbus.BoostBus;
import com.qualator.framework.bundle.BundleManager;
import com.qualator.framework.bundle.PluginInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.TreeSet;

/**
 * The module's start, under Robolectric (Android's host here): the framework stand-in loads the
 * module as a plug-in, then the host's main page uses it. Run: mvn -q test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void start() throws Exception {
        // Android has started the host's application (HostApplication, named by the manifest).
        Application app = RuntimeEnvironment.getApplication();
        AppConfigAgent.setConfig("{\"webview\":{\"safe_hosts\":[\"shop.example\"]}}");
        // Static state outlives one Robolectric test in a Maven run: start the router afresh.
        Field hasInit = Class.forName("com.fenvolin.lib.router.RouteCenter").getDeclaredField("hasInit");
        hasInit.setAccessible(true);
        hasInit.set(null, false);
        HostMainActivity.printed.clear();

        // The framework loads the module from its archive (it holds kdrouter/kdrouter_boostbus.json),
        // runs its init tasks and reports all bundles installed, which runs KDRouterInitTask.
        BundleManager bundles = BundleManager.getInstance(app);
        String archive = new File("target/resources.ap_").getAbsolutePath();
        bundles.installBundle(new PluginInfo("com.fenvolin.jalbelor.boostbus", archive, true), new BoostbusApplication());
        bundles.allBundlesInstalled();

        ActivityController<HostMainActivity> main = Robolectric.buildActivity(HostMainActivity.class).setup();
        ActivityController<GoodsPage> goods = null;
        try {
            main.get().openGoodsPage();
            goods = Robolectric.buildActivity(GoodsPage.class, started(main.get())).setup();
            main.get().openWebPage();
            started(main.get());
            main.get().callPriceService();
            main.get().messageGoodsPage();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // The host closes its pages and the module's bus.
            if (goods != null) {
                goods.pause().stop().destroy();
            }
            main.pause().stop().destroy();
            BoostBus.getInstance().destroyBus();
            AppConfigAgent.setConfig(null);
        }
        assertEquals(List.of(
                "opened GoodsPage: PAGE_ALIAS=goods goodsId=42",
                "opened HostPage: PAGE_ALIAS=webView url=https://m.shop.example/item?id=42",
                "bridge cb1 ok {\"goodsId\":\"42\",\"price\":\"9.90\"}",
                "GoodsPage got message refresh",
                "message ping reached GoodsPage"), HostMainActivity.printed);
    }

    /** The page the main page started: KDRouter routes on its executor, then on the main looper. */
    private static Intent started(HostMainActivity main) throws InterruptedException {
        for (int i = 0; i < 500 && shadowOf(main).peekNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        Intent page = shadowOf(main).getNextStartedActivity();
        StringBuilder line = new StringBuilder("opened " + page.getComponent().getClassName().replaceAll(".*\\.", "") + ":");
        for (String key : new TreeSet<>(page.getExtras().keySet())) {
            line.append(' ').append(key).append('=').append(page.getExtras().get(key));
        }
        HostMainActivity.print(line.toString());
        return page;
    }
}
