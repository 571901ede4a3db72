package com.fenvolin.jalbelor.boostbus;

import androidx.fragment.app.FragmentActivity;

/** The host's main (launcher) page. */
public class MainActivity extends FragmentActivity {
}
