// Stand-in for the app's statistics header: the client user id (cuid), made once per install and kept.
package com.fenvolin.lib.statistics;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class AnalysisCommonHeader {

    public static synchronized String getKDCuid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("analysis_common_header", Context.MODE_PRIVATE);
        String cuid = prefs.getString("cuid", null);
        if (cuid == null) {
            cuid = UUID.randomUUID().toString();
            prefs.edit().putString("cuid", cuid).apply();
        }
        return cuid;
    }
}
