// Stand-in for the app's key store (com.geili.fenvolin.util.SafeUtil): reads a key the host app
// keeps under the given name, as manifest meta-data of the application or as a string resource.
package com.geili.fenvolin.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public class SafeUtil {

    /**
     * @return the key, or null when the host app keeps none under that name.
     */
    public static String doReadKey(Context context, String keyName) {
        if (context == null || TextUtils.isEmpty(keyName)) {
            return null;
        }
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.get(keyName) != null) {
                return String.valueOf(info.metaData.get(keyName));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // no meta-data: try the resources
        }
        int id = context.getResources().getIdentifier(keyName, "string", context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }
}
