package com.fenvolin.jalbelor.boostbus.kdrouter;

import android.app.Activity;

/** A host activity whose PAGE_ALIAS meta-data (test manifest) names routes. */
public class HostPage extends Activity {
}
