/*
 * Exercises the boostbus service under Robolectric: opening pages by alias, for a result and from
 * a fragment, bridge callbacks keyed by callback id, bridge service calls, and messages to open
 * pages. A page's reply is faked as a local broadcast that carries the callback id taken from the
 * started page's intent. Answers records each callback as one text line, so each test compares the
 * exact sequence of answers.
 */
package com.fenvolin.jalbelor.boostbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenvolin.jalbelor.boostbus.api.IBoostbusService;
import com.qualator.boostbus.annotation.ServiceAlias;
import com.qualator.boostbus.routecenter.IActivityMsgCallback;
import com.qualator.framework.service.ILocalService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BoostbusServiceTest extends ModuleTest {

    /** Records every answer as one line. */
    static class Answers extends IBoostbusService.DefaultOpenPageCallback implements IBoostbusService.JSBridgePageCallback {
        /**
         * Entries keep arrival order and tests compare the whole list, so an extra or missing
         * callback fails.
         */
        final List<String> got = new ArrayList<>();

        /**
         * Plain callbacks record the extra "v"; the id-taking ones prefix the callback id, and
         * errors keep only the code, not the message.
         */
        @Override public void onSuccess(Intent data) { got.add("ok " + data.getStringExtra("v")); }
        @Override public void onCancel() { got.add("cancel"); }
        @Override public void onError(int code, String msg) { got.add("error " + code); }
        @Override public void onCancel(String id) { got.add(id + " cancel"); }
        @Override public void onError(String id, int code, String msg) { got.add(id + " error " + code); }
        @Override public void onSuccess(String id, String result) { got.add(id + " ok " + result); }
    }

    /**
     * Its alias "echo" is the protocol name the bridge test calls; the result is "echo " followed
     * by the text param.
     */
    public static class EchoService implements ILocalService {
        @ServiceAlias(name = "echo")
        public String echo(Bundle params) {
            return "echo " + params.getString("text");
        }
    }

    private void answer(String action, Intent page, Intent result) throws InterruptedException {
        // The callback id is copied from the started page's intent, which is how the reply is
        // matched to its request.
        Intent answer = new Intent(action).putExtra(IBoostbusService.KEY_CALLBACK_ID, page.getStringExtra(IBoostbusService.KEY_CALLBACK_ID));
        LocalBroadcastManager.getInstance(app).sendBroadcast(answer.putExtra(IBoostbusService.KEY_RESULT, result));
        // Local broadcasts are delivered on the main looper, so idling here lets the callback run
        // before the caller asserts.
        idle();
    }

    @Test
    public void opensPageByAliasThroughKDRouter() throws Exception {
        Bundle extras = new Bundle();
        extras.putInt("id", 7);
        boostbus.openPage(main, "OrderPage", extras);
        Intent started = nextStarted();
        // The alias resolves to OrderActivity, and the extras arrive as given: id 7, plus
        // PAGE_ALIAS set to the name asked for.
        assertEquals(OrderActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(7, started.getIntExtra("id", 0));
        assertEquals("OrderPage", started.getStringExtra("PAGE_ALIAS"));
        assertFalse(started.hasExtra("KEY_REQUEST_CODE")); // only the BoostBus fallback adds it
    }

    @Test
    public void opensPageKDRouterDoesNotKnowThroughBoostBus() throws Exception {
        ActivityInfo later = new ActivityInfo();
        later.name = LaterActivity.class.getName();
        later.metaData = new Bundle();
        later.metaData.putString("PAGE_ALIAS", "LaterPage");
        // Registers LaterActivity by its PAGE_ALIAS meta-data, as an activity read from the
        // manifest would be; without it the name is unknown.
        boostbus.registerOpenPageHandler(app, new ActivityInfo[]{later});

        boostbus.openPage(main, "LaterPage", new Bundle(), Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Intent started = nextStarted();
        assertEquals(LaterActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("LaterPage", started.getStringExtra("PAGE_ALIAS"));
        // The flags are compared whole, so any other flag added on the way would fail this.
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP, started.getFlags());
    }

    @Test
    public void openPageForResultAnswersByBroadcast() throws Exception {
        Answers answers = new Answers();
        boostbus.openPageForResult(main, "OrderPage", answers);
        answer(IBoostbusService.ACTION_RESULT_OK, nextStarted(), new Intent().putExtra("v", "paid"));
        boostbus.openPageForResult(main, "OrderList", answers);
        Intent page = nextStarted();
        // Traced: "OrderPage" answers OK with v "paid", giving "ok paid"; the second page answers
        // cancel, then OK, but only "cancel" is recorded, so each request is answered at most
        // once.
        answer(IBoostbusService.ACTION_RESULT_CANCEL, page, null);
        answer(IBoostbusService.ACTION_RESULT_OK, page, null);
        assertEquals(List.of("ok paid", "cancel"), answers.got);
    }

    @Test
    public void opensPageFromFragmentForResult() throws Exception {
        Fragment fragment = new Fragment();
        main.getSupportFragmentManager().beginTransaction().add(fragment, "f").commitNow();
        boostbus.openPageFromFragment(fragment, "OrderPage", 9);
        ShadowActivity.IntentForResult started = await(shadowOf(main)::getNextStartedActivityForResult);
        assertEquals(OrderActivity.class.getName(), started.intent.getComponent().getClassName());
        // Only the low 16 bits are checked, since the request code seen by the activity may carry
        // more in its upper bits.
        assertEquals(9, started.requestCode & 0xffff);
    }

    @Test
    public void bridgeOpensPagesAndAnswersWithCallbackId() throws Exception {
        Answers answers = new Answers();
        boostbus.openPage(main, "OrderPage", new Bundle(), "cb1", answers);
        // The reply intent holds the result text under KEY_RESULT, and the bridge callback gets it
        // back as a string: "cb1 ok {\"paid\":true}".
        answer(IBoostbusService.ACTION_RESULT_OK, nextStarted(), new Intent().putExtra(IBoostbusService.KEY_RESULT, "{\"paid\":true}"));
        // No route knows "NoSuchPage", so cb2 is answered with ERROR_CODE_UNSUPPORT; await waits
        // until both answers have arrived.
        boostbus.openPage(main, "NoSuchPage", new Bundle(), "cb2", answers);
        await(() -> answers.got.size() == 2);
        assertEquals(List.of("cb1 ok {\"paid\":true}", "cb2 error " + IBoostbusService.ERROR_CODE_UNSUPPORT), answers.got);
    }

    @Test
    public void bridgeCallsRegisteredServices() {
        Answers answers = new Answers();
        boostbus.registerBridgeServiceSubscriber(new EchoService());
        Bundle params = new Bundle();
        params.putString("text", "hi");
        // The assertion follows without idle or await, so service calls answer before callService
        // returns.
        boostbus.callService("echo", params, "cb3", answers);
        // "nope" has no registered alias, so cb4 gets the unsupported error code.
        boostbus.callService("nope", params, "cb4", answers);
        assertEquals(List.of("cb3 ok echo hi", "cb4 error " + IBoostbusService.ERROR_CODE_UNSUPPORT), answers.got);
    }

    @Test
    public void sendsMessagesToOpenPages() throws Exception {
        boostbus.openPage(main, "OrderPage");
        // Builds and sets up the started OrderActivity so it is a live page that can receive
        // messages.
        OrderActivity order = Robolectric.buildActivity(OrderActivity.class, nextStarted()).setup().get();
        // Sent to "OrderList", yet OrderActivity gets it, so OrderActivity must answer to that
        // name as well.
        boostbus.sendMessageToPage("OrderList", new Intent("refresh"));
        idle();
        assertEquals("refresh", order.messages.get(0).getAction());

        List<Activity> reached = new ArrayList<>();
        IActivityMsgCallback callback = (activities, data) -> reached.addAll(activities);
        boostbus.sendMessageToPage(new String[]{"OrderPage"}, new Intent("again"), callback);
        // "again" is sent to OrderPage, while "bye" goes to every page except OrderPage and
        // OrderList, which leaves out the only open page; reached therefore ends with one entry,
        // the OrderActivity.
        boostbus.sendMessageToPage(new Intent("bye"), new String[]{"OrderPage", "OrderList"}, callback);
        idle();
        assertEquals(1, reached.size());
        assertSame(order, reached.get(0));
    }
}
