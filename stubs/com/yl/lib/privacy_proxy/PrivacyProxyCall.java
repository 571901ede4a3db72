// Stand-in for the privacy-compliance proxy library: sensitive system calls go through it; here they
// go straight to the system.
package com.yl.lib.privacy_proxy;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PrivacyProxyCall {

    public static class Proxy {
        public static PackageInfo getPackageInfo(PackageManager manager, String packageName, int flags)
                throws PackageManager.NameNotFoundException {
            return manager.getPackageInfo(packageName, flags);
        }
    }
}
