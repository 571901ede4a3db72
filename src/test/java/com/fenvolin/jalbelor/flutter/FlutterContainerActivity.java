package com.fenvolin.jalbelor.flutter;

import android.app.Activity;

/** The flutter module's page container, which wds_route.json routes open: here an empty page. */
public class FlutterContainerActivity extends Activity {
}
