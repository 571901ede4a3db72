package com.fenvolin.jalbelor.boostbus.init;

import com.qualator.boostbus.BoostBus;
import com.qualator.framework.init.InitTask;

/**
 * Asks BoostBus to fetch the route table for this app (through RouteTableDownloader) and load it.
 */
public class UpdateRouteTableTask extends InitTask {

    @Override
    protected void execute(TaskRuntime runtime) {
        BoostBus.getInstance().updateRouteTable();
    }
}
