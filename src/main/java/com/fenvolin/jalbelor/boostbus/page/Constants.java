/*
 * Holds shared constants for page routing and fragment handling: extra keys for activity flags,
 * request code, page alias and route scheme, launch-flag masks taken from Intent, sentinel values,
 * and key names for fragment arguments and saved state.
 */
package com.fenvolin.jalbelor.boostbus.page;

import android.content.Intent;

public class Constants {

    public static final String KEY_ACTIVITY_FLAGS = "key_activity_flags";
    public static final String KEY_REQUEST_CODE = "KEY_REQUEST_CODE";
    public static final String KEY_PAGE_ALIAS = "PAGE_ALIAS";
    public static final String KEY_PAGE_SCHEME = "ROUTE_SCHEME";

    /**
     * This is a "none given" marker. Because -1 has every bit set, it can only be compared for
     * equality and is not a usable flag mask.
     */
    public static final int INVALID_FLAGS = -1;
    public static final int SINGLETOP = Intent.FLAG_ACTIVITY_SINGLE_TOP;
    /**
     * Bitmask made of SINGLETOP's bit plus FLAG_ACTIVITY_PREVIOUS_IS_TOP.
     */
    public static final int SINGLETASK = Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP;

    /**
     * This is a "none given" marker for the request code.
     */
    public static final int INVALID_REQUEST_CODE = -1;

    public static final String FRAGMENTATION_ARG_CONTAINER = "fragmentation_arg_container";

    public static final String FRAGMENTATION_STATE_SAVE_ANIMATOR = "fragmentation_state_save_animator";
    public static final String FRAGMENTATION_STATE_SAVE_IS_HIDDEN = "fragmentation_state_save_status";
    public static final String ARG_RESULT_RECORD = "fragment_arg_result_record";
    public static final String ARG_IS_ROOT = "fragmentation_arg_is_root";
}
