package com.fenvolin.jalbelor.boostbus.init;

import com.fenvolin.jalbelor.boostbus.impl.BoostbusServiceImpl;
import com.fenvolin.jalbelor.boostbus.impl.PageActionManager;
import com.fenvolin.jalbelor.boostbus.impl.PageStackManager;
import com.fenvolin.jalbelor.boostbus.update.RouteTableDownloader;
import com.fenvolin.jalbelor.build.WDBuild;
import com.qualator.boostbus.BoostBus;
import com.qualator.boostbus.BoostBusConfig;
import com.qualator.framework.Framework;
import com.qualator.framework.init.InitTask;

/**
 * Starts BoostBus, with RouteTableDownloader fetching its route table, and registers the module's
 * services with the framework: "page_service" (IPageService), "boostbus_service" (IBoostbusService)
 * and "page_action_service" (IPageActionService).
 */
public class BoostbusInitTask extends InitTask {

    @Override
    protected void execute(TaskRuntime runtime) {
        // The host keeps the route map key under this name (SafeUtil); without it the map is stored plain.
        BoostBus.getInstance().initBus(new BoostBusConfig(Framework.app())
                .setDownloadRouteTableDelegate(new RouteTableDownloader())
                .setKeyName("boostbus_route_map_key")
                .setTestEnv(WDBuild.WD_TEST_ENV.equalsIgnoreCase(WDBuild.getEnv())));

        Framework.registerService("page_service", new PageStackManager());
        Framework.registerService("boostbus_service", new BoostbusServiceImpl());
        Framework.registerService("page_action_service", new PageActionManager());
    }
}
