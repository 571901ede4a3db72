/*
 * Declares a local service for page state: foreground check, top Activity, alias names of an
 * Activity or class, count of opened pages, config and alias lookups, and popActivity by page
 * name.
 */
package com.fenvolin.jalbelor.boostbus.api;

import android.app.Activity;
import android.os.Bundle;

import com.qualator.framework.service.ILocalService;

import java.util.List;

public interface IPageService extends ILocalService {
    boolean isAppOnForeground();

    boolean hasConfig(String pageName);

    Activity getTopActivity();

    boolean popActivity(String pageName, Bundle arguments);

    String[] getAliasNames(Activity activity);

    String[] getAliasNames(Class<? extends Activity> clazz);

    List<String> getAllAliasNames();

    int getOpenedPageNum();

    boolean findPage(String alias);
}
