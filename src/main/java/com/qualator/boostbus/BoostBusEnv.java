package com.qualator.boostbus;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Executor;

/**
 * The bus's environment, readied from the BoostBusConfig when the route center is installed: the
 * application context, the route map key name, the test environment flag, the executor for
 * background work, and the version of the server route map.
 */
public final class BoostBusEnv {

    private static final BoostBusEnv INSTANCE = new BoostBusEnv();
    private static final String PREFS_NAME = "boostbus";
    private static final String KEY_MAP_VERSION = "map_version";

    private Context context;
    private String keyName;
    private boolean testEnv;

    private BoostBusEnv() {
    }

    public static BoostBusEnv getInstance() {
        return INSTANCE;
    }

    public void init(BoostBusConfig config) {
        this.context = config.getApplication();
        this.keyName = config.getKeyName();
        this.testEnv = config.isTestEnv();
    }

    public Context getContext() {
        return context;
    }

    public String getKeyName() {
        return keyName;
    }

    public boolean isTestEnv() {
        return testEnv;
    }

    public Executor getExecutor() {
        return AsyncTask.THREAD_POOL_EXECUTOR;
    }

    /**
     * Records the version of the route map just saved: the MD5 of its text.
     */
    public void persistMap(String mapStr) {
        try {
            StringBuilder version = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(mapStr.getBytes(StandardCharsets.UTF_8))) {
                version.append(String.format("%02x", b));
            }
            getPreferences().edit().putString(KEY_MAP_VERSION, version.toString()).apply();
        } catch (NoSuchAlgorithmException e) {
            DebugLogger.getInstance().error("BoostBus", e);
        }
    }

    /**
     * @return the version of the saved route map, "" when none was saved.
     */
    public String getMapVersion() {
        return getPreferences().getString(KEY_MAP_VERSION, "");
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
