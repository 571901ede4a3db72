// Stand-in for the app's build facts and crash-report data: the environment is chosen by the
// system property wd.env (online unless set), and crash user data is kept for the crash report.
package com.fenvolin.jalbelor.build;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WDBuild {
    public static final String WD_TEST_ENV = "test";

    private static final Map<String, String> crashUserData = new ConcurrentHashMap<>();

    public static String getEnv() {
        return System.getProperty("wd.env", "online");
    }

    public static void putCrashUserData(String key, String value) {
        crashUserData.put(key, value);
    }
}
