package com.fenvolin.jalbelor.boostbus;

import android.app.Activity;

/** A host page whose alias is registered later, not in the manifest. */
public class LaterActivity extends Activity {
}
