package com.qualator.boostbus.routecenter;

import android.os.Bundle;

/**
 * Told of a page that no handler could open.
 */
public interface FallbackHandler {

    void onFallback(String pageName, Bundle params);
}
