// Stand-in for the app's web page helpers: a url is safe when its host is, or lies under, one of the
// domains in the app config at webview/safe_hosts (a JSON array).
package com.fenvolin.jalbelor.base.util;

import android.net.Uri;

import com.alibaba.fastjson.JSON;
import com.fenvolin.lib.appconfig.AppConfigAgent;
import com.qualator.framework.Framework;

import java.util.List;

public class WDWebPageHelper {

    public static boolean isSafeUrl(String url) {
        String host = Uri.parse(url).getHost();
        String hosts = AppConfigAgent.getConfigParams(Framework.appContext(), new String[]{"webview", "safe_hosts"});
        if (host == null || hosts == null) {
            return false;
        }
        host = host.toLowerCase();
        List<String> safeHosts = JSON.parseArray(hosts, String.class);
        for (String safe : safeHosts) {
            if (host.equals(safe) || host.endsWith("." + safe)) {
                return true;
            }
        }
        return false;
    }
}
