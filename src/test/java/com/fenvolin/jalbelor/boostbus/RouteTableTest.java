/*
 * Gives the module a route table with four file entries and checks that the table load at startup
 * keeps only the entry that fits this host's version, SDK level and channel. It also checks that
 * RouteTableDownloader compares version strings part by part as numbers.
 */
package com.fenvolin.jalbelor.boostbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenvolin.jalbelor.boostbus.update.RouteTableDownloader;
import com.qualator.boostbus.BoostBus;
import com.qualator.boostbus.routecenter.PageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The host is version 5.2.1 on SDK 35, channel test_channel (test manifest). */
@RunWith(RobolectricTestRunner.class)
public class RouteTableTest extends ModuleTest {

    @Override
    String config() {
        // Each entry but the last is excluded by one rule: old's max_version 5.2.0 is below 5.2.1;
        // newSdk needs SDK 36 on SDK 35; listed's white_list lacks test_channel. The last entry
        // passes because 5.0 ≤ 5.2.1 ≤ 6.0 and test_channel is listed.
        return "{'route_table':{'fileInfos':["
                + "{'max_version':'5.2.0','page':[{'name':'old'}]},"
                + "{'min_version':'5.2.1','min_sdk_version':'36','page':[{'name':'newSdk'}]},"
                + "{'min_version':'5.0','white_list':['someone'],'page':[{'name':'listed'}]},"
                + "{'min_version':'5.0','max_version':'6.0','white_list':['test_channel'],"
                + "'page':[{'name':'OrderPage','url':'https://shop.example/order'}]}]}}";
    }

    @Test
    public void updateRouteTableTaskLoadsTheTableForThisApp() throws Exception {
        // The table loads asynchronously, so the test polls until the page is found by its url.
        PageInfo page = await(() -> BoostBus.getInstance().getPageRouteItem("https://shop.example/order"));
        assertEquals("OrderPage", page.pageName);
        for (String other : new String[]{"old", "newSdk", "listed"}) {
            // None of the excluded entries' pages were loaded.
            assertNull(BoostBus.getInstance().getPageRouteItem(other));
        }
    }

    @Test
    public void versionsCompareByNumber() {
        // Numeric comparison makes 10 beat 9, where a text comparison of the strings would not.
        assertTrue(RouteTableDownloader.isVersionGreater("5.10.0", "5.9.9"));
        // A missing trailing part counts as lower, so 5.2.1 beats 5.2 and not the other way round.
        assertTrue(RouteTableDownloader.isVersionGreater("5.2.1", "5.2"));
        assertFalse(RouteTableDownloader.isVersionGreater("5.2", "5.2.1"));
        // Equal versions are not greater.
        assertFalse(RouteTableDownloader.isVersionGreater("5.2.1", "5.2.1"));
    }
}
