package com.qualator.boostbus.routecenter;

import android.os.Bundle;

/**
 * A module called by protocol: the route map names its class, which has a no-argument constructor.
 */
public interface IModuleInterface<T> {

    T invoke(Bundle params);
}
