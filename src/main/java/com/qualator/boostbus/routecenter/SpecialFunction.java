package com.qualator.boostbus.routecenter;

import android.app.Application;

/**
 * A function started with the bus (BoostBusConfig's special functions).
 */
public interface SpecialFunction {

    void init(Application application);
}
