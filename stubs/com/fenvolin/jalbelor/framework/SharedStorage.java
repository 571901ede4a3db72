// Stand-in for the app's shared key-value storage: one SharedPreferences file per module.
package com.fenvolin.jalbelor.framework;

import android.content.Context;
import android.content.SharedPreferences;

import com.qualator.framework.Framework;

public class SharedStorage {

    public enum ModuleName {
        ACCOUNT
    }

    public static SharedPreferences getSharedStorage(ModuleName module) {
        return Framework.appContext().getSharedPreferences("shared_storage_" + module.name().toLowerCase(), Context.MODE_PRIVATE);
    }
}
