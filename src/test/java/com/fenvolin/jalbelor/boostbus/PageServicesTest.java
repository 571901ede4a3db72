/*
 * Checks the page and page-action services against real activities. The first test opens OrderPage
 * through boostbus, builds OrderActivity from the intent that was started, then starts
 * LaterActivity on top. It then checks the top page, alias lookups, popping back to an alias and
 * foreground state as the pages stop. The second test registers, removes and queries actions per
 * page alias.
 */
package com.fenvolin.jalbelor.boostbus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fenvolin.jalbelor.boostbus.api.IPageActionService;
import com.fenvolin.jalbelor.boostbus.api.IPageService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PageServicesTest extends ModuleTest {

    @Test
    public void pageStackFollowsOpenPages() throws Exception {
        IPageService pages = service("page_service");
        boostbus.openPage(main, "OrderPage");
        // Building from the routed intent gives OrderActivity the extras the module put in when
        // opening OrderPage.
        ActivityController<OrderActivity> order = Robolectric.buildActivity(OrderActivity.class, nextStarted()).setup();
        ActivityController<LaterActivity> later = Robolectric.buildActivity(LaterActivity.class).setup();

        // LaterActivity was set up last, so it is the top page.
        assertSame(later.get(), pages.getTopActivity());
        assertTrue(pages.isAppOnForeground());
        // Only OrderPage was opened, yet OrderList is found: both aliases belong to OrderActivity,
        // which is open.
        assertTrue(pages.findPage("OrderList"));
        assertFalse(pages.findPage("Refund"));
        assertArrayEquals(new String[]{"OrderPage", "OrderList"}, pages.getAliasNames(OrderActivity.class));

        assertFalse(pages.popActivity("Refund", null));
        // Popping to OrderPage finishes the page above it, so LaterActivity finishes and
        // OrderActivity is on top again.
        assertTrue(pages.popActivity("OrderPage", null));
        assertTrue(later.get().isFinishing());
        assertSame(order.get(), pages.getTopActivity());

        later.pause().stop().destroy();
        // OrderActivity is only stopped, not destroyed, and the app already counts as background.
        order.pause().stop();
        assertFalse(pages.isAppOnForeground());
    }

    @Test
    public void pageActionsPerPage() {
        IPageActionService actions = service("page_action_service");
        // The list holds an empty entry and pay twice; the test only relies on pay being present
        // afterwards.
        actions.addPageActions("OrderPage", Arrays.asList("pay", "", "refund", "pay"));
        actions.addPageAction("OrderPage", "ship");
        actions.removePageAction("OrderPage", "refund");
        assertTrue(actions.hasPageAction("OrderPage", "ship"));
        assertFalse(actions.hasPageAction("OrderPage", "refund"));
        assertTrue(actions.isActionExists("pay"));
        // Removing every action of OrderPage also clears pay from isActionExists, which does not
        // take a page.
        actions.removePageActions("OrderPage");
        assertFalse(actions.isActionExists("pay"));
    }
}
