/*
 * Keeps an in-memory map from a page name to its list of action strings and answers whether one
 * page has an action or whether any page does. Adds skip duplicates, and every method returns
 * early, or returns false, when a name or action is null or empty per TextUtils.isEmpty. The map
 * is a plain HashMap, and removePageAction edits its lists in place.
 */
package com.fenvolin.jalbelor.boostbus.impl;

import android.text.TextUtils;

import com.fenvolin.jalbelor.boostbus.api.IPageActionService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 管理页面名称与其 action 列表的对应关系
 */
public class PageActionManager implements IPageActionService {
    private Map<String, List<String>> pageActions = new HashMap<>();

    @Override
    public void addPageAction(String host, String path) {
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(path)) {
            return;
        }
        // Removing and then putting back keeps the entry under host; for example, adding ("home",
        // "a") twice leaves home -> [a].
        List<String> actions = pageActions.remove(host);
        if (actions == null) {
            actions = new ArrayList<>();
        }
        if (!actions.contains(path)) {
            actions.add(path);
        }
        pageActions.put(host, actions);
    }

    @Override
    public void removePageAction(String pageName, String action) {
        if (TextUtils.isEmpty(pageName) || TextUtils.isEmpty(action)) {
            return;
        }
        List<String> list = pageActions.get(pageName);
        if (list != null) {
            // An emptied list stays in the map; hasPageAction then returns false for that page,
            // and only removePageActions drops the entry.
            list.remove(action);
        }
    }

    @Override
    public void addPageActions(String host, List<String> paths) {
        if (TextUtils.isEmpty(host) || paths == null || paths.isEmpty()) {
            return;
        }
        List<String> actions = pageActions.remove(host);
        if (actions == null) {
            actions = new ArrayList<>();
        }
        for (String path : paths) {
            // Skips empty entries and duplicates, including repeats within paths: ["a", "a", ""]
            // on a new page gives [a].
            if (!TextUtils.isEmpty(path) && !actions.contains(path)) {
                actions.add(path);
            }
        }
        pageActions.put(host, actions);
    }

    @Override
    public void removePageActions(String pageName) {
        if (TextUtils.isEmpty(pageName)) {
            return;
        }
        pageActions.remove(pageName);
    }

    @Override
    public boolean hasPageAction(String host, String path) {
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(path)) {
            return false;
        }
        List<String> list = pageActions.get(host);
        if (list == null || list.isEmpty()) {
            return false;
        }
        for (String p : list) {
            if (path.equals(p)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isActionExists(String action) {
        if (TextUtils.isEmpty(action)) {
            return false;
        }
        // Scans every page's list, so the cost grows with the total number of actions stored.
        for (Map.Entry<String, List<String>> entry : pageActions.entrySet()) {
            List<String> value = entry.getValue();
            if (value != null && value.contains(action)) {
                return true;
            }
        }
        return false;
    }
}
