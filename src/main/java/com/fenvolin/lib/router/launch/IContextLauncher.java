/*
 * Source of a Context that can start activities, with or without a request code, and be told of a
 * pending finish.
 */
package com.fenvolin.lib.router.launch;

import android.content.Context;
import android.content.Intent;

public interface IContextLauncher {

    Context getContext();

    void startActivity(Intent intent);

    void startActivityForResult(Intent intent, int requestCode);

    void onPendingFinish();

}
