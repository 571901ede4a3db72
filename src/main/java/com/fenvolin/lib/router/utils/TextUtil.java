/*
 * Lowercases a string in the default locale, returning null or an empty string unchanged.
 */
package com.fenvolin.lib.router.utils;

import android.text.TextUtils;

public class TextUtil {
    /**
     * 转化成相应的小写字母
     * */
    public static String getLowerCase(String s) {
        if (!TextUtils.isEmpty(s)) {
            return s.toLowerCase();
        } else {
            return s;
        }
    }
}
