/*
 * Hands the bundle framework its startup tasks: each call to getInitTaskList builds a new list
 * holding BoostbusInitTask, KDRouterInitTask and UpdateRouteTableTask in that order.
 */
package com.fenvolin.jalbelor.boostbus.application;

import android.util.Log;

import com.fenvolin.jalbelor.boostbus.init.BoostbusInitTask;
import com.fenvolin.jalbelor.boostbus.init.KDRouterInitTask;
import com.fenvolin.jalbelor.boostbus.init.UpdateRouteTableTask;
import com.qualator.framework.bundle.BundleApplication;
import com.qualator.framework.init.InitTask;

import java.util.ArrayList;
import java.util.List;

public class BoostbusApplication extends BundleApplication {
    @Override
    public List<InitTask> getInitTaskList() {
        // Logged at error level, so the bundle context appears even where debug logs are filtered
        // out.
        Log.e("BoostbusApplication", "----bundleContext " + getBundleContext());
        List<InitTask> list = new ArrayList<>();
        list.add(new BoostbusInitTask());
        list.add(new KDRouterInitTask());
        list.add(new UpdateRouteTableTask());
        return list;
    }
}
