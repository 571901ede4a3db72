package com.qualator.boostbus.routecenter;

/**
 * Opens a page: registered per page name, or set as the default handler.
 */
public interface PageHandler {

    /**
     * @param group   the group the page was registered under (for a page registered from an
     *                activity's meta-data, the activity class name); null when unknown
     * @param request the caller's context, the page url or name, and the params
     */
    void handler(String group, PageRequest request);
}
